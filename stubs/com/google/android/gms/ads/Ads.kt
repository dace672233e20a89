// Stand-in for Google Mobile Ads (AdMob, not served on Maven Central): the banner and interstitial calls AdmobPlugin
// makes. A load ends in the listener's onAdLoaded on the UI thread; a loaded interstitial shows as Google's AdActivity.
package com.google.android.gms.ads

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLoaded() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        @JvmField val BANNER = AdSize()
        @JvmField val SMART_BANNER = AdSize()
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    /**
     * Only logs and shows nothing, unlike the SDK, which fetches and displays a banner.
     */
    fun loadAd(request: AdRequest) = Log.d("AdView", "loadAd $adUnitId")
    fun pause() = Log.d("AdView", "pause $adUnitId")
    fun resume() = Log.d("AdView", "resume $adUnitId")
    fun destroy() = Log.d("AdView", "destroy $adUnitId")
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    private var listener: AdListener? = null
    private var loaded = false

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            loaded = true
            listener?.onAdLoaded()
        }
    }

    fun show() {
        if (!loaded) {
            Log.w("InterstitialAd", "The interstitial has not loaded")
            return
        }
        loaded = false
        context.startActivity(Intent().setClassName(context, "com.google.android.gms.ads.AdActivity").putExtra("adUnitId", adUnitId))
    }
}
