/*
 * Keeps the app's debug log: time-stamped entries in memory, mirrored to one file in the app's
 * files dir so that they survive a restart. Every change rewrites the file at once, so a crash
 * recorded just before the process dies is kept. Past the size cap the oldest entries are dropped
 * and the report marks the truncation. All state is guarded by one lock, since the OBD worker
 * and the UI thread both log.
 */
package com.example.gearindicator

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugLog {
    private const val FILE_NAME = "debug_log.txt"
    private const val MAX_CHARS = 256 * 1024
    // Entries are split by the ASCII record separator, since stack traces hold line breaks.
    private const val SEPARATOR = '\u001E'
    private const val TRUNCATED_MARK = "\u001F"

    private val lock = Any()
    private val entries = ArrayDeque<String>()
    private var totalChars = 0
    private var truncated = false
    private var appContext: Context? = null

    fun initialize(context: Context) {
        synchronized(lock) {
            appContext = context.applicationContext
            entries.clear()
            totalChars = 0
            truncated = false
            val stored = runCatching { file()?.takeIf { it.exists() }?.readText() }.getOrNull().orEmpty()
            stored.split(SEPARATOR).filter { it.isNotEmpty() }.forEach {
                if (it == TRUNCATED_MARK) truncated = true else add(it)
            }
        }
    }

    fun event(message: String) {
        synchronized(lock) {
            add("${timestamp()}  $message")
            save()
        }
    }

    fun recordCrash(thread: Thread, throwable: Throwable) {
        val title = appContext?.getString(R.string.debug_app_crash_thread, thread.name) ?: "Crash in ${thread.name}"
        event("$title\n${throwable.stackTraceToString()}")
    }

    fun recordException(area: String, error: Throwable) {
        val title = appContext?.getString(R.string.debug_error_in_area, area) ?: "Error in $area"
        event("$title\n${error.stackTraceToString()}")
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
            totalChars = 0
            truncated = false
            save()
        }
    }

    fun report(context: Context): String {
        val header = context.getString(
            R.string.debug_report_header,
            timestamp(),
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER,
            Build.MODEL
        )
        synchronized(lock) {
            return buildString {
                append(header).append('\n')
                if (truncated) append(context.getString(R.string.debug_old_log_truncated)).append('\n')
                if (entries.isEmpty()) append(context.getString(R.string.debug_no_events))
                else entries.joinTo(this, "\n")
            }
        }
    }

    // Adds an entry and, past the cap, drops the oldest ones down to three quarters of it.
    private fun add(entry: String) {
        entries.addLast(entry)
        totalChars += entry.length + 1
        if (totalChars <= MAX_CHARS) return
        while (entries.size > 1 && totalChars > MAX_CHARS * 3 / 4) {
            totalChars -= entries.removeFirst().length + 1
        }
        truncated = true
    }

    private fun save() {
        val target = file() ?: return
        val text = buildString {
            if (truncated) append(TRUNCATED_MARK).append(SEPARATOR)
            entries.forEach { append(it).append(SEPARATOR) }
        }
        runCatching { target.writeText(text) }
    }

    private fun file(): File? = appContext?.let { File(it.filesDir, FILE_NAME) }

    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(System.currentTimeMillis()))
}
