/*
 * Builds simulated ride samples. Gear and engine speed come from the automatic ride simulation
 * when it supplies inputs, otherwise from stored preferences, and road speed is derived from them
 * through the drivetrain. Each of the four values passes through its own fault-injecting channel,
 * so their values and timestamps can lag or freeze independently.
 */
package com.example.gearindicator

import android.content.Context
import kotlin.math.sin
import kotlin.random.Random

class SimulatedPr7DataSource(private val context: Context) : RideDataSource {
    private val rpmChannel = SimulatedChannel()
    private val speedChannel = SimulatedChannel()
    private val coolantChannel = SimulatedChannel()
    private val voltageChannel = SimulatedChannel()

    override fun readSample(): RideDataSample {
        val autoInputs = AutoRideSimulation.inputs(context)
        val gear = autoInputs?.gear ?: Prefs.simulatorGear(context)
        val rpm = autoInputs?.rpm ?: Prefs.simulatorRpm(context)
        val physicalSpeed = Pr7Drivetrain.speedKmh(context, rpm, gear)
        val timestamp = System.currentTimeMillis()
        val faultFrequencyFactor = Prefs.simulatorFaultFrequencyFactor(context)
        val rpmReading = rpmChannel.read(timestamp, rpm.toFloat(), faultFrequencyFactor)
        val speedReading = speedChannel.read(timestamp, physicalSpeed, faultFrequencyFactor)
        // Coolant rises with rpm from 68 °C; for example, 3800 rpm gives 68 + 20 = 88 °C, capped
        // at 100.
        val coolantReading = coolantChannel.read(timestamp, (68f + rpm / 190f).coerceIn(68f, 100f), faultFrequencyFactor)
        val voltageTime = timestamp / 7_000.0
        // Voltage oscillates within 13.68 to 13.92 V on a wall-clock sine with a period of about
        // 44 seconds.
        val voltage = 13.8f + sin(voltageTime).toFloat() * 0.12f
        val voltageReading = voltageChannel.read(timestamp, voltage, faultFrequencyFactor)
        // The top-level timestamp is the read time, while each channel timestamp reflects the age
        // of the point actually delivered.
        return RideDataSample(
            rpm = rpmReading.value.toInt(),
            speedKmh = speedReading.value,
            timestampMillis = timestamp,
            rpmSource = "SIMULATOR_OBD_RPM",
            speedSource = "SIMULATOR_GPS_SPEED",
            rpmTimestampMillis = rpmReading.timestampMillis,
            speedTimestampMillis = speedReading.timestampMillis,
            gpsAccuracyMeters = 2.4f + Random.nextFloat() * 2.2f,
            coolantTemperatureC = coolantReading.value.toInt(),
            coolantTimestampMillis = coolantReading.timestampMillis,
            controlModuleVoltageV = voltageReading.value,
            voltageTimestampMillis = voltageReading.timestampMillis,
        )
    }
}
