/*
 * Builds a diagnostics screen in code: a title, a description, a row of three equal-width buttons
 * and a scrollable monospace text view showing the report from DebugLog. Copy and share each fetch
 * a new report from DebugLog at the moment of the click instead of reusing the text already shown.
 * Clear wipes the log, records an event about it and redraws the view. The screen orientation rule
 * is applied on create and again on every resume.
 */
package com.example.gearindicator

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class DiagnosticsActivity : Activity() {
    /**
     * Assigned in buildScreen, so buildScreen must run before refreshReport or any access throws.
     */
    private lateinit var reportText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenOrientation.apply(this)
        DebugLog.event("Otevřena diagnostika")
        // Order matters: buildScreen creates reportText, which refreshReport then writes to.
        buildScreen()
        refreshReport()
    }

    override fun onResume() {
        super.onResume()
        // Repeated on each resume so the rule is applied again whenever the screen returns to the
        // foreground, not only when it is first created.
        ScreenOrientation.apply(this)
    }

    private fun buildScreen() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            setBackgroundColor(0xFF101513.toInt())
        }

        root.addView(
            TextView(this).apply {
                text = getString(R.string.diagnostics_title)
                textSize = 21f
                setTextColor(Color.WHITE)
                setTypeface(Typeface.DEFAULT_BOLD)
            }
        )

        root.addView(
            TextView(this).apply {
                text = getString(R.string.diagnostics_description)
                textSize = 13f
                setTextColor(0xFFA8B5AF.toInt())
                setPadding(0, dp(8), 0, dp(10))
            }
        )

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Each button gets zero width and weight 1, so the three split the row equally, and the 6
        // dp margins leave a 12 dp gap between neighbours.
        buttons.addView(
            actionButton(getString(R.string.diagnostics_copy)) { copyReport() },
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginEnd = dp(6) }
        )
        buttons.addView(
            actionButton(getString(R.string.diagnostics_share)) { shareReport() },
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(6) }
        )
        buttons.addView(
            actionButton(getString(R.string.diagnostics_clear)) {
                DebugLog.clear()
                // Recorded after the clear, so this event is not wiped with the rest.
                DebugLog.event("Protokol vymazán")
                refreshReport()
            },
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(6) }
        )
        root.addView(buttons)

        reportText = TextView(this).apply {
            textSize = 11f
            setTypeface(Typeface.MONOSPACE)
            setTextColor(Color.WHITE)
            setTextIsSelectable(true)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setBackgroundColor(0xFF1B2420.toInt())
        }
        // Height 0 with weight 1 makes the scroll view take whatever vertical space the header and
        // buttons leave.
        root.addView(
            ScrollView(this).apply {
                addView(reportText)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).apply { topMargin = dp(10) }
        )

        setContentView(root)
    }

    private fun actionButton(label: String, action: () -> Unit): Button =
        Button(this).apply {
            text = label
            isAllCaps = false
            setTextColor(0xFF101513.toInt())
            setBackgroundColor(0xFF79E6C1.toInt())
            setOnClickListener { action() }
        }

    private fun refreshReport() {
        reportText.text = DebugLog.report(this)
    }

    private fun copyReport() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText(getString(R.string.diagnostics_log_clip_label), DebugLog.report(this))
        )
        Toast.makeText(this, R.string.diagnostics_copied, Toast.LENGTH_SHORT).show()
    }

    private fun shareReport() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnostics_share_subject))
            // this@DiagnosticsActivity is needed because inside apply the receiver is the Intent.
            putExtra(Intent.EXTRA_TEXT, DebugLog.report(this@DiagnosticsActivity))
        }
        startActivity(Intent.createChooser(intent, getString(R.string.diagnostics_share_chooser)))
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(6) is 16.5, stored as 16.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
