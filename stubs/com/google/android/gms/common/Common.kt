// Stand-in for Google Play services' common classes (not served on Maven Central): the scope names the code asks
// for, and the result of a failed connection with its resolution.
package com.google.android.gms.common

import android.app.Activity
import android.app.PendingIntent
import android.content.IntentSender

object Scopes {
    const val PROFILE = "profile"
    const val DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata"
}

class ConnectionResult(val errorCode: Int, private val resolution: PendingIntent?) {
    companion object {
        const val SIGN_IN_REQUIRED = 4
    }

    fun hasResolution() = resolution != null

    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startIntentSenderForResult(resolution!!.intentSender, requestCode, null, 0, 0, 0)
    }
}
