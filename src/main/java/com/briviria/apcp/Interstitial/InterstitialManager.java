/*
 * Tracks one InterstitialData per location key and starts InterstitialActivity for a cached one. A
 * single showing flag allows one interstitial at a time: showInterstitial sets it and
 * setInterstitialClosed clears it. Another interstitial can't show until setInterstitialClosed is
 * called.
 */
package com.briviria.apcp.Interstitial;

import android.app.Activity;
import android.content.Intent;

import com.briviria.apcp.properties.ClientProperties;

import java.util.Hashtable;

public class InterstitialManager {
    private static InterstitialManager mInstance;

    /**
     * Entries are created on demand by getInterstitialDataFromLocationKey and never removed here.
     */
    private final Hashtable<String, InterstitialData> mInterstitials = new Hashtable<>();
    /**
     * Starts at 0, sliding in from the bottom.
     */
    private int mAnimationType = 0;
    private boolean mIsShowing = false;

    public static synchronized InterstitialManager getInstance() {
        if (mInstance == null) {
            mInstance = new InterstitialManager();
        }
        return mInstance;
    }

    public synchronized InterstitialData getInterstitialDataFromLocationKey(String locationKey) {
        InterstitialData data = mInterstitials.get(locationKey);
        if (data == null) {
            data = new InterstitialData(locationKey);
            mInterstitials.put(locationKey, data);
        }
        return data;
    }

    /**
     * @return the side the interstitial slides in from: 0 bottom, 1 top, 2 left, 3 right
     */
    public int getAnimationType() {
        return mAnimationType;
    }

    public void setAnimationType(int animationType) {
        mAnimationType = animationType;
    }

    /** Shows the interstitial of that location key when it is cached and none is showing */
    public synchronized void showInterstitial(String locationKey) {
        InterstitialData data = mInterstitials.get(locationKey);
        // Silently does nothing if one is already showing, if the key was never registered, or if
        // its data isn't cached. E.g. a second showInterstitial("menu") before the first closes
        // returns here.
        if (mIsShowing || data == null || !data.isInterstitialCached()) return;
        // Set before the activity starts, so a call made in between is refused.
        mIsShowing = true;
        Activity activity = ClientProperties.getActivity();
        // Started from the game's activity, with the key passed as the locationKey extra.
        activity.startActivity(new Intent(activity, InterstitialActivity.class).putExtra("locationKey", locationKey));
    }

    public synchronized void setInterstitialClosed() {
        mIsShowing = false;
    }
}
