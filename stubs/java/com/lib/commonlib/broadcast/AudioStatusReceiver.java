// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

/**
 * Reports headset plug changes with the broadcast's state (0 unplugged, 1 plugged).
 */
public class AudioStatusReceiver extends BroadcastReceiver {

    public interface StatusCallback {
        void onStatus(int status);
    }

    private StatusCallback statusCallback;
    private Context context;

    public void setStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void register(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unRegister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (statusCallback != null) {
            statusCallback.onStatus(intent.getIntExtra("state", 0));
        }
    }
}
