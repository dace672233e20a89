/*
 * Keeps a local copy of one Play Games achievement's unlock state, step progress and last update
 * time. The Achievement constructor copies these values in, and the no-argument one starts a
 * locked standard entry with no steps. setPercentage raises the progress, and AchievementString
 * reads it back as one comma-separated record.
 */
package com.briviria.gpglib.internal

import com.google.android.gms.games.achievement.Achievement

import java.text.SimpleDateFormat
import java.util.Calendar

class GPGAchievement {
    private var isUnlocked = false
    private val isStandard: Boolean
    private var lastUpdatedTimeStamp: Long = 0
    private var currentStep = 0
    private var totalStep = 0
    constructor(achievement: Achievement) {
        isStandard = achievement.type == Achievement.TYPE_STANDARD //standard achievements uses percentage, others uses steps
        isUnlocked = achievement.state == Achievement.STATE_UNLOCKED

        lastUpdatedTimeStamp = achievement.lastUpdatedTimestamp

        if (isStandard == false) {
            currentStep = achievement.currentSteps
            totalStep = achievement.totalSteps
        }
    }

    constructor() {
        isUnlocked = false
        isStandard = true
    }

    // Use percentage to set steps
    fun setPercentage(percent: Float): Boolean {
        if (isUnlocked) //unlocked achievement, no need to update anymore
            return false

        // Exactly 100 unlocks even when totalStep is 0, so it also works when no step information
        // is available.
        if (percent == 100f) {
            currentStep = totalStep
            isUnlocked = true
            return true
        }
            
        if (totalStep == 0) // step info are not available
            return false

        // Truncates toward zero, e.g. 37.5% of 20 steps gives 7; progress only moves forward,
        // never back.
        val tempStep = (totalStep * percent / 100).toInt()
        if (tempStep > currentStep) {
            currentStep = tempStep
            // Percentages above 100 clamp here without unlocking, e.g. 150% of 10 steps gives 15,
            // which is cut to 10.
            if (currentStep > totalStep)
                currentStep = totalStep
            return true
        }

        return false
    }

    fun IsStandardType() = isStandard

    fun CurrentStep() = currentStep

    // Formats as "id,percentage,unlocked,last update time"
    fun AchievementString(id: String): String {
        // The Calendar uses the default time zone, so the printed time is in local time.
        val formatter = SimpleDateFormat("yyyy MM dd HH mm ss")
        val cal = Calendar.getInstance()
        cal.timeInMillis = lastUpdatedTimeStamp

        var percentage = 0f
        if (isStandard) {
            percentage = if (isUnlocked) 100f else 0f
        } else {
            // 3 of 4 steps gives 75.0.
            percentage = currentStep.toFloat() / totalStep.toFloat() * 100
        }

        return "${id},${percentage},${if (isUnlocked) "true" else "false"},${formatter.format(cal.time)}"
    }
}
