/*
 * Defines the single call through which any ride data source yields one sample.
 */
package com.example.gearindicator

interface RideDataSource {
    fun readSample(): RideDataSample
}
