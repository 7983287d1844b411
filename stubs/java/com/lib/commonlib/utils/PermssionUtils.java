// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Asks the Context whether a permission is granted.
 */
public class PermssionUtils {

    public static boolean checkPermision(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isHadRecordPermision(Context context) {
        return checkPermision(context, Manifest.permission.RECORD_AUDIO);
    }
}
