// Stand-in for Google sign-in (play-services-auth, not served on Maven Central). The sign-in intent carries the
// options; the account picker answers it with the chosen account's name (AccountManager.KEY_ACCOUNT_NAME), which
// getSignInResultFromIntent reads back. The last signed-in account is kept for silent sign-in until sign-out.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class GoogleSignInAccount internal constructor(val id: String, val email: String, val serverAuthCode: String?) {
    /**
     * Here the name is the part of the email before '@', while the real account gives the
     * profile's display name, which can be null.
     */
    val displayName: String
        get() = email.substringBefore('@')

    companion object {
        /** The account's stable numeric id */
        internal fun idOf(email: String) = (UUID.nameUUIDFromBytes(email.toByteArray()).mostSignificantBits and Long.MAX_VALUE).toString()
    }
}

class GoogleSignInOptions private constructor(internal val serverClientId: String?) {
    companion object {
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(null)
    }

    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        fun requestServerAuthCode(serverClientId: String) = apply { this.serverClientId = serverClientId }
        /**
         * The scopes are dropped here, so neither the sign-in intent nor the account carries any,
         * unlike the real builder, which adds them to the request.
         */
        fun requestScopes(scope: Scope, vararg scopes: Scope) = this
        fun build() = GoogleSignInOptions(serverClientId)
    }
}

class GoogleSignInResult internal constructor(val signInAccount: GoogleSignInAccount?, val status: Status) {
    val isSuccess: Boolean
        get() = status.isSuccess
}

class GoogleSignInApi internal constructor() {
    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return GoogleSignInResult(null, Status(12501, "Sign in cancelled"))
        val code = data.getStringExtra("serverClientId")?.let { "4/" + UUID.randomUUID() }
        val account = GoogleSignInAccount(GoogleSignInAccount.idOf(name), name, code)
        GoogleSignIn.lastSignedInAccount = account
        return GoogleSignInResult(account, Status(0))
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("serverClientId", options.serverClientId)

    fun silentSignIn(): Task<GoogleSignInAccount> = GoogleSignIn.lastSignedInAccount?.let { Tasks.forResult(it) }
        ?: Tasks.forException(ApiException(Status(4, "Sign in required")))

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastSignedInAccount = null
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    internal var lastSignedInAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)
}
