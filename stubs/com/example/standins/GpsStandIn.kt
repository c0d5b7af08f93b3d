/*
 * Stand-in for the phone's GPS receiver, which can't be had here: hands fixes with a speed and an
 * accuracy to Robolectric's ShadowLocationManager, dated now, and turns the provider on or off.
 */
package com.example.standins

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

class GpsStandIn(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun setEnabled(enabled: Boolean) {
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
    }

    fun fix(speedMetersPerSecond: Float, accuracyMeters: Float) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            speed = speedMetersPerSecond
            accuracy = accuracyMeters
            // Robolectric's clock, which the app's System.currentTimeMillis follows under test.
            time = ShadowSystem.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(manager).simulateLocation(location)
    }
}
