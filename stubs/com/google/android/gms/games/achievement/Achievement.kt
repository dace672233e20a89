// Stand-in for Google Play games services' achievements (not served on Maven Central): an achievement's state for
// a player, and the buffer the achievements are loaded in.
package com.google.android.gms.games.achievement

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
    fun release() {}
}
