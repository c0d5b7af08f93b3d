/*
 * Walks the rider through learning one drive ratio per gear, from first gear up to the configured
 * gear count, and stores each one through Prefs. targetGear is the whole state: 0 means idle, 1 to
 * gearCount means that gear is being learned, and gearCount + 1 means done. Each call to observe
 * screens a sample, then adds it to a sliding window, and saves the window's median once the
 * window is full and stable. Every gear after the first is checked against first gear scaled by
 * the configured ratios. saveState and restoreState carry the state across a Bundle.
 */
package com.example.gearindicator

import android.content.Context
import android.os.Bundle
import kotlin.math.abs

class GearLearningSession(private val context: Context) {
    /**
     * Sliding window of recent accepted ratios, never longer than stableSampleCount; cleared
     * whenever a sample is rejected or a gear is saved.
     */
    private val window = mutableListOf<Float>()
    private var targetGear = 0
    /**
     * Learned ratio of first gear; later gears are detected and checked relative to it, so it must
     * be set before targetGear passes 1.
     */
    private var firstGearRatio = 0f
    private var statusText = context.getString(R.string.learning_status_count, learnedCount(), Prefs.gearCount(context))

    /**
     * False both before start and after completion, so observe then only returns the last status.
     */
    val active: Boolean
        get() = targetGear in 1..Prefs.gearCount(context)

    val complete: Boolean
        get() = targetGear == Prefs.gearCount(context) + 1

    fun start() {
        Prefs.clearLearning(context)
        window.clear()
        targetGear = 1
        firstGearRatio = 0f
        statusText = context.getString(R.string.learning_start_prompt)
    }

    fun reset() {
        Prefs.clearLearning(context)
        window.clear()
        targetGear = 0
        firstGearRatio = 0f
        statusText = context.getString(R.string.learning_reset_count, Prefs.gearCount(context))
    }

    fun observe(sample: RideDataSample): String {
        if (!active) return statusText

        val ratio = GearEstimator.observedRatio(sample)
        val minSpeed = Prefs.minLearningSpeed(context)
        val totalGears = Prefs.gearCount(context)
        // Any unusable sample breaks continuity, so the window is emptied and measuring restarts
        // from zero samples.
        if (ratio == null || sample.speedKmh < minSpeed || sample.rpm < Prefs.minLearningRpm(context)) {
            window.clear()
            statusText = if (targetGear == 1) {
                context.getString(R.string.learning_first_min_speed, minSpeed.toInt())
            } else {
                context.getString(R.string.learning_next_prompt, targetGear)
            }
            return statusText
        }

        // Ratio has not dropped far enough below first gear yet: wait for the shift.
        if (targetGear > 1 && ratio >= firstGearRatio * (1f - Prefs.minShiftChangePercent(context) / 100f)) {
            window.clear()
            statusText = context.getString(R.string.learning_next_prompt, targetGear)
            return statusText
        }

        window += ratio
        val requiredSamples = Prefs.stableSampleCount(context)
        // Drops the oldest value so the window slides rather than grows.
        if (window.size > requiredSamples) window.removeAt(0)
        if (window.size < requiredSamples || !isStable(window)) {
            statusText = if (targetGear == 1) {
                context.getString(R.string.learning_measuring_first)
            } else {
                context.getString(R.string.learning_measuring_gear, targetGear)
            }
            return statusText
        }

        val stableRatio = median(window)
        if (targetGear == 1) {
            firstGearRatio = stableRatio
            Prefs.saveLearnedRatio(context, 1, stableRatio)
            targetGear = 2
            window.clear()
            statusText = if (totalGears == 1) {
                context.getString(R.string.learning_complete_short)
            } else {
                context.getString(R.string.learning_saved_first, totalGears)
            }
        } else {
            // Scales the learned first-gear ratio by the configured ratio proportion; with Prefs
            // ratios 3.0 and 2.0 and a first gear of 100, expected is about 66.7, and a stable 70
            // gives an error near 0.05.
            val expected = firstGearRatio * (Prefs.gearRatio(context, targetGear) / Prefs.gearRatio(context, 1))
            val errorRatio = abs(stableRatio - expected) / expected
            if (errorRatio <= Prefs.expectedRatioTolerancePercent(context) / 100f) {
                Prefs.saveLearnedRatio(context, targetGear, stableRatio)
                targetGear += 1
                window.clear()
                statusText = if (targetGear == totalGears + 1) {
                    context.getString(R.string.learning_complete_count, totalGears, totalGears)
                } else {
                    context.getString(R.string.learning_saved_next, targetGear - 1, totalGears, targetGear)
                }
            } else {
                // On a mismatch the window is kept, so the next stable window is tested again
                // without waiting to refill it.
                statusText = context.getString(R.string.learning_ratio_mismatch, targetGear)
            }
        }
        return statusText
    }

    fun status(): String = statusText

    fun saveState(outState: Bundle) {
        outState.putInt(STATE_TARGET_GEAR, targetGear)
        outState.putFloat(STATE_FIRST_RATIO, firstGearRatio)
        outState.putString(STATE_STATUS, statusText)
        outState.putFloatArray(STATE_WINDOW, window.toFloatArray())
    }

    /**
     * Missing keys fall back to the current values, and a null Bundle leaves everything unchanged.
     */
    fun restoreState(state: Bundle?) {
        if (state == null) return
        targetGear = state.getInt(STATE_TARGET_GEAR, targetGear)
        firstGearRatio = state.getFloat(STATE_FIRST_RATIO, firstGearRatio)
        statusText = state.getString(STATE_STATUS) ?: statusText
        window.clear()
        state.getFloatArray(STATE_WINDOW)?.let { window += it.toList() }
    }

    private fun learnedCount(): Int {
        var count = 0
        for (gear in 1..Prefs.gearCount(context)) {
            if (Prefs.learnedRatio(context, gear) != null) count++
        }
        return count
    }

    private fun isStable(values: List<Float>): Boolean {
        val center = median(values)
        if (center <= 0f) return false
        // For values 9.8, 10 and 10.2, the spread is 0.4 against a median of 10, which is 4
        // percent; a median of zero or below counts as unstable, which also avoids dividing by
        // zero.
        return (values.maxOrNull()!! - values.minOrNull()!!) / center <= Prefs.stableSpreadPercent(context) / 100f
    }

    /**
     * For an even count this takes the upper middle value; for example, sorted 1, 2, 3, 4 gives 3.
     */
    private fun median(values: List<Float>): Float {
        val sorted = values.sorted()
        return sorted[sorted.size / 2]
    }

    companion object {
        private const val STATE_TARGET_GEAR = "learning.targetGear"
        private const val STATE_FIRST_RATIO = "learning.firstRatio"
        private const val STATE_STATUS = "learning.status"
        private const val STATE_WINDOW = "learning.window"
    }
}
