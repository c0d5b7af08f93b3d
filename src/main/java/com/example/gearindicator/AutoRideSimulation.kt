/*
 * Drives the simulator through an automatic ride: starting in first gear, each gear is held for
 * twelve seconds, shifting up through every gear and then starting over. Within each gear the rpm
 * holds 2,000 for four seconds, climbs to 6,000 over four and holds there for four, so that the
 * learning session finds a stable window in every gear. Everything follows the wall-clock time
 * since start; the start time is the whole state.
 */
package com.example.gearindicator

import android.content.Context

object AutoRideSimulation {
    private const val GEAR_HOLD_MILLIS = 12_000L
    private const val PHASE_MILLIS = 4_000L
    private const val LOW_RPM = 2_000
    private const val HIGH_RPM = 6_000

    @Volatile private var startedAt: Long? = null

    val running: Boolean
        get() = startedAt != null

    fun start() {
        startedAt = System.currentTimeMillis()
    }

    fun stop() {
        startedAt = null
    }

    fun inputs(context: Context): SimulatedEngineInputs? {
        val start = startedAt ?: return null
        val elapsed = (System.currentTimeMillis() - start).coerceAtLeast(0L)
        val gear = ((elapsed / GEAR_HOLD_MILLIS) % Prefs.gearCount(context)).toInt() + 1
        val inGear = elapsed % GEAR_HOLD_MILLIS
        val rpm = when {
            inGear < PHASE_MILLIS -> LOW_RPM
            inGear < 2 * PHASE_MILLIS -> LOW_RPM + ((HIGH_RPM - LOW_RPM) * (inGear - PHASE_MILLIS) / PHASE_MILLIS).toInt()
            else -> HIGH_RPM
        }
        return SimulatedEngineInputs(gear = gear, rpm = rpm.coerceIn(0, 9_500))
    }
}
