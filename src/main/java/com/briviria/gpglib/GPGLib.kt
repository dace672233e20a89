/*
 * Holds a single library instance, picks its implementation at build time and keeps the
 * configuration that every implementation reads. Callers run buildLibrary, then configure, then
 * the sign-in and game calls; configure fills the lateinit listener and context that most methods
 * use. Base methods either log and return defaults or only run precondition checks, and subclasses
 * override them to do the real work. Results go back through the listener rather than return
 * values.
 */
package com.briviria.gpglib

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.briviria.gpglib.internal.GPGAchievement
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.util.Hashtable

@Keep
open class GPGLib protected constructor() {
    companion object {
        /**
         * Only one instance exists at a time; each buildLibrary call replaces it.
         */
        private var selfInstance: GPGLib? = null

        @Keep
        @JvmStatic
        fun Instance(): GPGLib? {
            // Returns null, with an error log, until buildLibrary has been called.
            if (selfInstance == null) Log.e("GPGLib", "Library is not initialized!")
            return selfInstance
        }

        @Keep
        @JvmStatic
        fun buildLibrary(isGooglePlayGames: Boolean): GPGLib {
            Log.d("GPGLib", "isGoogle Play Games? $isGooglePlayGames")
            // True builds GPGPlayGames and false builds GPGGoogleLib; a new build does not carry
            // over the previous instance's configuration.
            selfInstance = if (isGooglePlayGames) GPGPlayGames() else GPGGoogleLib()
            return selfInstance!!
        }
    }

    protected fun LogD(msg: String) {
        // Silent unless configure was given isDebugLog true, so nothing is logged before
        // configure.
        if (mIsDebugLog) Log.d(TAG, msg)
    }

    protected fun LogI(msg: String) {
        if (mIsDebugLog) Log.i(TAG, msg)
    }

    /**
     * Both are set only by configure; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var _listener: IGPGLibListener
    protected lateinit var _appContext: Context
    protected var mIsServerAuthCodeOn = false
    protected var mIsAutoLogin = false
    private var mIsDebugLog = false
    protected var mServerAuthWebClientId: String? = null
    protected var mIsCloudSaveOn = false
    protected var mAchievementList: Hashtable<String, GPGAchievement> = Hashtable<String, GPGAchievement>()
    /**
     * Uses GPGLib rather than the runtime class, so every subclass logs under the same tag.
     */
    protected val TAG = GPGLib::class.java.simpleName
    protected val RC_UNUSED = 5001
    protected var _isAchievementGet = false
    protected var _isOfflineAccessType = false

    protected open fun configureGoogleSignInClient() {
        LogI("configureGoogleSignInClient() : Override me!")
    }

    @Keep
    open fun signIn() {
        // Only logs when configure has not run; it neither stops the caller nor notifies the
        // listener.
        if (!this::_appContext.isInitialized) {
            LogI("Please Configure First Before Sign In!")
        }
    }

    open fun signInSilently(isAutoLogin: Boolean) {}

    @Keep fun setAccessTypeOffline() {
        _isOfflineAccessType = true
    }

    @Keep open fun isSignedIn(): Boolean {
        LogI("isSignedIn() : Override me!")
        return false
    }

    @Keep protected open fun onConnected() {}

    @Keep open fun onConnected(account: GoogleSignInAccount?) {}

    @Keep protected open fun onDisconnected() {}

    @Keep fun onLoginFailed(message: String) {
        // State is cleared before the listener hears of the failure, so isSignedIn is already
        // false inside the callback.
        onDisconnected()
        _listener.onSignInResult(false, message)
    }

    @Keep open fun signOut() {
        // The default reports a failed sign-out.
        _listener.onSignOutResult(false)
    }

    @Keep fun setRequestServerAuthCode() {}

    fun configure(
        activity: Activity,
        listener: IGPGLibListener,
        isDebugLog: Boolean,
        isCloudSaveOn: Boolean,
        isServerAuthCodeOn: Boolean,
        serverAuthWebClientId: String?
    ) {
        // All fields are set before configureGoogleSignInClient runs, because overrides read the
        // context and web client id there.
        _appContext = activity
        _listener = listener
        mIsCloudSaveOn = isCloudSaveOn
        mIsServerAuthCodeOn = isServerAuthCodeOn
        mServerAuthWebClientId = serverAuthWebClientId
        mIsDebugLog = isDebugLog

        configureGoogleSignInClient()
    }

    /**
     * Performs only the precondition checks; when all pass, the base reports nothing.
     */
    @Keep open fun getServerAuthCode() {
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
    }

    /**
     * Forwards an externally supplied authorization result to the listener unchanged.
     */
    @Keep fun onAuthorizationReturn(success:Boolean, data:String) {
        _listener.onRequestAuthCodeResult(success, data)
    }

    /**
     * The game-service defaults here and below only log and return null or do nothing.
     */
    @Keep open fun getPlayerId(): String? {
        LogI("Sign In with Google Play Games Services required!")
        return null
    }

    @Keep open fun getPlayerName(): String? {
        LogI("Sign In with Google Play Games Services required!")
        return null
    }

    @Keep open fun getAchievements() {
        LogI("Sign In with Google Play Games Services required!")
    }

    @Keep open fun submitAchievement(id: String, value: Float) {
        LogI("Sign In with Google Play Games Services required!")
    }

    @Keep open fun submitScore(id: String, score: Long) {
        LogI("Sign In with Google Play Games Services required!")
    }

    @Keep open fun showAchievement() {
        LogI("Sign In with Google Play Games Services required!")
    }

    @Keep open fun showLeaderboard() {
        LogI("Sign In with Google Play Games Services required!")
    }

    @Keep open fun showLeaderboard(_ldrbId: String) {
        LogI("Sign In with Google Play Games Services required!")
    }

    @Keep open fun readData(saveFileName: String) {
        LogI("Sign In with Google Play Games Services required!")
    }

    @Keep open fun writeData(saveFileName: String, data: String) {
        LogI("Sign In with Google Play Games Services required!")
    }

    @Keep open fun getGoogleId(): String? { return null }

    /**
     * The base gives an empty id token, while getGoogleId above gives null.
     */
    @Keep open fun getIdToken(): String? {return ""}
}
