/*
 * Turns per-sample gear estimates into a stable display value. A new gear is confirmed only after
 * a set number of fresh samples in a row estimate it. Once signals fail, a confirmed gear stays on
 * screen, flagged uncertain, for a grace period. A sample is fresh if its rpm or speed timestamp
 * has changed, and the filter keeps these timestamps between calls until reset.
 */
package com.example.gearindicator

import android.content.Context

class GearDisplayFilter {
    private var confirmedGear = 0
    private var lastConfirmedAt = 0L
    private var pendingGear = 0
    private var pendingSamples = 0
    private var lastRpmTimestamp = Long.MIN_VALUE
    private var lastSpeedTimestamp = Long.MIN_VALUE

    fun update(
        sample: RideDataSample,
        context: Context,
        nowMillis: Long = System.currentTimeMillis()
    ): GearDisplayState {
        if (!GearEstimator.hasUsableSignals(sample, context, nowMillis)) {
            return uncertainOrUnknown(context, nowMillis)
        }

        val estimate = GearEstimator.estimate(sample, context)
        if (estimate == 0) {
            return uncertainOrUnknown(context, nowMillis)
        }

        val freshSample = sample.rpmTimestampMillis != lastRpmTimestamp ||
            sample.speedTimestampMillis != lastSpeedTimestamp
        // A sample with unchanged timestamps may only renew the gear that is already confirmed.
        if (!freshSample && estimate != confirmedGear) {
            return uncertainOrUnknown(context, nowMillis)
        }
        lastRpmTimestamp = sample.rpmTimestampMillis
        lastSpeedTimestamp = sample.speedTimestampMillis

        if (estimate == confirmedGear && confirmedGear != 0) {
            pendingGear = 0
            pendingSamples = 0
            lastConfirmedAt = nowMillis
            return GearDisplayState(confirmedGear, uncertain = false)
        }

        if (freshSample) {
            // With 3 required samples, fresh estimates 2, 2, 2 take pendingSamples to 1, 2, 3 and
            // confirm gear 2 on the third; an estimate of 4 in between restarts the count at 1.
            if (estimate == pendingGear) {
                pendingSamples++
            } else {
                pendingGear = estimate
                pendingSamples = 1
            }
        }

        if (pendingSamples >= Prefs.gearConfirmationSamples(context)) {
            confirmedGear = estimate
            lastConfirmedAt = nowMillis
            pendingGear = 0
            pendingSamples = 0
            return GearDisplayState(confirmedGear, uncertain = false)
        }

        return uncertainOrUnknown(context, nowMillis)
    }

    /**
     * Falls back to the last confirmed gear, flagged uncertain, while within the grace period, and
     * otherwise to 0. With a 2000 ms grace after confirming at 1000, a call at 2500 still shows it
     * and one at 3500 shows nothing.
     */
    private fun uncertainOrUnknown(context: Context, nowMillis: Long): GearDisplayState {
        return if (confirmedGear != 0 && nowMillis - lastConfirmedAt <= Prefs.lastConfirmedGraceMillis(context)) {
            GearDisplayState(confirmedGear, uncertain = true)
        } else {
            GearDisplayState(0, uncertain = false)
        }
    }

    fun reset() {
        confirmedGear = 0
        lastConfirmedAt = 0L
        pendingGear = 0
        pendingSamples = 0
        lastRpmTimestamp = Long.MIN_VALUE
        lastSpeedTimestamp = Long.MIN_VALUE
    }
}
