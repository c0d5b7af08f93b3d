/*
 * Covers the gear rules that read stored preferences. The cases are the display filter's confirm,
 * hold and drop, the learning session stepping through all six gears, Prefs clamping and the
 * refresh flag, the stored orientation on the diagnostics screen, and road speed from rpm and
 * gear.
 */
package com.example.gearindicator

import android.content.Context
import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class GearRulesTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = freshApp()
    }

    @Test
    fun displayFilterConfirmsHoldsAndDropsGears() {
        // The learned ratio is compared with rpm divided by speed. 2000 rpm at 20 km/h gives 100
        // (gear 2), and 2100 at 30 gives 70 (gear 3).
        Prefs.saveLearnedRatio(context, 2, 100f)
        Prefs.saveLearnedRatio(context, 3, 70f)
        val filter = GearDisplayFilter()
        // The estimate dates samples against the app's clock, which the test moves.
        fun at(offset: Long): Long = ShadowSystem.currentTimeMillis().also { advance(offset) }
        fun update(rpm: Int, speed: Float, rpmAge: Long = 0): GearDisplayState {
            val now = at(100)
            return filter.update(sample(rpm, speed, now, rpmAt = now - rpmAge), context, now)
        }
        // 3 samples confirm by default; each has new timestamps.
        assertEquals(GearDisplayState(0, false), update(2000, 20f))
        assertEquals(GearDisplayState(0, false), update(2000, 20f))
        assertEquals(GearDisplayState(2, false), update(2000, 20f))

        // An unchanged sample that points at another gear can't switch to it.
        val now = at(100)
        // Its ratio of 2100 / 30 = 70 fits gear 3, but it is passed in again with the same
        // timestamps.
        val third = sample(2100, 30f, now)
        repeat(4) { assertEquals(GearDisplayState(2, true), filter.update(third, context, now)) }

        // Stale or slow signals hold the confirmed gear as uncertain within the 2 s grace, then
        // show none.
        assertEquals(GearDisplayState(2, true), update(2000, 20f, rpmAge = 2_000))
        // 2000 / 3 is about 667, which fits no learned gear, so the gear is only held.
        assertEquals(GearDisplayState(2, true), update(2000, 3f))
        // The jump pushes the time since the last fitting sample past the 2 s grace, so the
        // display drops to no gear.
        advance(1_800)
        assertEquals(GearDisplayState(0, false), update(2000, 3f))
    }

    @Test
    fun learningSessionWalksThroughTheGears() {
        val learning = GearLearningSession(context)
        learning.start()
        // Feeds exactly as many identical samples as the stable window needs, so each ride() call
        // completes one measurement.
        fun ride(rpm: Int, speed: Float) = repeat(Prefs.stableSampleCount(context)) { learning.observe(sample(rpm, speed, 0)) }

        // 3000 / 20 = 150 is stored as gear 1's ratio.
        ride(3000, 20f)
        assertEquals(150f, Prefs.learnedRatio(context, 1)!!, 0.01f)
        assertEquals(context.getString(R.string.learning_saved_first, 6), learning.status())

        // Gear 2 is expected at 150 * 1.812 / 2.615 = 103.9; 80 is outside the 3.5 % tolerance.
        ride(3000, 37.5f)
        assertEquals(context.getString(R.string.learning_ratio_mismatch, 2), learning.status())
        assertNull(Prefs.learnedRatio(context, 2))

        for (gear in 2..6) {
            // The expected ratio scales gear 1's 150 by the nominal ratios, and speed 3000 /
            // expected makes each ride fit exactly.
            val expected = 150f * Prefs.gearRatio(context, gear) / Prefs.gearRatio(context, 1)
            ride(3000, 3000f / expected)
        }
        assertTrue(learning.complete)
        assertEquals(context.getString(R.string.learning_complete_count, 6, 6), learning.status())

        learning.reset()
        assertFalse(learning.active)
        assertTrue((1..6).all { Prefs.learnedRatio(context, it) == null })
    }

    @Test
    fun prefsRules() {
        // Out-of-range values are clamped on write or read: gear 9 gives 6, 12,000 rpm gives
        // 9,500, and orientation 9 gives reverse landscape.
        Prefs.setSimulatorGear(context, 9)
        assertEquals(6, Prefs.simulatorGear(context))
        Prefs.setSimulatorRpm(context, 12_000)
        assertEquals(9_500, Prefs.simulatorRpm(context))
        Prefs.setOrientationMode(context, 9)
        assertEquals(Prefs.ORIENTATION_REVERSE_LANDSCAPE, Prefs.orientationMode(context))
        // Writes an out-of-range gear count straight to storage, past Prefs, to show that reading
        // it clamps to 6.
        context.getSharedPreferences("gear_indicator", Context.MODE_PRIVATE).edit().putInt("gear_count", 8).commit()
        assertEquals(6, Prefs.gearCount(context))

        val flags = context.getSharedPreferences("gear_indicator", Context.MODE_PRIVATE)
        val ratios = (1..6).map { Prefs.gearRatio(context, it) }
        // Saving the same gear count leaves the refresh flag clear. Changing it to 5 sets the flag
        // and pulls the simulator gear down from 6 to 5.
        Prefs.saveDrivetrainSettings(context, 6, 2.34375f, 3f, 2139f, ratios)
        assertFalse(flags.getBoolean("calibration_needs_refresh", false))
        Prefs.saveDrivetrainSettings(context, 5, 2.34375f, 3f, 2139f, ratios.take(5))
        assertTrue(flags.getBoolean("calibration_needs_refresh", false))
        assertEquals(5, Prefs.simulatorGear(context))

        assertNull(Prefs.learnedRatio(context, 4))
        // A stored 0 reads back as 0, not as the null of an unlearned gear.
        Prefs.saveLearnedRatio(context, 4, 0f)
        assertEquals(0f, Prefs.learnedRatio(context, 4))
    }

    @Test
    fun storedLandscapeModeTurnsDiagnosticsScreen() {
        Prefs.setOrientationMode(context, Prefs.ORIENTATION_LANDSCAPE)
        val activity = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun drivetrainSpeed() {
        // 3500 rpm in gear 3 gives about 47.3 km/h. Gear 7, gear 0 or 0 rpm give 0.
        assertEquals(47.3f, Pr7Drivetrain.speedKmh(context, 3500, 3), 0.05f)
        assertEquals(0f, Pr7Drivetrain.speedKmh(context, 3500, 7))
        assertEquals(0f, Pr7Drivetrain.speedKmh(context, 3500, 0))
        assertEquals(0f, Pr7Drivetrain.speedKmh(context, 0, 3))
    }
}
