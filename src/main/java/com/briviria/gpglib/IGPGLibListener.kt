package com.briviria.gpglib

import androidx.annotation.Keep

/**
 * The game's listener (a Unity AndroidJavaProxy) for the results of GPGLib
 */
@Keep
interface IGPGLibListener {
    /**
     * message holds the reason on failure; on success it can be a status such as "connected" or
     * "Already Signed In".
     */
    fun onSignInResult(success: Boolean, message: String?)

    fun onSignOutResult(success: Boolean)

    /**
     * codeOrReason holds the server auth code when success is true, otherwise why it failed.
     */
    fun onRequestAuthCodeResult(success: Boolean, codeOrReason: String?)

    /** @param achievements one GPGAchievement.AchievementString line per achievement, or the error */
    fun onAchievementsLoaded(success: Boolean, achievements: String?)

    /** @param data the saved data, or the error */
    fun onReadDataResult(success: Boolean, data: String?)

    fun onWriteDataResult(success: Boolean)
}
