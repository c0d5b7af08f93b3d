/*
 * Picks the live source or the simulator from the stored source mode, creating each lazily once
 * and caching it. Leaving live mode stops the live source but keeps it cached. stopAll clears the
 * live source entirely and also stops the automatic ride simulation.
 */
package com.example.gearindicator

import android.content.Context

object RideDataSources {
    @Volatile private var live: RideDataSource? = null
    @Volatile private var liveModeActive = false
    @Volatile private var simulator: RideDataSource? = null

    fun active(context: Context): RideDataSource {
        return if (Prefs.sourceMode(context) == DataSourceMode.LIVE) {
            synchronized(this) {
                liveModeActive = true
                live ?: LiveRideDataSource(context.applicationContext).also { live = it }
            }
        } else {
            synchronized(this) {
                // Stops only on the transition out of live mode, so repeated simulator requests
                // don't stop it again.
                if (liveModeActive) (live as? LiveRideDataSource)?.stop()
                liveModeActive = false
            }
            simulator(context)
        }
    }

    @Synchronized
    fun stopAll() {
        (live as? LiveRideDataSource)?.stop()
        live = null
        liveModeActive = false
        AutoRideSimulation.stop()
    }

    fun simulator(context: Context): RideDataSource {
        // Unlocked fast path; the locked recheck below keeps a single simulator instance.
        val existing = simulator
        if (existing != null) return existing
        synchronized(this) {
            return simulator ?: SimulatedPr7DataSource(context.applicationContext).also { simulator = it }
        }
    }
}
