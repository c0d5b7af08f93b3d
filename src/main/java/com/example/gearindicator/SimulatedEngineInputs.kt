/*
 * Pairs a gear number with an engine speed for simulated rides.
 */
package com.example.gearindicator

data class SimulatedEngineInputs(
    val gear: Int,
    val rpm: Int,
)
