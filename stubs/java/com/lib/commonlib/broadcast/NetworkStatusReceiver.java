// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Reports connectivity changes: 0 no network, 1 wifi, 2 mobile (any other connected network).
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    public interface NetStatusCallback {
        void onStatus(int status);
    }

    private NetStatusCallback netStatusCallback;
    private volatile boolean enable;
    private Context context;

    public void setNetStatusCallback(NetStatusCallback netStatusCallback) {
        this.netStatusCallback = netStatusCallback;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void register(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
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
        if (!enable || netStatusCallback == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        int status = 0;
        if (info != null && info.isConnected()) {
            status = info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        }
        netStatusCallback.onStatus(status);
    }
}
