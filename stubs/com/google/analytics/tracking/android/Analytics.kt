// Stand-in for Google Analytics v3 for Android (not served on Maven Central): the calls GAPlugin and GAReceiver make.
// Trackers keep the hits they are sent, as Measurement Protocol parameters.
package com.google.analytics.tracking.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

interface Logger {
    enum class LogLevel { VERBOSE, INFO, WARNING, ERROR }

    fun setLogLevel(level: LogLevel)
}

class Tracker internal constructor(val trackingId: String) {
    private val params = HashMap<String, String>()
    val hits = mutableListOf<Map<String, String>>()

    fun set(key: String, value: String?) {
        if (value == null) params.remove(key) else params[key] = value
    }

    fun send(hit: Map<String, String>) {
        hits.add(HashMap(params).apply { putAll(hit); put("&tid", trackingId) })
    }
}

class GoogleAnalytics private constructor() {
    private val trackers = HashMap<String, Tracker>()
    val logger: Logger = object : Logger {
        override fun setLogLevel(level: Logger.LogLevel) {
            Log.d("GoogleAnalytics", "log level $level")
        }
    }

    fun getTracker(trackingId: String) = trackers.getOrPut(trackingId) { Tracker(trackingId) }

    /**
     * Only logs here, while the library's dry run keeps hits from being dispatched; these trackers
     * keep every hit either way.
     */
    fun setDryRun(dryRun: Boolean) = Log.d("GoogleAnalytics", "dry run $dryRun")

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}

class MapBuilder private constructor(private val map: Map<String, String?>) {
    fun build(): Map<String, String> = map.filterValues { it != null }.mapValues { it.value!! }

    companion object {
        @JvmStatic
        fun createEvent(category: String, action: String, label: String?, value: Long?) =
            MapBuilder(mapOf("&t" to "event", "&ec" to category, "&ea" to action, "&el" to label, "&ev" to value?.toString()))

        @JvmStatic
        fun createTransaction(id: String, affiliation: String?, revenue: Double?, tax: Double?, shipping: Double?, currency: String?) =
            MapBuilder(mapOf("&t" to "transaction", "&ti" to id, "&ta" to affiliation, "&tr" to revenue?.toString(),
                "&tt" to tax?.toString(), "&ts" to shipping?.toString(), "&cu" to currency))

        @JvmStatic
        fun createItem(id: String, name: String, sku: String, category: String?, price: Double?, quantity: Long?, currency: String?) =
            MapBuilder(mapOf("&t" to "item", "&ti" to id, "&in" to name, "&ic" to sku, "&iv" to category,
                "&ip" to price?.toString(), "&iq" to quantity?.toString(), "&cu" to currency))
    }
}

class GAServiceManager private constructor() {
    fun setLocalDispatchPeriod(seconds: Int) = Log.d("GAServiceManager", "dispatch period $seconds")

    /**
     * Only logs: no hit leaves the Tracker.hits lists, where the library would send the queued
     * hits at once.
     */
    fun dispatchLocalHits() = Log.d("GAServiceManager", "dispatch")

    companion object {
        private val instance = GAServiceManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class EasyTracker private constructor() {
    fun activityStart(activity: Activity) = Log.d("EasyTracker", "activityStart ${activity.localClassName}")

    fun activityStop(activity: Activity) = Log.d("EasyTracker", "activityStop ${activity.localClassName}")

    companion object {
        private val instance = EasyTracker()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}

open class CampaignTrackingReceiver : BroadcastReceiver() {
    /**
     * Only logs the referrer, while the library's receiver stores the campaign for later hits; no
     * tracker here ever sees it.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("CampaignTrackingReceiver", "campaign ${intent.getStringExtra("referrer")}")
    }
}
