package com.example.gearindicator

import android.app.Application
import com.example.standins.Elm327StandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

// The app's objects outlive a test in Robolectric's sandbox: start each test from a fresh state.
fun freshApp(): Application {
    RideDataSources.stopAll()
    RideDataSources::class.java.getDeclaredField("simulator").apply { isAccessible = true }.set(null, null)
    ObdDataWidgetProvider::class.java.getDeclaredField("lastUpdateAt").apply { isAccessible = true }.setLong(null, 0L)
    Elm327StandIn.current = null
    return RuntimeEnvironment.getApplication()
}

fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

/**
 * The rpm and speed timestamps default to the sample time, which makes a fresh sample.
 */
fun sample(rpm: Int, speedKmh: Float, at: Long, rpmAt: Long = at, speedAt: Long = at) =
    RideDataSample(rpm, speedKmh, at, "test", "test", rpmTimestampMillis = rpmAt, speedTimestampMillis = speedAt)

