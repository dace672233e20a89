// Stand-in for Google Play services' Auth (not served on Maven Central): the entry to the Google sign-in API.
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi

object Auth {
    @JvmField
    val GoogleSignInApi = GoogleSignInApi()
}
