/*
 * Reads road speed from the platform's location service. The first read() with location
 * permission requests updates on the main looper from the GPS provider, or from the network
 * provider when only coarse location is granted; later reads return the latest fix. Until a fix
 * arrives, speed 0 is dated a minute back so that consumers treat it as stale. stop() removes the
 * updates, and the next read() requests them again.
 */
package com.example.gearindicator

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

internal class AndroidGpsSource(private val context: Context) {
    private val lock = Any()
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    @Volatile private var lastFix: Location? = null
    private var requestedProvider: String? = null
    private val listener = LocationListener { location -> lastFix = location }

    @SuppressLint("MissingPermission")
    fun read(): GpsReading {
        val now = System.currentTimeMillis()
        val manager = locationManager ?: return waiting(now, R.string.gps_unavailable)
        val provider = when {
            granted(Manifest.permission.ACCESS_FINE_LOCATION) -> LocationManager.GPS_PROVIDER
            granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> LocationManager.NETWORK_PROVIDER
            else -> return waiting(now, R.string.gps_allow_location)
        }
        if (provider !in manager.allProviders) return waiting(now, R.string.gps_unavailable)
        if (!manager.isProviderEnabled(provider)) return waiting(now, R.string.gps_disabled)
        synchronized(lock) {
            if (requestedProvider != provider) {
                if (requestedProvider != null) manager.removeUpdates(listener)
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
                requestedProvider = provider
            }
        }
        val fix = lastFix ?: return waiting(now, R.string.gps_waiting_fix)
        val status = if (provider == LocationManager.GPS_PROVIDER) R.string.gps_active else R.string.gps_approx_network
        return GpsReading(
            speedKmh = fix.speed * 3.6f,
            timestampMillis = fix.time,
            accuracyMeters = if (fix.hasAccuracy()) fix.accuracy else null,
            status = context.getString(status)
        )
    }

    fun stop() {
        synchronized(lock) {
            if (requestedProvider != null) locationManager?.removeUpdates(listener)
            requestedProvider = null
            lastFix = null
        }
    }

    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun waiting(now: Long, status: Int): GpsReading =
        GpsReading(speedKmh = 0f, timestampMillis = now - 60_000L, accuracyMeters = null, status = context.getString(status))

    private companion object {
        const val UPDATE_INTERVAL_MS = 500L
    }
}
