/*
 * Logs under the one tag APCP: debug lines at debug level, exceptions at error level with their
 * stack trace.
 */
package com.briviria.apcp.log;

import android.util.Log;

public class DeviceLog {
    private static final String TAG = "APCP";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void exception(String message, Exception e) {
        Log.e(TAG, message, e);
    }
}
