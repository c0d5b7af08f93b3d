/*
 * Checks the debug log through the app and the diagnostics screen. The cases cover the startup
 * entry, crash capture that still calls the earlier uncaught-exception handler and survives a
 * reload from file, the copy, share and clear buttons, and the empty and size-capped log. Each
 * test starts from freshApp().
 */
package com.example.gearindicator

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DebugLogTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = freshApp()
    }

    @Test
    fun appStartIsLogged() {
        assertTrue(context is GearIndicatorApp)
        // The app logs a startup entry when it is created, so the report holds it before the test
        // logs anything.
        assertTrue(DebugLog.report(context).contains("Aplikace spuštěna · OBD protokolová oprava 0.3.3"))
    }

    @Test
    fun crashIsRecordedAndSurvivesRestartAndPreviousHandlerRuns() {
        // The handler that the app installed wraps the one that was there before it.
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()!!
        var previousCalled = false
        // A marker handler is installed first, so that running onCreate() again wraps the marker,
        // and the test can see that the wrapped handler still runs.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> previousCalled = true }
        (context as GearIndicatorApp).onCreate()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        try {
            handler.uncaughtException(Thread({}, "worker-7"), IllegalStateException("boom at gear 3"))
        } finally {
            // Restored in finally, so the app's own handler is back even if the crash call throws.
            Thread.setDefaultUncaughtExceptionHandler(appHandler)
        }
        assertTrue(previousCalled)
        // Reinitializing clears memory and reloads from the file, so finding the crash afterwards
        // proves it was written to disk.
        DebugLog.initialize(context)
        val report = DebugLog.report(context)
        assertTrue(report.contains("worker-7"))
        assertTrue(report.contains("boom at gear 3"))
    }

    @Test
    fun diagnosticsScreenShowsCopiesSharesAndClears() {
        val activity = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        val texts = mutableListOf<TextView>()
        fun collect(view: android.view.View) {
            if (view is TextView) texts += view
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(activity.window.decorView)
        // The report view is picked out by its monospace typeface, since the screen's other texts
        // do not use it.
        val report = texts.first { it.typeface == android.graphics.Typeface.MONOSPACE }
        assertTrue(report.text.contains("Otevřena diagnostika"))
        fun click(label: Int) = texts.first { it is Button && it.text == context.getString(label) }.performClick()

        click(R.string.diagnostics_copy)
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("Otevřena diagnostika"))
        assertEquals(context.getString(R.string.diagnostics_copied), ShadowToast.getTextOfLatestToast())

        click(R.string.diagnostics_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Otevřena diagnostika"))

        click(R.string.diagnostics_clear)
        // The first line is the header with a fresh timestamp, so only the entries after it are
        // checked. Clearing leaves just its own entry.
        val entries = report.text.toString().substringAfter(header())
        assertTrue(entries.contains("Protokol vymazán"))
        assertFalse(entries.contains("Otevřena diagnostika"))
        assertFalse(entries.contains("Aplikace spuštěna"))
    }

    @Test
    fun emptyLogAndCapRules() {
        // After a clear, the report ends with the no-events text and has no truncation line.
        DebugLog.clear()
        assertTrue(DebugLog.report(context).endsWith(context.getString(R.string.debug_no_events)))
        assertFalse(DebugLog.report(context).contains(context.getString(R.string.debug_old_log_truncated)))

        DebugLog.event("first entry")
        val filler = "x".repeat(1_000)
        // Each entry is over 1,000 characters, so 400 of them pass the 262,144-character cap. Each
        // time the cap is passed, the oldest entries are dropped down to 196,608, which removes
        // the first entry and marks the log truncated.
        repeat(400) { DebugLog.event("filler $it $filler") }
        val report = DebugLog.report(context)
        assertFalse(report.contains("first entry"))
        assertTrue(report.contains("filler 399"))
        assertTrue(report.contains(context.getString(R.string.debug_old_log_truncated)))
        // The kept entries never exceed the cap, so the report stays under 300,000 characters,
        // header included.
        assertTrue(report.length < 300_000)
    }

    private fun header(): String = DebugLog.report(context).lines().first()
}
