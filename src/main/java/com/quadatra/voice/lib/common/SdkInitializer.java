/*
 * Hands the common library the application context taken from the context passed in, then records
 * the app id in the shared UserProfile.
 */
package com.quadatra.voice.lib.common;

import android.content.Context;

import com.lib.commonlib.CommonLib;

/**
 * Sets up the common library for the SDK with the application context and the app id.
 */
public class SdkInitializer {

    public static void init(Context context, String appId) {
        CommonLib.getInstance().init(context.getApplicationContext());
        UserProfile.getInstance().setAppId(appId);
    }
}
