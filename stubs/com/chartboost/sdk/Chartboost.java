// Stand-in for the Chartboost SDK (not served on Maven Central): the calls ChartboostPlugin makes. The cache calls
// cache an interstitial and more apps; showing one starts Chartboost's impression activity, and a shown interstitial
// is no longer cached.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static Chartboost sInstance;

    private Activity mActivity;
    private boolean mInterstitialCached;
    private boolean mMoreAppsCached;
    private boolean mImpressionShown;

    public static synchronized Chartboost sharedChartboost() {
        if (sInstance == null) {
            sInstance = new Chartboost();
        }
        return sInstance;
    }

    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        mActivity = activity;
        Log.d(TAG, "onCreate " + appId);
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        Log.d(TAG, "onStart");
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    /** @return whether a shown impression was closed */
    public boolean onBackPressed() {
        boolean closed = mImpressionShown;
        mImpressionShown = false;
        Log.d(TAG, "onBackPressed " + closed);
        return closed;
    }

    public void startSession() {
        Log.d(TAG, "startSession");
    }

    public void setImpressionsUseActivities(boolean useActivities) {}

    /**
     * Cached at once here; the Chartboost SDK loads the interstitial over the network first.
     */
    public void cacheInterstitial() {
        mInterstitialCached = true;
    }

    public void cacheMoreApps() {
        mMoreAppsCached = true;
    }

    public boolean hasCachedInterstitial() {
        return mInterstitialCached;
    }

    public void showInterstitial() {
        if (mInterstitialCached) {
            mInterstitialCached = false;
            showImpression("interstitial");
        }
    }

    public void showMoreApps() {
        if (mMoreAppsCached) {
            showImpression("moreApps");
        }
    }

    private void showImpression(String type) {
        mImpressionShown = true;
        mActivity.startActivity(new Intent().setClassName(mActivity, "com.chartboost.sdk.CBImpressionActivity").putExtra("type", type));
    }
}
