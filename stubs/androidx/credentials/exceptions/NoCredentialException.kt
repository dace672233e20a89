// Stand-in for androidx.credentials: no credential on the device answers the request.
package androidx.credentials.exceptions

/**
 * Extends Exception here; in androidx it is a GetCredentialException.
 */
class NoCredentialException(errorMessage: CharSequence?) : Exception(errorMessage?.toString())
