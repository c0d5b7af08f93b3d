/*
 * Builds each ride sample by polling a GPS speed source and a Bluetooth OBD source, then merging
 * their latest readings into one RideDataSample. The sample is stamped with the read time, while
 * each reading keeps its own timestamp, so consumers can judge how fresh each signal is on its
 * own.
 */
package com.example.gearindicator

import android.content.Context

class LiveRideDataSource(context: Context) : RideDataSource {
    private val appContext = context.applicationContext
    private val gps = AndroidGpsSource(appContext)
    private val obd = BluetoothObdRpmSource(appContext)

    override fun readSample(): RideDataSample {
        val now = System.currentTimeMillis()
        val gpsReading = gps.read()
        val obdReading = obd.read()
        return RideDataSample(
            rpm = obdReading.rpm,
            speedKmh = gpsReading.speedKmh,
            timestampMillis = now,
            rpmSource = obdReading.status,
            speedSource = gpsReading.status,
            rpmTimestampMillis = obdReading.rpmUpdatedAtMillis,
            speedTimestampMillis = gpsReading.timestampMillis,
            gpsAccuracyMeters = gpsReading.accuracyMeters,
            coolantTemperatureC = obdReading.coolantTemperatureC,
            coolantTimestampMillis = obdReading.coolantUpdatedAtMillis,
            controlModuleVoltageV = obdReading.controlModuleVoltageV,
            voltageTimestampMillis = obdReading.voltageUpdatedAtMillis
        )
    }

    /**
     * Stops both underlying sources; reading samples afterwards is not handled here.
     */
    fun stop() {
        gps.stop()
        obd.stop()
    }
}
