// Stand-in for Google Play games services' older Leaderboards API (Games.Leaderboards, not served on Maven Central).
package com.google.android.gms.games.leaderboard

import android.content.Intent
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult

object LeaderboardVariant {
    const val TIME_SPAN_ALL_TIME = 2
}

/** A submitted score's leaderboard, and the player's best score, the same for every time span */
class ScoreSubmissionData internal constructor(val leaderboardId: String, private val bestScore: Long) {
    class Result internal constructor(@JvmField val rawScore: Long)

    /**
     * Unlike the service, which reports a best score for each span.
     */
    fun getScoreResult(timeSpan: Int) = Result(bestScore)
}

interface Leaderboards {
    interface SubmitScoreResult : com.google.android.gms.common.api.Result {
        val scoreData: ScoreSubmissionData
    }

    fun submitScore(client: GoogleApiClient, leaderboardId: String, score: Long)
    fun submitScoreImmediate(client: GoogleApiClient, leaderboardId: String, score: Long): PendingResult<SubmitScoreResult>
    fun getLeaderboardIntent(client: GoogleApiClient, leaderboardId: String): Intent
    fun getAllLeaderboardsIntent(client: GoogleApiClient): Intent
}
