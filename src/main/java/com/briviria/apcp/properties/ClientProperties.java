/*
 * Static store of game state shared across the SDK: the game activity, game id, session token and
 * options. setActivity must run before anything that uses the activity, or that call throws
 * NullPointerException. Those users are the application context, app version, install referrer and
 * orientation checks. The session token stays null until InitializeThread sets it after a
 * successful init.
 */
package com.briviria.apcp.properties;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.briviria.apcp.log.DeviceLog;

import java.util.List;

public class ClientProperties {
    private static Activity mActivity;
    private static String mGameId;
    /**
     * Custom id and language start empty rather than null.
     */
    private static String mCustomId = "";
    private static String mCustomLang = "";
    private static boolean mAutoCacheInterstitial = false;
    private static String mSessionToken;
    private static List<String> mSpecialLocations;
    private static long mTimeoutMinutes;

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static Context getApplicationContext() {
        return mActivity.getApplicationContext();
    }

    public static void setGameId(String gameId) {
        mGameId = gameId;
    }

    public static String getGameId() {
        return mGameId;
    }

    public static String getAppVersion() {
        try {
            // Any failure here is logged and gives an empty version.
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            DeviceLog.exception("getAppVersion", e);
            return "";
        }
    }

    /** The referrer source that GAReceiver keeps */
    public static String getInstallReferrer() {
        // Empty when nothing has been stored under that key.
        return mActivity.getSharedPreferences("GA_SHARED_PREF", Context.MODE_PRIVATE).getString("REFERRER_SOURCE", "");
    }

    public static void setCustomId(String customId) {
        mCustomId = customId;
    }

    public static String getCustomId() {
        return mCustomId;
    }

    public static void setCustomLang(String customLang) {
        mCustomLang = customLang;
    }

    public static String getCustomLang() {
        return mCustomLang;
    }

    public static void setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
    }

    public static String getSessionToken() {
        return mSessionToken;
    }

    public static void setSpecialLocations(List<String> specialLocations) {
        mSpecialLocations = specialLocations;
    }

    public static void setTimeoutMinutes(long timeoutMinutes) {
        mTimeoutMinutes = timeoutMinutes;
    }

    public static boolean isSupportPortrait() {
        // True unless the activity requests one of the four landscape orientations. E.g.
        // SCREEN_ORIENTATION_UNSPECIFIED or SCREEN_ORIENTATION_SENSOR make both this and
        // isSupportLandscape true.
        return !isOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    public static boolean isSupportLandscape() {
        // The mirror of isSupportPortrait, using the four portrait orientations.
        return !isOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    }

    /** Whether the game activity's requested orientation is one of these */
    private static boolean isOrientation(int... orientations) {
        // Compares the requested orientation, not the screen's current one.
        int requested = mActivity.getRequestedOrientation();
        for (int orientation : orientations) {
            if (requested == orientation) return true;
        }
        return false;
    }

    public static void setAutoCacheInterstitial(boolean autoCache) {
        mAutoCacheInterstitial = autoCache;
    }

    public static boolean isAutoCacheInterstitial() {
        return mAutoCacheInterstitial;
    }
}
