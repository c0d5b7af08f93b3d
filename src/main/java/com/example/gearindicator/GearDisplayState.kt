/*
 * Gear to display, 0 for none; uncertain marks a held previous gear.
 */
package com.example.gearindicator

data class GearDisplayState(
    val gear: Int,
    val uncertain: Boolean
)
