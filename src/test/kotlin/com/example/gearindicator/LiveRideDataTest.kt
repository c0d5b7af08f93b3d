/*
 * Runs the live source end to end. The elm object answers as a paired OBD adapter and the gps
 * object feeds the location service. The cases are merged samples, the statuses for a missing
 * adapter, denied permissions and failing commands, and shutdown on leaving live mode. The OBD
 * reader is a real thread, so samples are polled with real sleeps.
 */
package com.example.gearindicator

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import com.example.standins.Elm327StandIn
import com.example.standins.GpsStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class LiveRideDataTest {
    private lateinit var app: Application
    private val elm = Elm327StandIn()
    private lateinit var gps: GpsStandIn

    @Before
    fun setUp() {
        app = freshApp()
        gps = GpsStandIn(app)
        gps.setEnabled(true)
        // Both permissions are granted here. Individual tests deny them to reach the error paths.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        Prefs.setSourceMode(app, DataSourceMode.LIVE)
    }

    private fun selectAdapter() {
        elm.register(app, "OBDII", "00:1D:A5:68:98:8B")
        Prefs.setObdDevice(app, "00:1D:A5:68:98:8B")
    }

    // Reads samples until one matches, letting the OBD worker run in real time between reads.
    private fun readUntil(condition: (RideDataSample) -> Boolean): RideDataSample {
        // Up to 250 polls 20 ms apart, about 5 s of real time. Idling the main looper delivers
        // location updates, which AndroidGpsSource requests on the main looper.
        repeat(250) {
            ShadowLooper.idleMainLooper()
            val sample = RideDataSources.active(app).readSample()
            if (condition(sample)) return sample
            Thread.sleep(20)
        }
        // This last read exists only to put the latest sample into the failure message.
        return RideDataSources.active(app).readSample().also { throw AssertionError("no such sample: $it") }
    }

    @Test
    fun liveSampleMergesObdAdapterAndGps() {
        selectAdapter()
        elm.rpm = 3000
        elm.coolantC = 85
        elm.voltageV = 13.9f
        // The first read starts the OBD worker and registers the location listener. The fix must
        // come after it, or no listener would receive it.
        RideDataSources.active(app).readSample()
        // 12.5 m/s times 3.6 gives the 45 km/h checked below, and 3 is the accuracy in metres.
        gps.fix(12.5f, 3f)

        val sample = readUntil { it.rpm == 3000 && it.controlModuleVoltageV != null && it.coolantTemperatureC != null }
        val now = ShadowSystem.currentTimeMillis()
        assertEquals(45f, sample.speedKmh, 0.01f)
        assertEquals(85, sample.coolantTemperatureC)
        assertEquals(13.9f, sample.controlModuleVoltageV!!, 0.001f)
        assertEquals(3f, sample.gpsAccuracyMeters!!, 0f)
        assertEquals(app.getString(R.string.obd_connected), sample.rpmSource)
        assertEquals(app.getString(R.string.gps_active), sample.speedSource)
        // Every value must be dated within the last second, so none of them counts as stale.
        listOf(sample.rpmTimestampMillis, sample.speedTimestampMillis, sample.coolantTimestampMillis, sample.voltageTimestampMillis)
            .forEach { assertTrue(now - it in 0..1_000) }
    }

    @Test
    fun obdAndGpsErrorPaths() {
        var sample = RideDataSources.active(app).readSample()
        assertEquals(app.getString(R.string.obd_adapter_not_selected), sample.rpmSource)
        // Without an adapter, rpm is dated a minute back, and speed stays 0 because no fix has
        // arrived.
        assertEquals(sample.timestampMillis - 60_000L, sample.rpmTimestampMillis)
        assertEquals(app.getString(R.string.gps_waiting_fix), sample.speedSource)
        assertEquals(0f, sample.speedKmh)

        selectAdapter()
        // With both permissions denied, each source reports its own permission status.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        sample = RideDataSources.active(app).readSample()
        assertEquals(app.getString(R.string.obd_allow_bluetooth), sample.rpmSource)
        assertEquals(app.getString(R.string.gps_allow_location), sample.speedSource)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // A failing protocol command stops initialization, and the error is also written to the
        // debug log.
        elm.failures["ATSP0"] = "ERROR"
        val rejected = app.getString(R.string.obd_error, app.getString(R.string.obd_elm_rejected, "ATSP0"))
        readUntil { it.rpmSource == rejected }
        assertTrue(DebugLog.report(app).contains("OBD elm_initialize"))

        // After stopAll and 5 s more on the clock, a new connection gets past initialization and
        // fails at the rpm query instead.
        RideDataSources.stopAll()
        advance(5_000)
        elm.failures.clear()
        elm.failures["010C"] = "UNABLE TO CONNECT"
        val noEcu = app.getString(R.string.obd_error, app.getString(R.string.obd_ecu_no_response))
        readUntil { it.rpmSource == noEcu }
    }

    @Test
    fun leavingLiveModeStopsObdWorkerAndGps() {
        selectAdapter()
        elm.rpm = 2000
        readUntil { it.rpm == 2000 }
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Live mode keeps exactly one listener on the GPS provider.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        Prefs.setSourceMode(app, DataSourceMode.SIMULATOR)
        assertEquals("SIMULATOR_OBD_RPM", RideDataSources.active(app).readSample().rpmSource)
        // Switching to the simulator removes the listener on the next read.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        // Gives the reader thread time to exit before the check.
        Thread.sleep(300)
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "obd-rpm-reader" && it.isAlive })

        RideDataSources.stopAll()
        // Reads the private static field "live" by reflection. stopAll must leave it null.
        assertNull(RideDataSources::class.java.getDeclaredField("live").apply { isAccessible = true }.get(null))
    }
}
