/*
 * Stands in for the phone: runs the app under Robolectric, which is its host here. It creates the
 * app from the manifest, opens the start screen, adds one home-screen widget and runs the app's
 * clock in 200 ms steps, printing once a second of app time what the screen's text views and the
 * widget show; at the end it opens diagnostics and prints the report. Left out of the plain test
 * run; started by `mvn -q -B test -Dtest=StartApp`, with -Dseconds=N (simulator, default 90) or
 * -Dride=FILE, a CSV of `seconds,rpm,speedKmh,coolantC,voltageV` lines fed to the OBD adapter and
 * GPS stand-ins.
 */
package com.example.standins

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.example.gearindicator.DiagnosticsActivity
import com.example.gearindicator.MainActivity
import com.example.gearindicator.ObdDataWidgetProvider
import com.example.gearindicator.R
import com.example.gearindicator.RideDataSources
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun Activity.texts(): List<String> =
        views(window.decorView).filter { it is TextView && it !is Button }.map { (it as TextView).text.toString() }

    private fun Activity.click(label: Int) {
        val button = views(window.decorView).filterIsInstance<Button>().first { it.text == getString(label) }
        println("> ${button.text}")
        button.performClick()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val ride = System.getProperty("ride")?.let { path ->
            File(path).readLines().map { it.split(',').map(String::trim) }.filter { it.size == 5 && it[0].toDoubleOrNull() != null }
        }
        val seconds = ride?.let { it.last()[0].toDouble().toInt() + 1 } ?: System.getProperty("seconds")?.toInt() ?: 90

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(ObdDataWidgetProvider::class.java, R.layout.widget_obd_data)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val elm = Elm327StandIn()
        val gps = GpsStandIn(app)
        if (ride == null) {
            activity.click(R.string.sim_auto_start)
            activity.click(R.string.calibration_start)
        } else {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
            gps.setEnabled(true)
            elm.register(app, "OBDII", "00:1D:A5:68:98:8B")
            activity.click(R.string.settings_choose_obd)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            activity.click(R.string.main_obd_bluetooth)
        }

        for (step in 0 until seconds * 5) {
            if (ride != null) {
                val row = ride.last { it[0].toDouble() * 1000 <= step * 200.0 }
                elm.rpm = row[1].toInt()
                elm.coolantC = row[3].toInt()
                elm.voltageV = row[4].toFloat()
                if (step % 5 == 0) gps.fix(row[2].toFloat() / 3.6f, 3f)
                // The OBD worker runs in real time, beside the app's clock.
                Thread.sleep(40)
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            if (step % 5 == 4) {
                val widget = widgets.getViewFor(widgetId)
                val widgetValues = listOf(R.id.widget_rpm_value_wide, R.id.widget_temp_value_wide, R.id.widget_voltage_value_wide)
                    .joinToString(" | ") { widget.findViewById<TextView>(it)!!.text }
                println("${(step + 1) / 5} s  " + activity.texts().joinToString(" | ").replace('\n', ' ') + "  || widget: $widgetValues")
            }
        }

        activity.click(R.string.main_diagnostics)
        val diagnostics = Robolectric.buildActivity(DiagnosticsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        println(diagnostics.texts().maxBy { it.length })
        RideDataSources.stopAll()
    }
}
