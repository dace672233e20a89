package com.briviria.apcp;

/**
 * Every callback carries the location key given to cacheInterstitial.
 */
public interface IAPCPromoListener {
    void onInterstitialCachedReady(String locationKey);

    void onInterstitialCachedError(String locationKey, String error);

    void onInterstitialClosed(String locationKey);
}
