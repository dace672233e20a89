// Stand-in for Google's authorization API (play-services-auth, not served on Maven Central). A first request needs
// the user's grant: its result holds a PendingIntent for the consent screen, whose answer (the consent intent itself
// when granted, none when cancelled) getAuthorizationResultFromIntent reads back. A granted client gets its code at once.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class AuthorizationRequest private constructor(internal val clientId: String) {
    companion object {
        @JvmStatic
        fun builder() = Builder()
    }

    class Builder {
        private var clientId = ""
        fun setRequestedScopes(scopes: List<Scope>) = this
        fun requestOfflineAccess(serverClientId: String, forceCodeForRefreshToken: Boolean) = apply { clientId = serverClientId }
        fun build() = AuthorizationRequest(clientId)
    }
}

class AuthorizationResult internal constructor(val serverAuthCode: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}

class AuthorizationClient internal constructor(private val context: Context) {
    companion object {
        /**
         * Grants are kept in memory only, so consent is asked again after a restart, unlike
         * Google's, which keeps them.
         */
        private val granted = mutableSetOf<String>()
    }

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        if (request.clientId in granted) return Tasks.forResult(AuthorizationResult("4/" + UUID.randomUUID(), null))
        val consent = Intent("com.google.android.gms.auth.api.identity.AUTHORIZE").putExtra("clientId", request.clientId)
        return Tasks.forResult(AuthorizationResult(null, PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)))
    }

    @Throws(ApiException::class)
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        val clientId = data?.getStringExtra("clientId") ?: throw ApiException(Status(16, "Authorization cancelled"))
        granted.add(clientId)
        return AuthorizationResult("4/" + UUID.randomUUID(), null)
    }
}

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context) = AuthorizationClient(context)
}
