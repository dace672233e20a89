// Stand-in for Google Play games services (play-services-games, not served on Maven Central): the clients the code
// calls, and the older GoogleApiClient APIs Games.Achievements and Games.Leaderboards, keeping each player's
// achievements, scores and snapshots in memory; a snapshot opens again only once it is closed. The game's
// achievements are defined as the Play Console defines them, with addAchievement.
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.games.achievement.Achievement
import com.google.android.gms.games.achievement.AchievementBuffer
import com.google.android.gms.games.achievement.Achievements
import com.google.android.gms.games.leaderboard.Leaderboards
import com.google.android.gms.games.leaderboard.ScoreSubmissionData
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotContents
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    private class Progress(var steps: Int = 0, var unlocked: Boolean = false, var updated: Long = 0)

    private val definitions = LinkedHashMap<String, IntArray>()
    private val progress = HashMap<String, Progress>()
    private val scores = HashMap<String, Long>()
    internal val snapshots = HashMap<String, ByteArray>()
    internal val openSnapshots = HashSet<String>()

    /** Defines one of the game's achievements: its type and, for an incremental one, its steps */
    @JvmStatic
    fun addAchievement(id: String, type: Int, totalSteps: Int) {
        definitions[id] = intArrayOf(type, totalSteps)
    }

    internal fun achievements(playerId: String) = definitions.map { (id, definition) ->
        val p = progress["$playerId/$id"] ?: Progress()
        // Every achievement comes back revealed or unlocked here, while the real service also
        // reports hidden ones as STATE_HIDDEN.
        val state = if (p.unlocked) Achievement.STATE_UNLOCKED else Achievement.STATE_REVEALED
        Achievement(id, definition[0], state, p.steps, definition[1], p.updated)
    }

    /** Raises the achievement's steps; it is unlocked at its total */
    internal fun setSteps(playerId: String, id: String, steps: Int) {
        val total = definitions[id]?.get(1) ?: return
        val p = progress.getOrPut("$playerId/$id") { Progress() }
        if (p.unlocked || steps <= p.steps) return
        p.steps = minOf(steps, total)
        p.unlocked = p.steps >= total
        p.updated = System.currentTimeMillis()
    }

    internal fun increment(playerId: String, id: String, numSteps: Int) =
        setSteps(playerId, id, (progress["$playerId/$id"]?.steps ?: 0) + numSteps)

    internal fun unlock(playerId: String, id: String) {
        val p = progress.getOrPut("$playerId/$id") { Progress() }
        p.steps = definitions[id]?.get(1) ?: 0
        p.unlocked = true
        p.updated = System.currentTimeMillis()
    }

    /** Keeps the player's best score; returns it */
    internal fun submitScore(playerId: String, leaderboardId: String, score: Long): Long =
        scores.merge("$playerId/$leaderboardId", score, ::maxOf)!!

    internal val achievementsIntent = Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
    internal val allLeaderboardsIntent = Intent("com.google.android.gms.games.VIEW_LEADERBOARDS")
    internal fun leaderboardIntent(leaderboardId: String) =
        Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId)

    @JvmField
    val API = Api("Games.API")

    @JvmField
    val SCOPE_GAMES = Scope("https://www.googleapis.com/auth/games")

    private fun GoogleApiClient.playerId() = account!!.id

    private class UpdateAchievementResult(override val achievementId: String) : Achievements.UpdateAchievementResult {
        override val status = Status(0)
    }

    @JvmField
    val Achievements: Achievements = object : Achievements {
        override fun unlock(client: GoogleApiClient, id: String) = unlock(client.playerId(), id)
        override fun unlockImmediate(client: GoogleApiClient, id: String): PendingResult<Achievements.UpdateAchievementResult> {
            unlock(client, id)
            return PendingResult(UpdateAchievementResult(id))
        }
        override fun increment(client: GoogleApiClient, id: String, numSteps: Int) = increment(client.playerId(), id, numSteps)
        override fun incrementImmediate(client: GoogleApiClient, id: String, numSteps: Int): PendingResult<Achievements.UpdateAchievementResult> {
            increment(client, id, numSteps)
            return PendingResult(UpdateAchievementResult(id))
        }
        override fun getAchievementsIntent(client: GoogleApiClient) = achievementsIntent
    }

    @JvmField
    val Leaderboards: Leaderboards = object : Leaderboards {
        override fun submitScore(client: GoogleApiClient, leaderboardId: String, score: Long) {
            submitScore(client.playerId(), leaderboardId, score)
        }
        override fun submitScoreImmediate(client: GoogleApiClient, leaderboardId: String, score: Long): PendingResult<Leaderboards.SubmitScoreResult> {
            // Best always means highest here, on every leaderboard, while a real leaderboard can
            // be set so that lower scores rank better.
            val data = ScoreSubmissionData(leaderboardId, submitScore(client.playerId(), leaderboardId, score))
            return PendingResult(object : Leaderboards.SubmitScoreResult {
                override val status = Status(0)
                override val scoreData = data
            })
        }
        override fun getLeaderboardIntent(client: GoogleApiClient, leaderboardId: String) = leaderboardIntent(leaderboardId)
        override fun getAllLeaderboardsIntent(client: GoogleApiClient) = allLeaderboardsIntent
    }

    @JvmStatic
    fun getPlayersClient(activity: Activity, account: GoogleSignInAccount) = PlayersClient(account)

    @JvmStatic
    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient(account.id)

    @JvmStatic
    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient(account.id)

    @JvmStatic
    fun getSnapshotsClient(activity: Activity, account: GoogleSignInAccount) = SnapshotsClient(account.id)
}

class Player internal constructor(val playerId: String, val displayName: String)

class AnnotatedData<T> internal constructor(private val data: T) {
    fun get(): T? = data
}

class PlayersClient internal constructor(private val account: GoogleSignInAccount) {
    /**
     * Here the player's id and name are the account's, while the real service gives a separate
     * games player id and gamer name.
     */
    val currentPlayer: Task<Player>
        get() = Tasks.forResult(Player(account.id, account.displayName))
}

class AchievementsClient internal constructor(private val playerId: String) {
    fun load(forceReload: Boolean): Task<AnnotatedData<AchievementBuffer>> =
        Tasks.forResult(AnnotatedData(AchievementBuffer(Games.achievements(playerId))))

    fun unlock(id: String) = Games.unlock(playerId, id)

    fun setSteps(id: String, numSteps: Int) = Games.setSteps(playerId, id, numSteps)

    val achievementsIntent: Task<Intent>
        get() = Tasks.forResult(Games.achievementsIntent)
}

class LeaderboardsClient internal constructor(private val playerId: String) {
    fun submitScore(leaderboardId: String, score: Long) {
        Games.submitScore(playerId, leaderboardId, score)
    }

    val allLeaderboardsIntent: Task<Intent>
        get() = Tasks.forResult(Games.allLeaderboardsIntent)

    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> = Tasks.forResult(Games.leaderboardIntent(leaderboardId))
}

class SnapshotsClient internal constructor(private val playerId: String) {
    companion object {
        const val RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3
    }

    class DataOrConflict<T> internal constructor(val data: T?)

    /**
     * conflictPolicy is ignored here and the result always holds data, never a conflict, while the
     * real client resolves or reports conflicts by that policy.
     */
    fun open(fileName: String, createIfNotFound: Boolean, conflictPolicy: Int): Task<DataOrConflict<Snapshot>> {
        val saved = Games.snapshots["$playerId/$fileName"]
            ?: if (createIfNotFound) ByteArray(0) else return Tasks.forException(Exception("Snapshot not found: $fileName"))
        if (!Games.openSnapshots.add("$playerId/$fileName")) return Tasks.forException(Exception("Snapshot already open: $fileName"))
        return Tasks.forResult(DataOrConflict(Snapshot(fileName, SnapshotContents(saved))))
    }

    /**
     * The metadata change is ignored here and the returned SnapshotMetadata is empty, unlike the
     * real client, which applies the description, played time and cover image.
     */
    fun commitAndClose(snapshot: Snapshot, metadataChange: SnapshotMetadataChange): Task<SnapshotMetadata> {
        Games.snapshots["$playerId/${snapshot.uniqueName}"] = snapshot.snapshotContents.readFully()
        Games.openSnapshots.remove("$playerId/${snapshot.uniqueName}")
        return Tasks.forResult(SnapshotMetadata())
    }

    fun discardAndClose(snapshot: Snapshot): Task<Void?> {
        Games.openSnapshots.remove("$playerId/${snapshot.uniqueName}")
        return Tasks.forResult(null)
    }
}
