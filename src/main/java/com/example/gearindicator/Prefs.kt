/*
 * Stores every user setting of the gear indicator in one private SharedPreferences file, and each
 * getter supplies its own default when the key is absent. Many values are clamped on both read and
 * write, so a stored value that is out of range still comes back inside the allowed range. The two
 * bulk save methods write the drivetrain fields through one editor. They then pull the simulator
 * gear back under the new gear count, because the count may have shrunk. Learned per-gear ratios
 * are kept apart from the configured ones, and null means that nothing has been learned for that
 * gear.
 */
package com.example.gearindicator

import android.content.Context

object Prefs {
    private const val FILE = "gear_indicator"
    const val ORIENTATION_AUTO = 0
    const val ORIENTATION_PORTRAIT = 1
    const val ORIENTATION_REVERSE_PORTRAIT = 2
    const val ORIENTATION_LANDSCAPE = 3
    const val ORIENTATION_REVERSE_LANDSCAPE = 4

    /**
     * Indexed by gear number, so index 0 is a filler that is never read, because gearRatio clamps
     * to 1..6 first.
     */
    private val defaultGearRatios = floatArrayOf(0f, 2.615f, 1.812f, 1.350f, 1.091f, 0.957f, 0.880f)

    /**
     * Every accessor reopens the file by name, and the platform hands back the same in-memory
     * instance, so a write made with apply() is visible to the next read at once.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Any stored string other than LIVE maps to SIMULATOR, and that includes a missing or unknown
     * value.
     */
    fun sourceMode(context: Context): DataSourceMode {
        return when (prefs(context).getString("data_source_mode", DataSourceMode.SIMULATOR.name)) {
            DataSourceMode.LIVE.name -> DataSourceMode.LIVE
            else -> DataSourceMode.SIMULATOR
        }
    }

    fun setSourceMode(context: Context, mode: DataSourceMode) {
        prefs(context).edit().putString("data_source_mode", mode.name).apply()
    }

    fun obdDeviceAddress(context: Context): String? = prefs(context).getString("obd_device_address", null)

    fun setObdDevice(context: Context, address: String) {
        prefs(context).edit().putString("obd_device_address", address).apply()
    }

    /**
     * Clamped on read as well, so a corrupt stored 9 reads as ORIENTATION_REVERSE_LANDSCAPE (4).
     */
    fun orientationMode(context: Context): Int =
        prefs(context).getInt("screen_orientation", ORIENTATION_AUTO).coerceIn(ORIENTATION_AUTO, ORIENTATION_REVERSE_LANDSCAPE)

    fun setOrientationMode(context: Context, value: Int) {
        prefs(context).edit().putInt("screen_orientation", value.coerceIn(ORIENTATION_AUTO, ORIENTATION_REVERSE_LANDSCAPE)).apply()
    }

    /**
     * Clamped both ways to 0.30..1, so a stored 0.1 reads as 0.30.
     */
    fun simulatorFaultFrequencyFactor(context: Context): Float =
        prefs(context).getFloat("sim_fault_frequency_factor", 1f).coerceIn(0.30f, 1f)

    fun setSimulatorFaultFrequencyFactor(context: Context, value: Float) {
        prefs(context).edit().putFloat("sim_fault_frequency_factor", value.coerceIn(0.30f, 1f)).apply()
    }

    /**
     * The simulator's manual gear and rpm. The read is not clamped, while setSimulatorGear limits
     * writes to 1..gearCount and setSimulatorRpm limits writes to 0..9500.
     */
    fun simulatorGear(context: Context) = prefs(context).getInt("sim_gear", 3)
    fun setSimulatorGear(context: Context, value: Int) = prefs(context).edit().putInt("sim_gear", value.coerceIn(1, gearCount(context))).apply()
    fun simulatorRpm(context: Context) = prefs(context).getInt("sim_rpm", 3500)
    fun setSimulatorRpm(context: Context, value: Int) = prefs(context).edit().putInt("sim_rpm", value.coerceIn(0, 9500)).apply()

    /**
     * A stored 8 reads as 6 and a stored 2 reads as 4.
     */
    fun gearCount(context: Context): Int = prefs(context).getInt("gear_count", 6).coerceIn(4, 6)
    fun primaryRatio(context: Context): Float = prefs(context).getFloat("primary_ratio", 2.34375f)
    fun finalRatio(context: Context): Float = prefs(context).getFloat("final_ratio", 3.000f)
    fun wheelCircumferenceMm(context: Context): Float = prefs(context).getFloat("wheel_circumference_mm", 2139f)

    /**
     * Only the default lookup is clamped. The key uses the gear as given, so gear 7 reads
     * gear_ratio_7 and falls back to the 6th-gear default.
     */
    fun gearRatio(context: Context, gear: Int): Float {
        val safeGear = gear.coerceIn(1, 6)
        return prefs(context).getFloat("gear_ratio_$gear", defaultGearRatios[safeGear])
    }

    fun minLearningRpm(context: Context) = prefs(context).getInt("learn_min_rpm", 1500)
    fun minLearningSpeed(context: Context) = prefs(context).getFloat("learn_min_speed", 8f)
    fun stableSpreadPercent(context: Context) = prefs(context).getFloat("learn_stable_spread", 6f)
    fun stableSampleCount(context: Context) = prefs(context).getInt("learn_samples", 8).coerceIn(4, 24)
    fun expectedRatioTolerancePercent(context: Context) = prefs(context).getFloat("learn_ratio_tolerance", 3.5f)
    fun minShiftChangePercent(context: Context) = prefs(context).getFloat("learn_shift_change", 4.0f)

    fun minDisplaySpeedKmh(context: Context) = prefs(context).getFloat("display_min_speed", 5f)
    fun maxSignalAgeMillis(context: Context) = prefs(context).getLong("display_max_age_ms", 1500L)
    fun gearConfirmationSamples(context: Context) = prefs(context).getInt("display_confirm_samples", 3).coerceIn(2, 10)
    fun lastConfirmedGraceMillis(context: Context) = prefs(context).getLong("display_last_confirmed_grace_ms", 2000L)

    fun saveCalculationSettings(
        context: Context,
        gearCount: Int,
        primaryRatio: Float,
        finalRatio: Float,
        wheelCircumferenceMm: Float,
        gearRatios: List<Float>,
        minRpm: Int,
        minSpeed: Float,
        stableSpreadPercent: Float,
        stableSampleCount: Int,
        ratioTolerancePercent: Float,
        shiftChangePercent: Float,
        minDisplaySpeedKmh: Float,
        maxSignalAgeMillis: Long,
        gearConfirmationSamples: Int,
        lastConfirmedGraceMillis: Long
    ) {
        // All of these fields go through one editor and one apply. Counts, sample numbers and time
        // windows are clamped, while ratios, speeds and percentages are stored unchecked.
        val editor = prefs(context).edit()
            .putInt("gear_count", gearCount.coerceIn(4, 6))
            .putFloat("primary_ratio", primaryRatio)
            .putFloat("final_ratio", finalRatio)
            .putFloat("wheel_circumference_mm", wheelCircumferenceMm)
            .putInt("learn_min_rpm", minRpm)
            .putFloat("learn_min_speed", minSpeed)
            .putFloat("learn_stable_spread", stableSpreadPercent)
            .putInt("learn_samples", stableSampleCount.coerceIn(4, 24))
            .putFloat("learn_ratio_tolerance", ratioTolerancePercent)
            .putFloat("learn_shift_change", shiftChangePercent)
            .putFloat("display_min_speed", minDisplaySpeedKmh)
            .putLong("display_max_age_ms", maxSignalAgeMillis.coerceIn(250L, 10_000L))
            .putInt("display_confirm_samples", gearConfirmationSamples.coerceIn(2, 10))
            .putLong("display_last_confirmed_grace_ms", lastConfirmedGraceMillis.coerceIn(500L, 10_000L))

        // List index 0 becomes gear_ratio_1. A list longer than the gear count still writes the
        // extra keys, and keys beyond the list length keep their old values.
        gearRatios.forEachIndexed { index, value ->
            editor.putFloat("gear_ratio_${index + 1}", value)
        }
        editor.apply()
        // This must run after apply() so that gearCount returns the new count. For example,
        // lowering the count to 5 while sim_gear is 6 resets the gear to 5.
        if (simulatorGear(context) > gearCount(context)) setSimulatorGear(context, gearCount(context))
    }

    fun saveDrivetrainSettings(
        context: Context,
        gearCount: Int,
        primary: Float,
        finalRatio: Float,
        wheelMm: Float,
        ratios: List<Float>
    ) {
        // The comparison runs before anything is written, against the stored values or their
        // defaults. An unset ratio therefore compares against its default from defaultGearRatios.
        // Unlike saveCalculationSettings, this method flags the calibration for refresh when
        // anything differs.
        val changed = gearCount != this.gearCount(context) ||
            primary != this.primaryRatio(context) ||
            finalRatio != this.finalRatio(context) ||
            wheelMm != this.wheelCircumferenceMm(context) ||
            ratios.indices.any { ratios[it] != gearRatio(context, it + 1) }

        val editor = prefs(context).edit()
            .putInt("gear_count", gearCount.coerceIn(4, 6))
            .putFloat("primary_ratio", primary)
            .putFloat("final_ratio", finalRatio)
            .putFloat("wheel_circumference_mm", wheelMm)

        ratios.forEachIndexed { index, value -> editor.putFloat("gear_ratio_${index + 1}", value) }
        editor.apply()
        if (simulatorGear(context) > gearCount(context)) setSimulatorGear(context, gearCount(context))
        // The flag is only ever set here, through a second edit, and nothing in this object clears
        // it.
        if (changed) prefs(context).edit().putBoolean("calibration_needs_refresh", true).apply()
    }

    /**
     * Unlike the text size, the overlay size is stored and read without any range.
     */
    fun overlaySize(context: Context) = prefs(context).getInt("overlay_size", 88)
    fun setOverlaySize(context: Context, value: Int) = prefs(context).edit().putInt("overlay_size", value).apply()

    /**
     * The default of 38 is also the lower bound, so any smaller stored value reads as 38.
     */
    fun overlayTextSize(context: Context) = prefs(context).getInt("overlay_text_size", 38).coerceIn(38, 96)
    fun setOverlayTextSize(context: Context, value: Int) = prefs(context).edit().putInt("overlay_text_size", value.coerceIn(38, 96)).apply()

    fun overlayTransparency(context: Context) = prefs(context).getInt("overlay_transparency", 60).coerceIn(0, 100)
    fun setOverlayTransparency(context: Context, value: Int) = prefs(context).edit().putInt("overlay_transparency", value.coerceIn(0, 100)).apply()

    /**
     * A packed ARGB colour. toInt() keeps the bit pattern, which yields a negative Int.
     */
    fun overlayColor(context: Context) = prefs(context).getInt("overlay_color", 0xFFFF3030.toInt())
    fun setOverlayColor(context: Context, value: Int) = prefs(context).edit().putInt("overlay_color", value).apply()

    fun overlayX(context: Context) = prefs(context).getInt("overlay_x", -1)
    fun overlayY(context: Context) = prefs(context).getInt("overlay_y", -1)
    /**
     * This checks that both keys are present rather than comparing against the -1 default, so a
     * stored -1 still counts as a saved position.
     */
    fun hasOverlayPosition(context: Context) = prefs(context).contains("overlay_x") && prefs(context).contains("overlay_y")
    /**
     * Uses commit(), which writes synchronously and returns whether it succeeded, so this setter
     * returns a Boolean, unlike the apply()-based setters.
     */
    fun setOverlayPosition(context: Context, x: Int, y: Int) = prefs(context).edit().putInt("overlay_x", x).putInt("overlay_y", y).commit()

    fun obdPanelWidth(context: Context) = prefs(context).getInt("obd_panel_width", 330).coerceIn(180, 640)
    fun setObdPanelWidth(context: Context, value: Int) = prefs(context).edit().putInt("obd_panel_width", value.coerceIn(180, 640)).apply()
    fun obdPanelHeight(context: Context) = prefs(context).getInt("obd_panel_height", 100).coerceIn(60, 300)
    fun setObdPanelHeight(context: Context, value: Int) = prefs(context).edit().putInt("obd_panel_height", value.coerceIn(60, 300)).apply()
    fun obdPanelTextSize(context: Context) = prefs(context).getInt("obd_panel_text_size", 20).coerceIn(12, 42)
    fun setObdPanelTextSize(context: Context, value: Int) = prefs(context).edit().putInt("obd_panel_text_size", value.coerceIn(12, 42)).apply()
    fun obdPanelColor(context: Context) = prefs(context).getInt("obd_panel_color", 0xFFFFFFFF.toInt())
    fun setObdPanelColor(context: Context, value: Int) = prefs(context).edit().putInt("obd_panel_color", value).apply()
    fun obdPanelTransparency(context: Context) = prefs(context).getInt("obd_panel_transparency", 28).coerceIn(0, 100)
    fun setObdPanelTransparency(context: Context, value: Int) = prefs(context).edit().putInt("obd_panel_transparency", value.coerceIn(0, 100)).apply()
    fun obdPanelShowsGear(context: Context) = prefs(context).getBoolean("obd_panel_show_gear", false)
    fun setObdPanelShowsGear(context: Context, value: Boolean) = prefs(context).edit().putBoolean("obd_panel_show_gear", value).apply()
    fun obdPanelPortraitLayout(context: Context) = prefs(context).getBoolean("obd_panel_portrait_layout", false)
    fun setObdPanelPortraitLayout(context: Context, value: Boolean) = prefs(context).edit().putBoolean("obd_panel_portrait_layout", value).apply()
    fun obdPanelX(context: Context) = prefs(context).getInt("obd_panel_x", 24)
    fun obdPanelY(context: Context) = prefs(context).getInt("obd_panel_y", 120)
    /**
     * Also uses commit(), so the panel position is written to disk before this returns.
     */
    fun setObdPanelPosition(context: Context, x: Int, y: Int) = prefs(context).edit().putInt("obd_panel_x", x).putInt("obd_panel_y", y).commit()

    /**
     * The contains check is needed because getFloat requires a default. Returning null separates a
     * gear that was never learned from a stored 0f.
     */
    fun learnedRatio(context: Context, gear: Int): Float? {
        val key = "learned_ratio_$gear"
        val prefs = prefs(context)
        return if (prefs.contains(key)) prefs.getFloat(key, 0f) else null
    }

    fun saveLearnedRatio(context: Context, gear: Int, ratio: Float) {
        prefs(context).edit().putFloat("learned_ratio_$gear", ratio).apply()
    }

    /**
     * Removes learned ratios for gears 1..6 whatever the configured gear count is, and all of them
     * go in one apply.
     */
    fun clearLearning(context: Context) {
        val editor = prefs(context).edit()
        for (gear in 1..6) editor.remove("learned_ratio_$gear")
        editor.apply()
    }
}

enum class DataSourceMode { SIMULATOR, LIVE }
