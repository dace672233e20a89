/*
 * GPGLib implementation on Google Play Games services, through Google Sign-In.
 * configureGoogleSignInClient must run first, because sign-in, silent sign-in and sign-out all use
 * the client it creates. A non-null account marks the player as signed in. Each feature method
 * checks that and otherwise defers to the base class. Results arrive asynchronously on Task
 * listeners and are passed to _listener, while achievements are cached in mAchievementList, loaded
 * when first needed and cleared on disconnect.
 */
package com.briviria.gpglib

import android.app.Activity
import android.content.Intent
import com.briviria.gpglib.internal.GPGAchievement
import com.briviria.gpglib.ui.GPGLoginActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task

internal class GPGPlayGames : GPGLib() {
    private var mAccount: GoogleSignInAccount? = null
    private var mPlayerId: String? = null
    private var mPlayerName: String? = null
    private lateinit var mSignInClient: GoogleSignInClient

    /**
     * A stored context that isn't an Activity throws ClassCastException here.
     */
    private val activity: Activity
        get() = _appContext as Activity

    override fun configureGoogleSignInClient() {
        LogD("configureGoogleSignInClient")
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        // A server auth code is requested only when the flag is on and a web client id is given.
        if (mIsServerAuthCodeOn && !mServerAuthWebClientId.isNullOrEmpty())
            builder.requestServerAuthCode(mServerAuthWebClientId!!)
        if (mIsCloudSaveOn)
            // The snapshot calls below need this app-folder Drive scope.
            builder.requestScopes(Scope(Scopes.DRIVE_APPFOLDER))
        mSignInClient = GoogleSignIn.getClient(activity, builder.build())
    }

    override fun signInSilently(isAutoLogin: Boolean) {
        LogD("signInSilently(): $isAutoLogin")
        mIsAutoLogin = isAutoLogin
        // With auto login on, a failure falls back to the interactive signIn. Otherwise the
        // failure is reported, with an empty message when the exception has none.
        mSignInClient.silentSignIn()
            .addOnSuccessListener { account -> onConnected(account) }
            .addOnFailureListener { e -> if (mIsAutoLogin) signIn() else onLoginFailed(e.localizedMessage ?: "") }
    }

    override fun signIn() {
        // When already signed in, success is reported at once and no UI is shown.
        if (isSignedIn()) {
            _listener.onSignInResult(true, "Already Signed In")
            return
        }
        GPGLoginActivity.launchGPGLibIntent(_appContext, mSignInClient.signInIntent)
    }

    override fun isSignedIn(): Boolean {
        return mAccount != null
    }

    override fun onConnected(account: GoogleSignInAccount?) {
        // A null account is reported as a failed login.
        if (account == null) return onLoginFailed("No Account")
        // Stored before the player query, so isSignedIn is already true while that query runs. The
        // sign-in result is reported only once the player id and name arrive.
        mAccount = account
        Games.getPlayersClient(activity, account).currentPlayer
            .addOnSuccessListener { player ->
                mPlayerId = player.playerId
                mPlayerName = player.displayName
                _listener.onSignInResult(true, "connected")
            }
            .addOnFailureListener { e -> onLoginFailed(e.localizedMessage ?: "") }
    }

    override fun onDisconnected() {
        super.onDisconnected()
        mAccount = null
        mPlayerId = null
        mPlayerName = null
        // Clearing the cache and its flag makes the next account load achievements afresh.
        mAchievementList.clear()
        _isAchievementGet = false
    }

    /**
     * When signed in, this is the Play Games player id; otherwise the base class answers.
     */
    override fun getPlayerId(): String? = if (isSignedIn()) mPlayerId else super.getPlayerId()

    override fun getPlayerName(): String? = if (isSignedIn()) mPlayerName else super.getPlayerName()

    private fun loadAchievements(onLoaded: () -> Unit) {
        // load(true) forces a fresh fetch from the server instead of the local cache.
        Games.getAchievementsClient(activity, mAccount!!).load(true)
            .addOnSuccessListener { data ->
                val buffer = data.get()!!
                mAchievementList.clear()
                // Keyed by achievement id, replacing any earlier list.
                for (achievement in buffer) mAchievementList[achievement.achievementId] = GPGAchievement(achievement)
                // The buffer holds native data and must be released once copied.
                buffer.release()
                _isAchievementGet = true
                onLoaded()
            }
            .addOnFailureListener { e -> _listener.onAchievementsLoaded(false, e.localizedMessage) }
    }

    override fun getAchievements() {
        // When signed in, this always reloads rather than using the cached list.
        if (!isSignedIn()) return super.getAchievements()
        loadAchievements {
            // Each achievement becomes one line, and the lines are joined with newlines.
            _listener.onAchievementsLoaded(true, mAchievementList.entries.joinToString("\n") { it.value.AchievementString(it.key) })
        }
    }

    // A percentage unlocks a standard achievement at 100, and sets the steps of an incremental one
    override fun submitAchievement(id: String, value: Float) {
        if (!isSignedIn()) return super.submitAchievement(id, value)
        // Loads the list when it isn't cached, then calls itself again with the loaded list. A
        // failed load ends in onAchievementsLoaded(false, ...), and the submission is dropped.
        if (!_isAchievementGet) return loadAchievements { submitAchievement(id, value) }
        val achievement = mAchievementList[id] ?: return LogI("Unknown achievement: $id")
        // Nothing is sent when setPercentage returns false.
        if (!achievement.setPercentage(value)) return
        val client = Games.getAchievementsClient(activity, mAccount!!)
        if (achievement.IsStandardType()) client.unlock(id) else client.setSteps(id, achievement.CurrentStep())
    }

    override fun submitScore(id: String, score: Long) {
        if (!isSignedIn()) return super.submitScore(id, score)
        // Fire and forget: no result reaches the listener.
        Games.getLeaderboardsClient(activity, mAccount!!).submitScore(id, score)
    }

    private fun showIntent(intent: Task<Intent>) {
        // A failed intent lookup is ignored and nothing is shown.
        intent.addOnSuccessListener { activity.startActivityForResult(it, RC_UNUSED) }
    }

    override fun showAchievement() {
        if (!isSignedIn()) return super.showAchievement()
        showIntent(Games.getAchievementsClient(activity, mAccount!!).achievementsIntent)
    }

    override fun showLeaderboard() {
        if (!isSignedIn()) return super.showLeaderboard()
        showIntent(Games.getLeaderboardsClient(activity, mAccount!!).allLeaderboardsIntent)
    }

    override fun showLeaderboard(_ldrbId: String) {
        if (!isSignedIn()) return super.showLeaderboard(_ldrbId)
        showIntent(Games.getLeaderboardsClient(activity, mAccount!!).getLeaderboardIntent(_ldrbId))
    }

    private fun openSnapshot(saveFileName: String, onOpened: (Snapshot) -> Unit, onFailed: (String?) -> Unit) {
        // With cloud save off, this fails at once without contacting the service.
        if (!mIsCloudSaveOn) return onFailed("CloudSaveNotOn!")
        // Opens the named save or creates it, with conflicts resolved toward the most recently
        // modified copy. A result that carries no data is reported as a conflict.
        Games.getSnapshotsClient(activity, mAccount!!)
            .open(saveFileName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
            .addOnSuccessListener { result -> result.data?.let(onOpened) ?: onFailed("Snapshot Conflict") }
            .addOnFailureListener { e -> onFailed(e.localizedMessage) }
    }

    override fun readData(saveFileName: String) {
        if (!isSignedIn()) return super.readData(saveFileName)
        openSnapshot(saveFileName,
            { snapshot ->
                val data = String(snapshot.snapshotContents.readFully(), Charsets.UTF_8)
                // The snapshot was only read, so it is closed without committing.
                Games.getSnapshotsClient(activity, mAccount!!).discardAndClose(snapshot)
                _listener.onReadDataResult(true, data)
            },
            { error -> _listener.onReadDataResult(false, error) })
    }

    override fun writeData(saveFileName: String, data: String) {
        if (!isSignedIn()) return super.writeData(saveFileName, data)
        openSnapshot(saveFileName, { snapshot ->
            snapshot.snapshotContents.writeBytes(data.toByteArray(Charsets.UTF_8))
            // writeBytes replaced the contents; EMPTY_CHANGE commits them and leaves the save's
            // metadata unchanged.
            Games.getSnapshotsClient(activity, mAccount!!).commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
                .addOnSuccessListener { _listener.onWriteDataResult(true) }
                .addOnFailureListener { _listener.onWriteDataResult(false) }
        }, { error ->
            LogI("writeData failed: $error")
            // The open error is only logged; the listener gets false with no message.
            _listener.onWriteDataResult(false)
        })
    }

    override fun getServerAuthCode() {
        // Falls back unless the player is signed in with auth codes enabled and a web client id
        // set.
        if (!isSignedIn() || !mIsServerAuthCodeOn || mServerAuthWebClientId.isNullOrEmpty()) return super.getServerAuthCode()
        val serverAuthCode = mAccount!!.serverAuthCode
        // A missing code is reported as a failure with the text NoServerAuthCode.
        _listener.onRequestAuthCodeResult(serverAuthCode != null, serverAuthCode ?: "NoServerAuthCode")
    }

    override fun signOut() {
        // State is cleared and reported only on success. A failed sign-out gives no callback and
        // keeps the account.
        mSignInClient.signOut().addOnSuccessListener {
            onDisconnected()
            _listener.onSignOutResult(true)
        }
    }
}
