/*
 * Helpers for opening a URL with the system's handler and for posting work to the UI thread.
 */
package com.briviria.apcp.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;

public class Utilities {

    public static boolean openUrl(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because the start goes through the application context, which has no task of
            // its own.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ClientProperties.getApplicationContext().startActivity(browserIntent);
            return true;
        } catch (Exception e) {
            DeviceLog.exception("Open Link Error", e);
        }
        // E.g. a URL that no installed app handles throws on start and ends here.
        return false;
    }

    public static void runOnUiThread(Runnable runnable) {
        // Always posts, even from the UI thread, so the runnable runs after the current work
        // rather than at once.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
