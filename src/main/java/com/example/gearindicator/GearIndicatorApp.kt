/*
 * Starts the debug log at process start and installs a crash handler that records the crash, then
 * hands it to any previous handler or, when none exists, kills the process.
 */
package com.example.gearindicator

import android.app.Application
import android.os.Process

class GearIndicatorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        DebugLog.initialize(this)
        DebugLog.event("Aplikace spuštěna · OBD protokolová oprava 0.3.3")

        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            DebugLog.recordCrash(thread, throwable)
            previousHandler?.uncaughtException(thread, throwable)
                ?: Process.killProcess(Process.myPid())
        }
    }
}
