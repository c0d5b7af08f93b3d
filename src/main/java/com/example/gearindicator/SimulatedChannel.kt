/*
 * Simulates an unreliable link for one value stream. Each read records the current value into an
 * eight-second history. It then returns the newest point normally, a frozen point during a
 * scheduled outage, or an older point during a scheduled delay window. Outage and delay windows
 * recur at random gaps that the fault frequency factor shortens. All mutable state is guarded by
 * the instance lock.
 */
package com.example.gearindicator

import kotlin.random.Random

internal class SimulatedChannel {
    private val random = Random(System.nanoTime())
    private val history = mutableListOf<Point>()
    private var nextOutageAt = 0L
    private var outageUntil = 0L
    private var nextDelayAt = 0L
    private var delayUntil = 0L
    private var delayMillis = 0L

    fun read(now: Long, currentValue: Float, faultFrequencyFactor: Float): SimulatedReading {
        synchronized(this) {
            // The first read seeds the history and schedules the first outage and delay relative
            // to that moment.
            if (history.isEmpty()) {
                history += Point(now, currentValue)
                nextOutageAt = now + spacedInterval(6_000, 12_000, faultFrequencyFactor)
                nextDelayAt = now + spacedInterval(4_000, 9_000, faultFrequencyFactor)
            }

            // A new outage starts only once the previous one has ended. The next one is scheduled
            // after the current one's end, not from now.
            if (now >= nextOutageAt && now >= outageUntil) {
                outageUntil = now + random.nextLong(1_000, 3_501)
                nextOutageAt = outageUntil + spacedInterval(8_000, 16_001, faultFrequencyFactor)
            }

            if (now >= nextDelayAt && now >= delayUntil) {
                delayUntil = now + random.nextLong(2_000, 5_001)
                delayMillis = random.nextLong(400, 2_201)
                nextDelayAt = delayUntil + spacedInterval(7_000, 14_001, faultFrequencyFactor)
            }

            val connectionLost = now < outageUntil
            // Nothing is recorded during an outage, so the delivered value freezes at the last
            // point received.
            if (!connectionLost) history += Point(now, currentValue)
            // Keep channels independent: some samples vanish, some arrive late.
            history.removeAll { now - it.timestampMillis > HISTORY_WINDOW_MILLIS }
            if (history.isEmpty()) {
                // If the whole capped window was lost, slide it just outside the
                // outage instead of creating a fresh "sample" the moment ended.
                history += Point(
                    if (connectionLost || now < delayUntil) now - HISTORY_WINDOW_MILLIS - 1 else now,
                    currentValue,
                )
            }

            val delivered = when {
                connectionLost -> history.last()
                // Delivers the newest point at least delayMillis old, falling back to the oldest
                // kept point.
                now < delayUntil -> history.lastOrNull { it.timestampMillis <= now - delayMillis } ?: history.first()
                else -> history.last()
            }
            return SimulatedReading(
                value = delivered.value,
                timestampMillis = delivered.timestampMillis,
            )
        }
    }

    /**
     * With factor 0.5 and a drawn 10000 ms, the gap becomes 20000 ms; factors above 1 act as 1,
     * and factors below 0.3 act as 0.3.
     */
    private fun spacedInterval(minMillis: Long, maxMillis: Long, frequencyFactor: Float): Long {
        // Random gap, shortened by the frequency factor capped to 0.3..1.
        return (random.nextLong(minMillis, maxMillis) / frequencyFactor.coerceIn(0.3f, 1f)).toLong()
    }

    private data class Point(val timestampMillis: Long, val value: Float)

    private companion object {
        // Samples older than this are dropped from the history.
        const val HISTORY_WINDOW_MILLIS = 8_000L
    }
}

internal data class SimulatedReading(val value: Float, val timestampMillis: Long)
