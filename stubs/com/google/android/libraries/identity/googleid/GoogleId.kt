// Stand-in for Google ID (com.google.android.libraries.identity.googleid, published only as an Android .aar):
// the option asking for a Google ID token, and the credential holding it, a JWT whose payload names the account.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import android.util.Base64
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.json.JSONObject

class GetGoogleIdOption private constructor(val serverClientId: String) : CredentialOption() {
    class Builder {
        private var serverClientId = ""
        /**
         * Both flags are dropped here; the real builder keeps them for the credential request.
         */
        fun setFilterByAuthorizedAccounts(filter: Boolean) = this
        fun setServerClientId(id: String) = apply { serverClientId = id }
        fun setAutoSelectEnabled(enabled: Boolean) = this
        fun build() = GetGoogleIdOption(serverClientId)
    }
}

class GoogleIdTokenCredential private constructor(data: Bundle) : Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data) {
    val idToken: String? = data.getString("idToken")

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

        @JvmStatic
        fun createFrom(data: Bundle) = GoogleIdTokenCredential(data)

        /** An unsigned ID token for the account, for the server client id */
        internal fun issue(email: String, audience: String): GoogleIdTokenCredential {
            val payload = JSONObject().put("sub", GoogleSignInAccount.idOf(email)).put("email", email).put("aud", audience)
            val token = listOf("{\"alg\":\"none\"}", payload.toString(), "unsigned").joinToString(".") {
                Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            }
            return GoogleIdTokenCredential(Bundle().apply { putString("idToken", token) })
        }
    }
}
