/*
 * Drives MainActivity through Robolectric. The cases are an automatic simulated ride that teaches
 * every gear, the refresh loop feeding the widget, the source and adapter buttons, and learning
 * progress across recreation. texts() keeps TextViews that are not buttons in layout order, so
 * index 0 is the gear line and index 3 the learning status.
 */
package com.example.gearindicator

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.example.standins.Elm327StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshApp()
    }

    /**
     * Depth-first, with each parent listed before its children, so the result follows the layout
     * order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun Activity.click(label: Int) =
        views(window.decorView).filterIsInstance<Button>().first { it.text == getString(label) }.performClick()

    private fun Activity.texts(): List<String> =
        views(window.decorView).filter { it is TextView && it !is Button }.map { (it as TextView).text.toString() }

    @Test
    fun simulatedRideTeachesEveryGearAndShowsTheRidesGear() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.string.sim_auto_start)
        activity.click(R.string.calibration_start)
        // Six gears of twelve seconds each, then into the middle of a gear of the next round.
        advance(2 * 72_000L + 6_000L)

        assertTrue((1..6).all { Prefs.learnedRatio(app, it) != null })
        val gear = AutoRideSimulation.inputs(app)!!.gear
        // startsWith, because an uncertain gear adds a question mark after the number.
        assertTrue(activity.texts()[0].startsWith(app.getString(R.string.main_calculated_gear, "$gear")))
    }

    @Test
    fun loopFeedsTheWidgetAndUpdateShowsDashes() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(ObdDataWidgetProvider::class.java, R.layout.widget_obd_data)
        Prefs.setSimulatorRpm(app, 3_000)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fun rpmShown() = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_rpm_value_wide)!!.text.toString()

        val expected = app.getString(R.string.obd_panel_rpm_value, "3 000", app.getString(R.string.unit_rpm))
        // Lets up to 30 s pass until the refresh loop has pushed a 3,000 rpm sample to the widget.
        repeat(30) { if (rpmShown() != expected) advance(1_000) }
        assertEquals(expected, rpmShown())

        // A plain widget update without a sample resets the value to a dash.
        ObdDataWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        assertEquals("—", rpmShown())
    }

    @Test
    fun sourceButtonsAndAdapterDialog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.string.main_obd_bluetooth)
        assertEquals(DataSourceMode.LIVE, Prefs.sourceMode(app))
        activity.click(R.string.main_simulator)
        assertEquals(DataSourceMode.SIMULATOR, Prefs.sourceMode(app))

        activity.click(R.string.settings_choose_obd)
        // With no paired devices, a toast is shown and no dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.settings_no_paired_devices), ShadowToast.getTextOfLatestToast())

        Elm327StandIn().register(app, "OBDII", "00:1D:A5:68:98:8B")
        activity.click(R.string.settings_choose_obd)
        // Choosing the first entry stores that device's address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("00:1D:A5:68:98:8B", Prefs.obdDeviceAddress(app))
    }

    @Test
    fun learningStateSurvivesRecreate() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().click(R.string.sim_auto_start)
        controller.get().click(R.string.calibration_start)
        // At 13 s the ride is in gear 2, since 13,000 / 12,000 rounds down to 1 and 1 + 1 = 2, and
        // gear 1 has already been measured.
        advance(13_000)
        val measuringSecond = app.getString(R.string.learning_measuring_gear, 2)
        assertEquals(measuringSecond, controller.get().texts()[3])

        // The status survives because onSaveInstanceState stores the session and the new instance
        // restores it in onCreate.
        controller.recreate()
        assertEquals(measuringSecond, controller.get().texts()[3])
    }
}
