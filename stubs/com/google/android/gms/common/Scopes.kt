// Stand-in for Google Play services' Scopes (not served on Maven Central): the scope names the code asks for.
package com.google.android.gms.common

object Scopes {
    const val PROFILE = "profile"
    const val DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata"
}
