// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Holds the application context and a background looper that the SDK posts its work to.
 */
public class CommonLib {

    private static final CommonLib INSTANCE = new CommonLib();

    private volatile Context context;
    private HandlerThread backThread;

    public static CommonLib getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Usable before init(). A looper that was quit (its thread ended or no longer takes messages)
     * is replaced by a new one.
     */
    public synchronized Looper getBackLooper() {
        if (backThread == null || !backThread.isAlive() || !new Handler(backThread.getLooper()).post(() -> { })) {
            backThread = new HandlerThread("commonlib-back");
            backThread.start();
        }
        return backThread.getLooper();
    }
}
