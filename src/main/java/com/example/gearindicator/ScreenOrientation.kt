/*
 * Maps the stored orientation preference onto the activity's requested orientation: values 1 to 4
 * pick fixed portrait or landscape variants, and anything else allows full sensor rotation.
 */
package com.example.gearindicator

import android.app.Activity
import android.content.pm.ActivityInfo

object ScreenOrientation {
    fun apply(activity: Activity) {
        activity.requestedOrientation = when (Prefs.orientationMode(activity)) {
            Prefs.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Prefs.ORIENTATION_REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            Prefs.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Prefs.ORIENTATION_REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }
}
