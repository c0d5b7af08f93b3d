/*
 * Drives a home-screen widget that shows RPM, coolant temperature and module voltage. A system
 * update renders every widget with no sample, so all three fields show a dash. publish pushes live
 * values, but at most once per second. Each value is shown only if its own timestamp is recent
 * enough, and the same text goes into both a wide layout and a tall layout, only one of which is
 * visible.
 */
package com.example.gearindicator

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

class ObdDataWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        val views = views(context, null)
        widgetIds.forEach { manager.updateAppWidget(it, views) }
    }

    companion object {
        private const val MIN_UPDATE_INTERVAL_MILLIS = 1_000L

        /**
         * Elapsed-realtime time of the last accepted publish, shared by all callers.
         */
        @Volatile
        private var lastUpdateAt = 0L

        fun publish(context: Context, sample: RideDataSample) {
            val now = SystemClock.elapsedRealtime()
            // The check and the update of lastUpdateAt happen under one lock, so two concurrent
            // callers inside the same second cannot both pass; the return exits publish.
            synchronized(this) {
                if (now - lastUpdateAt < MIN_UPDATE_INTERVAL_MILLIS) return
                lastUpdateAt = now
            }
            val manager = AppWidgetManager.getInstance(context)
            val widgetIds = manager.getAppWidgetIds(ComponentName(context, ObdDataWidgetProvider::class.java))
            // A partial update changes only the views set here.
            if (widgetIds.isNotEmpty()) manager.partiallyUpdateAppWidget(widgetIds, views(context, sample))
        }

        private fun views(context: Context, sample: RideDataSample?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_obd_data)
            val now = System.currentTimeMillis()
            val maxAge = Prefs.maxSignalAgeMillis(context)
            val fresh = sample?.rpm?.takeIf { isFresh(now, sample.rpmTimestampMillis, maxAge) && it > 0 }
            // Groups digits and swaps the separator for a space, for example 12345 becomes 12 345
            // where the locale groups with commas; a zero or stale RPM shows a dash.
            val rpm = fresh?.let { context.getString(R.string.obd_panel_rpm_value, String.format("%,d", it).replace(',', ' '), context.getString(R.string.unit_rpm)) } ?: "—"
            // Temperature and voltage accept readings up to three times the maximum signal age,
            // since they are allowed to be less recent than RPM.
            val temp = sample?.coolantTemperatureC?.takeIf { isFresh(now, sample.coolantTimestampMillis, maxAge * 3) }?.let { "$it °C" } ?: "—"
            val voltage = sample?.controlModuleVoltageV?.takeIf { isFresh(now, sample.voltageTimestampMillis, maxAge * 3) }?.let { String.format("%.1f V", it) } ?: "—"
            val color = Prefs.obdPanelColor(context)
            listOf(R.id.widget_rpm_value_wide, R.id.widget_temp_value_wide, R.id.widget_voltage_value_wide, R.id.widget_rpm_value_tall, R.id.widget_temp_value_tall, R.id.widget_voltage_value_tall)
                .forEach { views.setTextColor(it, color) }
            listOf(R.id.widget_rpm_value_wide, R.id.widget_temp_value_wide, R.id.widget_voltage_value_wide, R.id.widget_rpm_value_tall, R.id.widget_temp_value_tall, R.id.widget_voltage_value_tall)
                .forEach { views.setTextViewTextSize(it, TypedValue.COMPLEX_UNIT_SP, Prefs.obdPanelTextSize(context).toFloat()) }
            views.setTextViewText(R.id.widget_rpm_value_wide, rpm)
            views.setTextViewText(R.id.widget_temp_value_wide, temp)
            views.setTextViewText(R.id.widget_voltage_value_wide, voltage)
            views.setTextViewText(R.id.widget_rpm_value_tall, rpm)
            views.setTextViewText(R.id.widget_temp_value_tall, temp)
            views.setTextViewText(R.id.widget_voltage_value_tall, voltage)
            views.setViewVisibility(R.id.widget_wide_layout, if (Prefs.obdPanelPortraitLayout(context)) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.widget_tall_layout, if (Prefs.obdPanelPortraitLayout(context)) View.VISIBLE else View.GONE)
            return views
        }

        /**
         * A zero timestamp means no reading yet, and a future timestamp gives a negative age and
         * fails; for example, with maxAge 2000, now 10000 and timestamp 7500, RPM is stale but
         * temperature and voltage, with a limit of 6000, are fresh.
         */
        private fun isFresh(now: Long, timestamp: Long, maxAge: Long): Boolean =
            timestamp > 0L && now - timestamp in 0..maxAge
    }
}
