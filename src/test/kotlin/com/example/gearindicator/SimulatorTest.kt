/*
 * Checks the simulator ride source under Robolectric, starting each test from reset app state. The
 * automatic ride must pass through every configured gear, with each fresh sample's rpm-to-speed
 * ratio matching the drivetrain. After the ride stops, samples must follow the gear and rpm set in
 * Prefs. A single simulated channel must both freeze and delay, and the fault frequency factor
 * must stay within 0.3 to 1.
 */
package com.example.gearindicator

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimulatorTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = freshApp()
    }

    // A sample whose channels delivered the newest point, neither frozen nor delayed.
    private fun freshSample(): RideDataSample? = RideDataSources.simulator(context).readSample()
        .takeIf { it.rpmTimestampMillis == it.timestampMillis && it.speedTimestampMillis == it.timestampMillis }

    @Test
    fun automaticRideClimbsThroughTheGearsAndStopFallsBackToPrefs() {
        AutoRideSimulation.start()
        val ratios = mutableListOf<Float>()
        for (gear in 1..Prefs.gearCount(context)) {
            val seen = mutableSetOf<Float>()
            // Each gear gets 12 s of app time (60 steps of 200 ms), and every fresh sample in that
            // window must belong to the gear.
            repeat(60) {
                freshSample()?.let { seen += it.rpm / it.speedKmh }
                advance(200)
            }
            // Speed in km/h is rpm / ratio × circumference in m × 60 / 1000, so rpm per km/h is
            // this value; for example, ratio 10 and 2000 mm give 10000 / 120 ≈ 83.3.
            val expected = 1_000f * Pr7Drivetrain.totalRatio(context, gear) / (Prefs.wheelCircumferenceMm(context) / 1000f * 60f)
            assertTrue("gear $gear: $seen", seen.isNotEmpty() && seen.all { kotlin.math.abs(it - expected) / expected < 0.01f })
            ratios += expected
        }
        // Higher gears have smaller overall ratios, so the ratios must fall with each gear.
        assertEquals(ratios.sortedDescending(), ratios)

        AutoRideSimulation.stop()
        Prefs.setSimulatorGear(context, 2)
        Prefs.setSimulatorRpm(context, 4200)
        var sample: RideDataSample? = null
        // The Prefs values reach a later sample, so this polls for up to 20 s of app time.
        repeat(100) { if (sample == null) { advance(200); sample = freshSample()?.takeIf { it.rpm == 4200 } } }
        assertEquals(Pr7Drivetrain.speedKmh(context, 4200, 2), sample!!.speedKmh, 0.01f)
    }

    @Test
    fun simulatedChannelFaultsAndFaultFrequencyClamp() {
        val channel = SimulatedChannel()
        var previous: SimulatedReading? = null
        var frozen = false
        var delayed = false
        for (now in 0L..60_000L step 100) {
            // The value is its own timestamp, so a delivered point shows when it was taken.
            val reading = channel.read(now, now.toFloat(), 1f)
            assertTrue(reading.timestampMillis <= now)
            assertEquals(reading.timestampMillis.toFloat(), reading.value)
            // The same reading at a later time means the channel froze.
            if (previous != null && reading == previous && now > 0) frozen = true
            // A new reading dated before now means delivery was delayed.
            if (reading.timestampMillis < now && reading != previous) delayed = true
            previous = reading
        }
        assertTrue(frozen && delayed)

        // Values above 1 are stored as 1, and values below 0.3 are stored as 0.3.
        Prefs.setSimulatorFaultFrequencyFactor(context, 5f)
        assertEquals(1f, Prefs.simulatorFaultFrequencyFactor(context))
        Prefs.setSimulatorFaultFrequencyFactor(context, 0.1f)
        assertEquals(0.3f, Prefs.simulatorFaultFrequencyFactor(context))
    }
}
