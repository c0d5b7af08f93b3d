/*
 * Maps a sample's rpm-to-speed ratio to the gear whose learned ratio is nearest, after checking
 * that both signals are present, fast enough and recent.
 */
package com.example.gearindicator

import android.content.Context
import kotlin.math.abs

object GearEstimator {
    fun observedRatio(sample: RideDataSample): Float? {
        if (sample.rpm <= 0 || sample.speedKmh.isNaN() || sample.speedKmh.isInfinite() || sample.speedKmh <= 0f) return null
        val ratio = sample.rpm / sample.speedKmh
        return ratio.takeIf { it.isFinite() && it > 0f }
    }

    fun estimate(sample: RideDataSample, context: Context): Int {
        if (!hasUsableSignals(sample, context)) return 0
        val ratio = observedRatio(sample) ?: return 0

        // Gears without a learned ratio are skipped. For example, 3000 rpm at 50 km/h gives 60,
        // which picks gear 3 (55) over gear 2 (70). Ties go to the lower gear.
        return (1..Prefs.gearCount(context))
            .mapNotNull { gear -> Prefs.learnedRatio(context, gear)?.let { gear to it } }
            .minByOrNull { (_, calibratedRatio) -> abs(ratio - calibratedRatio) }
            ?.first ?: 0
    }

    fun hasUsableSignals(sample: RideDataSample, context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (sample.rpm <= 0 || sample.speedKmh.isNaN() || sample.speedKmh.isInfinite()) return false
        if (sample.speedKmh < Prefs.minDisplaySpeedKmh(context)) return false

        val maxAge = Prefs.maxSignalAgeMillis(context)
        val rpmAge = nowMillis - sample.rpmTimestampMillis
        val speedAge = nowMillis - sample.speedTimestampMillis
        // Negative ages, from timestamps ahead of nowMillis, count as stale.
        return rpmAge in 0..maxAge && speedAge in 0..maxAge
    }
}
