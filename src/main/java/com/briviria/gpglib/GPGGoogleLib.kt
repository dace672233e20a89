/*
 * Signs the user in through Credential Manager using a Google ID token option, keeps the returned
 * credential in memory as the whole signed-in state, and requests server auth codes through the
 * Identity authorization client. The base class's configure must run first, because it calls
 * configureGoogleSignInClient, which creates the lateinit credential manager and coroutine scope
 * that signIn and signOut use. Sign-in, sign-out and auth-code results all reach the caller only
 * through the listener's callbacks. getGoogleId reads the subject out of the stored token's JWT
 * payload.
 */
package com.briviria.gpglib

import android.app.Activity
import android.util.Base64
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.briviria.gpglib.ui.GPGAuthActivity
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.text.Charsets

internal class GPGGoogleLib : GPGLib() {
    private var mIdTokenCredential: GoogleIdTokenCredential? = null
    private lateinit var credentialManager: CredentialManager
    private lateinit var coroutineScope: CoroutineScope

    override fun configureGoogleSignInClient() {
        LogD("configureGoogleSignInClient")
        // The cast holds because configure stores an Activity in _appContext; the scope created
        // next is shared by signIn and signOut and runs their coroutines on the main thread.
        credentialManager = CredentialManager.create(_appContext as Activity)
        coroutineScope = CoroutineScope(Dispatchers.Main + Job())
    }

    override fun signInSilently(isAutoLogin: Boolean) {
        LogD("signInSilently(): $isAutoLogin")
        mIsAutoLogin = isAutoLogin
        // When isAutoLogin is false the flag is only stored and no sign-in is attempted.
        if (mIsAutoLogin) signIn()
    }

    override fun signIn() {
        // Avoids showing the credential picker again; an existing credential is reported as a
        // successful sign-in.
        if (isSignedIn()) {
            _listener.onSignInResult(true, "Already Signed In")
            return
        }

        // Not filtering by authorized accounts lets any Google account on the device be offered,
        // and auto-select can skip the chooser when one account fits; the web client id must be
        // non-null here or the call throws before any coroutine starts.
        var googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(mServerAuthWebClientId!!)
            .setAutoSelectEnabled(true)
            .build()

        var request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        coroutineScope.launch {
            try {
                // Suspends while the system may show sign-in UI; a cancelled or unavailable
                // credential arrives as an exception and is handled by the catch below.
                var result = credentialManager.getCredential(
                    _appContext as Activity,
                    request = request
                )

                // Only a Google ID token credential counts as a sign-in; any other credential type
                // is reported as a failure.
                if (result.credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    val googleIdTokenCredential = GoogleIdTokenCredential
                        .createFrom(result.credential.data)

                    mIdTokenCredential = googleIdTokenCredential
                    // onConnected reports success only because the credential was stored on the
                    // line before.
                    onConnected()
                } else {
                    onLoginFailed("Unknown Credentials")
                }
            } catch (e: Exception) {
                // onLoginFailed clears the credential and reports false; an exception without a
                // message gives an empty string.
                onLoginFailed(e.localizedMessage ?: "")
            }
        }
    }

    override fun isSignedIn(): Boolean {
        return mIdTokenCredential != null
    }

    override fun onConnected() {
        if (mIdTokenCredential != null) {
            _listener.onSignInResult(true, "connected")
        }
    }

    override fun onDisconnected() {
        super.onDisconnected()
        mIdTokenCredential = null
    }

    override fun getGoogleId(): String? {
        // Returns an empty string when nobody is signed in, and null when the token cannot be
        // decoded or has no subject.
        var googleId: String? = ""

        val idToken = mIdTokenCredential ?: return googleId
        try {
            googleId = decodeIdToken(idToken.idToken!!)
        } catch (ex: Exception) {
            Log.e(TAG, ex.localizedMessage)
        }
        return googleId
    }

    override fun getIdToken(): String? {
        // Signed out gives an empty string rather than null.
        val idToken = mIdTokenCredential ?: return ""
        return idToken.idToken
    }

    /**
     * Repeats the base-class checks in the same order (signed in, auth code enabled, web client id
     * present), each failing with its own fixed code, before any request is built.
     */
    override fun getServerAuthCode() {
        if (!isSignedIn()) {
            LogI("SignIn required!")
            _listener.onRequestAuthCodeResult(false, "SignInRequired")
            return
        }

        if (!mIsServerAuthCodeOn) {
            LogI("AuthCode is not On!")
            _listener.onRequestAuthCodeResult(false, "AuthCodeNotOn!")
            return
        }

        if (mServerAuthWebClientId.isNullOrEmpty()) {
            LogI("Web ID Required!")
            _listener.onRequestAuthCodeResult(false, "WebIdRequired!")
            return
        }

        val requestedScopes = mutableListOf<Scope>(
            Scope(Scopes.PROFILE)
        )

        // Only the profile scope is requested; the flag set by setAccessTypeOffline is passed as
        // the force-refresh-token argument of the offline access request.
        val authorizationRequest = AuthorizationRequest.builder()
            .setRequestedScopes(requestedScopes)
            .requestOfflineAccess(mServerAuthWebClientId!!, _isOfflineAccessType)
            .build()

        val authorizationClient = Identity.getAuthorizationClient(_appContext)
        authorizationClient
            .authorize(authorizationRequest)
            .addOnSuccessListener { authorizationResult ->
                if (authorizationResult.hasResolution()) {

                    // Access needs to be granted by the user
                    val pendingIntent = authorizationResult.pendingIntent!!
                    // When the user must still grant access, the intent sender is handed to
                    // GPGAuthActivity and this callback reports nothing to the listener.
                    GPGAuthActivity.launchGPGLibIntent(_appContext, pendingIntent.intentSender)
                } else {
                    // Access already granted, continue to use Google APIs
                    val serverAuthCode = authorizationResult.serverAuthCode!!
                    LogD(serverAuthCode)
                    _listener.onRequestAuthCodeResult(
                        authorizationResult.serverAuthCode != null, authorizationResult.serverAuthCode
                    )
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to authorize", e)
                _listener.onRequestAuthCodeResult(false, e.localizedMessage)
            }
    }

    override fun signOut() {
        // The local credential is dropped only after the system credential state is cleared; if
        // clearing throws, isSignedIn stays true and the listener gets false.
        coroutineScope.launch {
            try {
                var request = ClearCredentialStateRequest()
                credentialManager.clearCredentialState(request = request)
                onDisconnected()
                _listener.onSignOutResult(true)
            } catch (e: Exception) {
                _listener.onSignOutResult(false)
            }
        }
    }

    /**
     * Splits a JWT such as "aaa.bbb.ccc" into three parts, URL-safe Base64-decodes the middle one
     * and reads its "sub" field; a token like "aaa.bbb" has two parts and ends as null.
     */
    private fun decodeIdToken(idToken: String): String? {
        return try {
            // The ID token is in JWT format, so split it by the period '.' character
            val parts = idToken.split(".")
            if (parts.size != 3) {
                throw IllegalArgumentException("Invalid ID token format")
            }

            // Decode the payload (which is the second part of the JWT)
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)

            // Convert the decoded payload to a string
            val decodedPayload = String(payload, Charsets.UTF_8)

            // Parse the payload as JSON
            val json = JSONObject(decodedPayload)

            // Extract the 'sub' field (subject), which contains the user's unique identifier
            json.optString("sub", null)  // Returns null if 'sub' is not found
        } catch (e: Exception) {
            e.printStackTrace()
            // Every failure, including the format error thrown above, is turned into a null
            // result.
            null
        }
    }
}
