// Stand-in for androidx.credentials (published only as an Android .aar whose provider, Play services, is not served):
// the Credential Manager calls GPGGoogleLib makes. A GetGoogleIdOption is answered from the device's Google account.
package androidx.credentials

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

abstract class CredentialOption

open class Credential(val type: String, val data: Bundle)

class GetCredentialResponse(val credential: Credential)

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options.add(option) }
        fun build() = GetCredentialRequest(options.toList())
    }
}

class ClearCredentialStateRequest

class CredentialManager private constructor() {
    companion object {
        @JvmStatic
        fun create(context: Context) = CredentialManager()
    }

    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
        if (option == null || account == null) throw NoCredentialException("No credentials available")
        return GetCredentialResponse(GoogleIdTokenCredential.issue(account.name, option.serverClientId))
    }

    /**
     * This stub's body is empty, so it clears nothing, whereas the library's clearCredentialState
     * clears the user's credential state from all credential providers.
     */
    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {}
}
