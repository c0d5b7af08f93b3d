/*
 * The start screen, built in code like the diagnostics screen. While resumed it reads a ride
 * sample about every 200 ms from the active source, runs it through the gear display filter and
 * the learning session, feeds the home-screen widget and shows the gear, rpm, speed, the sources'
 * statuses and the learning status. Its buttons switch the data source, choose the paired OBD
 * adapter, start and reset gear learning, start and stop the automatic simulated ride and open
 * diagnostics.
 */
package com.example.gearindicator

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Each instance gets a new display filter, so confirmation starts over after recreation. The
 * learning session is rebuilt in onCreate from the saved bundle, so its progress carries over.
 */
class MainActivity : Activity() {
    /**
     * Bound to the main looper, so refresh() runs on the UI thread and may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val filter = GearDisplayFilter()
    private lateinit var learning: GearLearningSession
    private lateinit var gearText: TextView
    private lateinit var valuesText: TextView
    private lateinit var sourcesText: TextView
    private lateinit var learningText: TextView
    private lateinit var autoRideButton: Button

    /**
     * Re-posts itself only after refresh() returns, so the real period is 200 ms plus the time
     * refresh() takes. onPause removes it, so at most one copy is pending between a resume and a
     * pause.
     */
    private val loop = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called again in onResume, so a mode stored while this screen was hidden is applied when
        // it returns.
        ScreenOrientation.apply(this)
        learning = GearLearningSession(this)
        // Must run before buildScreen(), which takes the first learning status text from
        // learning.status().
        learning.restoreState(savedInstanceState)
        buildScreen()
    }

    override fun onResume() {
        super.onResume()
        ScreenOrientation.apply(this)
        // Posted rather than called, so the first sample is read on the next turn of the main
        // loop, after resume completes.
        handler.post(loop)
    }

    override fun onPause() {
        // Removed before super.onPause(), so no source reads or widget pushes happen while the
        // screen is paused.
        handler.removeCallbacks(loop)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        learning.saveState(outState)
    }

    override fun onDestroy() {
        handler.removeCallbacks(loop)
        // Sources stop only when the activity is really finishing. A rotation or other recreation
        // leaves live connections running for the new instance.
        if (isFinishing) RideDataSources.stopAll()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only fine location is checked, so a denied BLUETOOTH_CONNECT shows no toast. indexOf
        // gives -1 when location was not part of the result, for example after a cancelled request
        // with empty arrays. getOrNull guards a grantResults array shorter than permissions.
        val location = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (location >= 0 && grantResults.getOrNull(location) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.main_location_permission_toast, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Views are added in a fixed order: gear, values, sources, learning, then the buttons.
     * MainActivityTest reads the texts by index, so reordering them breaks those tests.
     */
    private fun buildScreen() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        gearText = label(30f, Color.WHITE).apply { setTypeface(Typeface.DEFAULT_BOLD) }
        valuesText = label(16f, Color.WHITE).apply { text = getString(R.string.main_waiting_data) }
        sourcesText = label(13f, 0xFFA8B5AF.toInt())
        learningText = label(14f, 0xFFA8B5AF.toInt()).apply { text = learning.status() }
        listOf(gearText, valuesText, sourcesText, learningText).forEach { root.addView(it) }

        // Only stores the mode. The next refresh() picks up the new source through
        // RideDataSources.active.
        root.addView(actionButton(getString(R.string.main_simulator)) {
            Prefs.setSourceMode(this, DataSourceMode.SIMULATOR)
        })
        root.addView(actionButton(getString(R.string.main_obd_bluetooth)) {
            Prefs.setSourceMode(this, DataSourceMode.LIVE)
            // Asks again on every press. The answer arrives in onRequestPermissionsResult, which
            // ignores the request code.
            requestPermissions(livePermissions(), REQUEST_LIVE_PERMISSIONS)
        })
        root.addView(actionButton(getString(R.string.settings_choose_obd)) { chooseObdDevice() })
        root.addView(actionButton(getString(R.string.calibration_start)) {
            learning.start()
            learningText.text = learning.status()
        })
        root.addView(actionButton(getString(R.string.calibration_clear)) {
            learning.reset()
            learningText.text = learning.status()
        })
        // The click lambda reads autoRideButton, which is assigned by the time any click can
        // happen.
        autoRideButton = actionButton(autoRideLabel()) {
            // AutoRideSimulation is a process-wide object, so a running ride survives recreation
            // of this activity, and the label is read back from its state.
            if (AutoRideSimulation.running) AutoRideSimulation.stop() else AutoRideSimulation.start()
            autoRideButton.text = autoRideLabel()
        }
        root.addView(autoRideButton)
        root.addView(actionButton(getString(R.string.main_diagnostics)) {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF101513.toInt())
            addView(root)
        })
    }

    /**
     * One sample per tick goes to the filter, the learning session and the widget, so all three
     * see the same values.
     */
    private fun refresh() {
        val sample = RideDataSources.active(this).readSample()
        val state = filter.update(sample, this)
        // observe() both consumes the sample and returns the status text to show.
        learningText.text = learning.observe(sample)
        ObdDataWidgetProvider.publish(this, sample)

        // Gear 0 means no gear and shows a dash. An uncertain gear gets a question mark, so an
        // uncertain gear 2 shows "2?".
        val gear = if (state.gear == 0) "—" else state.gear.toString() + if (state.uncertain) "?" else ""
        gearText.text = getString(R.string.main_calculated_gear, gear)
        // The accuracy line appears only when the sample carries a GPS accuracy. A null accuracy
        // adds nothing.
        val accuracy = sample.gpsAccuracyMeters?.let { "\n" + getString(R.string.main_gps_accuracy_meters, it) }.orEmpty()
        valuesText.text = getString(R.string.main_rpm, sample.rpm, getString(R.string.main_rpm_unit)) + "\n" +
            getString(R.string.main_speed, sample.speedKmh) + accuracy
        sourcesText.text = "${sample.rpmSource}\n${sample.speedSource}"
    }

    @SuppressLint("MissingPermission")
    private fun chooseObdDevice() {
        // The adapter is null on a device without Bluetooth, which leads to the toast below.
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null) {
            Toast.makeText(this, R.string.settings_bluetooth_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // Any exception, such as a missing BLUETOOTH_CONNECT grant on newer Android, is turned
        // into an empty list, so the user sees the no-paired-devices toast instead of a crash.
        val devices = runCatching { adapter.bondedDevices.toList() }.getOrDefault(emptyList())
        if (devices.isEmpty()) {
            Toast.makeText(this, R.string.settings_no_paired_devices, Toast.LENGTH_SHORT).show()
            return
        }
        // Labels keep the order of devices, so the index the dialog passes back selects the
        // matching address.
        val labels = devices.map { "${it.name ?: getString(R.string.settings_unknown_device)}\n${it.address}" }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_paired_device_title)
            .setItems(labels.toTypedArray()) { _, which -> Prefs.setObdDevice(this, devices[which].address) }
            .show()
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). Below that, only
     * location is requested.
     */
    private fun livePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun autoRideLabel(): String =
        getString(if (AutoRideSimulation.running) R.string.sim_auto_stop else R.string.sim_auto_start)

    private fun label(size: Float, color: Int): TextView =
        TextView(this).apply {
            textSize = size
            setTextColor(color)
            setPadding(0, dp(4), 0, dp(4))
        }

    private fun actionButton(label: String, action: () -> Unit): Button =
        Button(this).apply {
            text = label
            isAllCaps = false
            setTextColor(0xFF101513.toInt())
            setBackgroundColor(0xFF79E6C1.toInt())
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply { topMargin = dp(8) }
        }

    /**
     * Truncates toward zero: at density 2.75, dp(44) gives 121 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Delay between the end of one refresh() and the start of the next.
        const val REFRESH_INTERVAL_MS = 200L
        const val REQUEST_LIVE_PERMISSIONS = 1
    }
}
