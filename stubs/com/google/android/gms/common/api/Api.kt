// Stand-in for Google Play services' common API classes (not served on Maven Central): Scope, Status, ApiException,
// results with their callbacks, and GoogleApiClient, which connects as the device's Google account (AccountManager,
// type com.google); with no such account the connection needs a resolution, the screen that adds one.
package com.google.android.gms.common.api

import android.accounts.AccountManager
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.provider.Settings
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult

class Scope(val scopeUri: String)

/** A status of the stand-ins, which never has a resolution */
class Status @JvmOverloads constructor(val statusCode: Int, val statusMessage: String? = null) {
    val isSuccess: Boolean
        get() = statusCode <= 0

    fun hasResolution() = false

    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        throw IntentSender.SendIntentException("No resolution")
    }
}

class ApiException(status: Status) : Exception("${status.statusCode}: ${status.statusMessage}")

class Api(val name: String)

interface Result {
    val status: Status
}

fun interface ResultCallback<R : Result> {
    fun onResult(result: R)
}

/** A result that is ready when it is made: its callback is called at once */
class PendingResult<R : Result>(private val result: R) {
    fun setResultCallback(callback: ResultCallback<in R>) = callback.onResult(result)
}

class GoogleApiClient private constructor(
    private val context: Context,
    private val callbacks: ConnectionCallbacks,
    private val failedListener: OnConnectionFailedListener
) {
    interface ConnectionCallbacks {
        fun onConnected(connectionHint: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    class Builder(private val context: Context, private val callbacks: ConnectionCallbacks, private val failedListener: OnConnectionFailedListener) {
        fun addApi(api: Api) = this
        fun addScope(scope: Scope) = this
        fun build() = GoogleApiClient(context, callbacks, failedListener)
    }

    /** The signed-in player's account */
    internal var account: GoogleSignInAccount? = null

    val isConnected: Boolean
        get() = account != null

    /**
     * Connects at once and calls back before returning, unlike Play services, which connects
     * asynchronously.
     */
    fun connect() {
        val name = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name
        if (name == null) {
            val addAccount = PendingIntent.getActivity(context, 0, Intent(Settings.ACTION_ADD_ACCOUNT), PendingIntent.FLAG_IMMUTABLE)
            return failedListener.onConnectionFailed(ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount))
        }
        account = GoogleSignInAccount(GoogleSignInAccount.idOf(name), name, null)
        callbacks.onConnected(null)
    }

    fun disconnect() {
        account = null
    }
}
