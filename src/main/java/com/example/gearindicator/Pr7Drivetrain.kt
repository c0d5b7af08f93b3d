/*
 * Converts engine rpm and gear into road speed from the drivetrain ratios and wheel size stored in
 * Prefs.
 */
package com.example.gearindicator

import android.content.Context

object Pr7Drivetrain {
    fun totalRatio(context: Context, gear: Int): Float {
        return Prefs.primaryRatio(context) * Prefs.gearRatio(context, gear) * Prefs.finalRatio(context)
    }

    fun speedKmh(context: Context, rpm: Int, gear: Int): Float {
        if (gear !in 1..Prefs.gearCount(context) || rpm <= 0) return 0f
        val totalRatio = totalRatio(context, gear)
        val wheelCircumferenceMeters = Prefs.wheelCircumferenceMm(context) / 1000.0
        // With the defaults, 3500 rpm in gear 3 gives a total ratio of 9.49 and about 47.3 km/h.
        return (rpm * wheelCircumferenceMeters * 60.0 / totalRatio / 1000.0).toFloat()
    }
}
