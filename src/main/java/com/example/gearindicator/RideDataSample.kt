/*
 * Holds one ride reading of engine speed, road speed and optional coolant and voltage values. Each
 * per-channel timestamp defaults to the sample's own timestamp.
 */
package com.example.gearindicator

data class RideDataSample(
    val rpm: Int,
    val speedKmh: Float,
    val timestampMillis: Long,
    val rpmSource: String,
    val speedSource: String,
    val rpmTimestampMillis: Long = timestampMillis,
    val speedTimestampMillis: Long = timestampMillis,
    val gpsAccuracyMeters: Float? = null,
    val coolantTemperatureC: Int? = null,
    val coolantTimestampMillis: Long = timestampMillis,
    val controlModuleVoltageV: Float? = null,
    val voltageTimestampMillis: Long = timestampMillis
)
