/*
 * Holds one GPS speed fix with its time, accuracy and status.
 */
package com.example.gearindicator

internal data class GpsReading(
    val speedKmh: Float,
    val timestampMillis: Long,
    val accuracyMeters: Float?,
    val status: String
)
