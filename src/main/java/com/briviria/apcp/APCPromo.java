/*
 * Static entry point the game calls. initialize stores the activity and game id in
 * ClientProperties, keeps the listener and starts the background init. Caching and showing go to
 * the InterstitialManager singleton by location key.
 */
package com.briviria.apcp;

import android.app.Activity;

import com.briviria.apcp.Interstitial.InterstitialManager;
import com.briviria.apcp.configuration.InitializeThread;
import com.briviria.apcp.properties.ClientProperties;

public class APCPromo {
    /**
     * Static, so one listener serves the process and a second initialize replaces it.
     */
    private static IAPCPromoListener mListener;

    public static void initialize(Activity activity, String gameId, IAPCPromoListener listener) {
        ClientProperties.setActivity(activity);
        ClientProperties.setGameId(gameId);
        mListener = listener;
        InitializeThread.initialize();
    }

    public static void cacheInterstitial(String locationKey) {
        // The lookup creates an entry for an unknown key, so caching registers the location.
        InterstitialManager.getInstance().getInterstitialDataFromLocationKey(locationKey).cacheInterstitial();
    }

    public static void showInterstitial(String locationKey) {
        InterstitialManager.getInstance().showInterstitial(locationKey);
    }

    public static IAPCPromoListener getListener() {
        return mListener;
    }
}
