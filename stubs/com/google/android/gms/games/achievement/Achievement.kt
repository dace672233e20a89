// Stand-in for Google Play games services' achievements (not served on Maven Central): an achievement's state for
// a player, the buffer the achievements are loaded in, and the older Achievements API (Games.Achievements).
package com.google.android.gms.games.achievement

import android.content.Intent
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result

class Achievement internal constructor(
    val achievementId: String,
    val type: Int,
    val state: Int,
    val currentSteps: Int,
    val totalSteps: Int,
    val lastUpdatedTimestamp: Long
) {
    companion object {
        const val TYPE_STANDARD = 0
        const val TYPE_INCREMENTAL = 1
        const val STATE_UNLOCKED = 0
        const val STATE_REVEALED = 1
    }
}

class AchievementBuffer internal constructor(achievements: List<Achievement>) : Iterable<Achievement> by achievements {
    /**
     * Empty here; the Play games buffer frees its data when released.
     */
    fun release() {}
}

interface Achievements {
    interface UpdateAchievementResult : Result {
        val achievementId: String
    }

    fun unlock(client: GoogleApiClient, id: String)
    fun unlockImmediate(client: GoogleApiClient, id: String): PendingResult<UpdateAchievementResult>
    fun increment(client: GoogleApiClient, id: String, numSteps: Int)
    fun incrementImmediate(client: GoogleApiClient, id: String, numSteps: Int): PendingResult<UpdateAchievementResult>
    fun getAchievementsIntent(client: GoogleApiClient): Intent
}
