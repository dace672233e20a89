// Stand-in for Google Play services' common API classes (not served on Maven Central): Scope, Status and ApiException.
package com.google.android.gms.common.api

import android.app.Activity
import android.app.PendingIntent
import android.content.IntentSender

class Scope(val scopeUri: String)

class Status @JvmOverloads constructor(val statusCode: Int, val statusMessage: String? = null, private val resolution: PendingIntent? = null) {
    val isSuccess: Boolean
        get() = statusCode <= 0

    fun hasResolution() = resolution != null

    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startIntentSenderForResult(resolution!!.intentSender, requestCode, null, 0, 0, 0)
    }
}

class ApiException(val status: Status) : Exception("${status.statusCode}: ${status.statusMessage}")
