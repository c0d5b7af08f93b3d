/*
 * Keeps a background thread connected to a paired ELM-style OBD adapter over a Bluetooth RFCOMM
 * socket, and reports the latest engine RPM, coolant temperature and control module voltage as
 * snapshots. Callers poll read(), which starts the worker when an adapter address is stored and,
 * on Android 12 and later, the connect permission is granted; stop() ends the worker. The worker
 * connects, sends the ELM setup commands and then polls in a loop. On failure it closes the
 * socket, sets an error status and retries after a pause. Readings and status travel from the
 * worker to callers through volatile fields, which read() copies into an ObdReading, dating values
 * never received a minute back.
 */
package com.example.gearindicator

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

internal class BluetoothObdRpmSource(private val context: Context) {
    /**
     * Guards worker start and stop and the gate-reason field, so concurrent read() and stop()
     * calls see a consistent worker, stop flag and retry time.
     */
    private val lock = Any()

    /**
     * The volatile fields are written by the worker thread or stop() and read on whatever thread
     * calls read(); the Updated times use wall-clock milliseconds, while nextRetryAt uses
     * elapsedRealtime.
     */
    @Volatile private var worker: Thread? = null
    @Volatile private var socket: BluetoothSocket? = null
    /**
     * Set by stop() and cleared when a new worker starts, so a later read() reopens the
     * connection.
     */
    @Volatile private var stopped = false
    @Volatile private var rpm: Int = 0
    @Volatile private var lastRpmAt: Long = 0L
    @Volatile private var status: String = context.getString(R.string.obd_adapter_not_selected)
    /**
     * Earliest elapsedRealtime at which startWorkerIfNeeded may launch a worker; pushed 4 s ahead
     * after each failure and reset to zero by stop().
     */
    @Volatile private var nextRetryAt: Long = 0L
    @Volatile private var coolantTemperatureC: Int? = null
    @Volatile private var lastCoolantAt: Long = 0L
    @Volatile private var controlModuleVoltageV: Float? = null
    @Volatile private var lastVoltageAt: Long = 0L
    /**
     * Used only by logRpmResponseIfNeeded on the worker thread; the sample counter is not reset on
     * reconnect and only grows.
     */
    private var rpmDiagnosticKind: String? = null
    private var rpmDiagnosticAt: Long = 0L
    private var rpmDiagnosticCount = 0
    /**
     * Last reason logged by logWorkerGate, read and written only under lock; cleared when a worker
     * starts, so the same reason is logged again if that check later fails.
     */
    private var workerGateReason: String? = null

    fun read(): ObdReading {
        // Every call also tries to start the worker, so the connection is driven by callers
        // polling read().
        startWorkerIfNeeded()
        val now = System.currentTimeMillis()
        // With no RPM yet, the timestamp is set one minute back so consumers treat the value 0 as
        // stale; coolant and voltage follow the same rule.
        val updatedAt = if (lastRpmAt == 0L) now - 60_000L else lastRpmAt
        // Example: status is connected and the last RPM came 2,000 ms ago, more than 1,500 ms, so
        // the caller sees the waiting-for-RPM text; any other status, such as an error, passes
        // through unchanged.
        val readingStatus = if (lastRpmAt != 0L && now - lastRpmAt > ABSOLUTE_RPM_STALE_MS && status == context.getString(R.string.obd_connected)) {
            context.getString(R.string.obd_waiting_rpm)
        } else {
            status
        }
        return ObdReading(
            rpm = rpm,
            rpmUpdatedAtMillis = updatedAt,
            status = readingStatus,
            coolantTemperatureC = coolantTemperatureC,
            coolantUpdatedAtMillis = if (lastCoolantAt != 0L) lastCoolantAt else now - 60_000L,
            controlModuleVoltageV = controlModuleVoltageV,
            voltageUpdatedAtMillis = if (lastVoltageAt != 0L) lastVoltageAt else now - 60_000L
        )
    }

    fun stop() {
        synchronized(lock) {
            // The stop flag is set before interrupting so the worker exits even when a sleep has
            // already cleared its interrupt status; closing the socket makes a blocked connect or
            // stream call fail.
            stopped = true
            worker?.interrupt()
            runCatching { socket?.close() }
            socket = null
            // The worker is kept until it ends, so a read() meanwhile starts no second one beside
            // it; clearing the retry time lets the first read() after that start a worker at once.
            nextRetryAt = 0L
            status = context.getString(R.string.obd_disconnected)
        }
    }

    private fun startWorkerIfNeeded() {
        synchronized(lock) {
            val alive = worker?.isAlive == true
            // A live worker retries on its own, and a stopped one is still ending; a dead one is
            // replaced only after the retry time has passed.
            if (alive || SystemClock.elapsedRealtime() < nextRetryAt) return
            val selectedAddress = Prefs.obdDeviceAddress(context)
            if (selectedAddress.isNullOrBlank()) {
                status = context.getString(R.string.obd_adapter_not_selected)
                logWorkerGate("No paired OBD adapter is selected")
                return
            }
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S); older
            // versions skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                status = context.getString(R.string.obd_allow_bluetooth)
                logWorkerGate(
                    "Missing runtime permission ${Manifest.permission.BLUETOOTH_CONNECT} " +
                        "\u00B7 selectedAddress=${selectedAddress.maskAddress()}"
                )
                return
            }
            // Reset before starting so a worker launched after stop() does not exit at its first
            // loop check.
            stopped = false
            workerGateReason = null
            DebugLog.event(
                "OBD worker starting \u00B7 selectedAddress=${selectedAddress.maskAddress()} \u00B7 trigger=readSample"
            )
            // The address is captured for this worker's lifetime, so a newly selected adapter
            // takes effect only once this worker ends; as a daemon it does not keep the process
            // alive.
            worker = Thread({ connectionLoop(selectedAddress) }, "obd-rpm-reader").apply {
                isDaemon = true
                start()
            }
        }
    }

    // Logs each distinct reason for not starting the worker only once in a row.
    private fun logWorkerGate(reason: String) {
        if (workerGateReason == reason) return
        workerGateReason = reason
        DebugLog.event("OBD connection not started \u00B7 reason=$reason")
    }

    @SuppressLint("MissingPermission")
    private fun connectionLoop(address: String) {
        // Each pass is one connection attempt; after a failure it logs, sets an error status,
        // sleeps RECONNECT_RETRY_MS and tries again, returning only when stopped or interrupted.
        while (!Thread.currentThread().isInterrupted && !stopped) {
            // stage is updated before each step so the failure log names the step that threw.
            var stage = "start"
            var deviceSummary = "address=${address.maskAddress()}"
            try {
                status = context.getString(R.string.obd_connecting)
                stage = "get_bluetooth_adapter"
                // A null adapter, meaning the device has no Bluetooth, fails the attempt like any
                // I/O error and is retried.
                val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                    ?: throw IOException(context.getString(R.string.obd_bluetooth_unavailable_error))
                DebugLog.event(
                    "OBD connect attempt \u00B7 transport=Bluetooth Classic RFCOMM/SPP " +
                        "\u00B7 adapterEnabled=${adapter.isEnabled} " +
                        "\u00B7 selectedAddress=${address.maskAddress()}"
                )
                if (!adapter.isEnabled) {
                    throw IOException(context.getString(R.string.obd_bluetooth_disabled_error))
                }

                stage = "resolve_paired_device"
                // An invalid address makes getRemoteDevice throw, which the catch below handles
                // like any other failure.
                val device = adapter.getRemoteDevice(address)
                deviceSummary = describeDevice(device)
                DebugLog.event("OBD paired device \u00B7 $deviceSummary")

                stage = "create_spp_socket"
                val connectedSocket = openSocket(adapter, device)
                // Stored before connect so stop() can close it and abort a blocking connect.
                socket = connectedSocket
                DebugLog.event(
                    "OBD socket created \u00B7 transport=RFCOMM/SPP \u00B7 secure=true " +
                        "\u00B7 uuid=$SPP_UUID \u00B7 device=$deviceSummary"
                )

                stage = "socket_connect"
                connectedSocket.connect()
                DebugLog.event("OBD socket connected \u00B7 device=$deviceSummary")

                stage = "elm_initialize"
                initializeElm(connectedSocket)
                DebugLog.event("OBD ELM initialization complete \u00B7 device=$deviceSummary")
                // Connected is reported only after every setup command has been accepted.
                status = context.getString(R.string.obd_connected)

                stage = "obd_poll"
                // pollData only ever ends by throwing, so every session finishes in the catch
                // block.
                pollData(connectedSocket)
            } catch (error: Exception) {
                // An InterruptedException from Thread.sleep clears the interrupt flag, so after
                // stop() it is the stopped flag that routes here to the disconnected exit.
                if (!Thread.currentThread().isInterrupted && !stopped) {
                    DebugLog.event(
                        buildString {
                            append("OBD connection failure")
                            append(" \u00B7 stage=").append(stage)
                            append(" \u00B7 ").append(deviceSummary)
                            append(" \u00B7 exception=").append(error.javaClass.name)
                            append(" \u00B7 message=").append(error.message ?: "<none>")
                            append(" \u00B7 cause=").append(error.cause?.javaClass?.name)
                            append(":").append(error.cause?.message)
                        }
                    )
                    DebugLog.recordException("OBD $stage", error)
                    // The error text uses the message cut to 38 characters, or the exception's
                    // simple class name when the message is null or blank.
                    status = context.getString(
                        R.string.obd_error,
                        error.message?.takeIf { it.isNotBlank() }?.take(38) ?: error.javaClass.simpleName
                    )
                    // Also blocks read() from starting a replacement for 4 s should this worker
                    // end.
                    nextRetryAt = SystemClock.elapsedRealtime() + RECONNECT_RETRY_MS
                } else {
                    status = context.getString(R.string.obd_disconnected)
                    return
                }
            } finally {
                // Runs after success and failure alike, so each attempt's socket is closed before
                // the next one opens.
                runCatching { socket?.close() }
                socket = null
            }

            if (Thread.currentThread().isInterrupted || stopped) return
            try {
                Thread.sleep(RECONNECT_RETRY_MS)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun openSocket(adapter: BluetoothAdapter, device: BluetoothDevice): BluetoothSocket {
        // Any failure of cancelDiscovery is ignored and does not stop the attempt.
        runCatching { adapter.cancelDiscovery() }
        // Creates a secure RFCOMM socket for the serial port profile UUID; it is not connected
        // yet.
        return device.createRfcommSocketToServiceRecord(SPP_UUID)
    }

    private fun initializeElm(connectedSocket: BluetoothSocket) {
        // Sent in this order, each waiting up to 3 s for the prompt; a reply containing ERROR
        // aborts the attempt, and a timeout throws from exchange.
        val initCommands = listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0")
        for (command in initCommands) {
            val response = exchange(connectedSocket, command, COMMAND_TIMEOUT_MS)
            DebugLog.event(
                "OBD init response \u00B7 command=$command " +
                    "\u00B7 response=${response.take(100).ifBlank { "<empty>" }}"
            )
            if (response.contains("ERROR", ignoreCase = true)) {
                throw IOException(context.getString(R.string.obd_elm_rejected, command))
            }
        }
    }

    private fun pollData(connectedSocket: BluetoothSocket) {
        // Until the first RPM parses, only 010C is sent every 120 ms; after that each cycle also
        // reads coolant (0105) and voltage (0142).
        var hasReceivedEngineData = false
        // When the socket reports disconnected the loop ends, and the throw below turns that into
        // a reconnect.
        while (!Thread.currentThread().isInterrupted && connectedSocket.isConnected) {
            val response = exchange(connectedSocket, "010C", RPM_COMMAND_TIMEOUT_MS)
            val parsedRpm = parseRpm(response)
            logRpmResponseIfNeeded(response, parsedRpm)
            // A reply that does not parse, such as NO DATA, keeps the previous RPM and timestamp,
            // so read() soon reports it as stale.
            if (parsedRpm != null) {
                rpm = parsedRpm
                lastRpmAt = System.currentTimeMillis()
                hasReceivedEngineData = true
                status = context.getString(R.string.obd_connected)
            }
            // Checked after parsing, so a bus failure ends the session rather than polling an ECU
            // that cannot be reached.
            if (response.isEcuConnectionError()) {
                throw IOException(context.getString(R.string.obd_ecu_no_response))
            }
            // Auxiliary PIDs are only polled once the engine has answered an RPM request.
            if (!hasReceivedEngineData) {
                Thread.sleep(POLL_INTERVAL_MS)
                continue
            }

            // A reply that misses its 700 ms timeout makes exchange throw, which also ends the
            // session.
            val coolantResponse = exchange(connectedSocket, "0105", AUXILIARY_COMMAND_TIMEOUT_MS)
            parseCoolantTemperature(coolantResponse)?.let {
                coolantTemperatureC = it
                lastCoolantAt = System.currentTimeMillis()
            }
            if (coolantResponse.isEcuConnectionError()) {
                throw IOException(context.getString(R.string.obd_ecu_no_response))
            }

            val voltageResponse = exchange(connectedSocket, "0142", AUXILIARY_COMMAND_TIMEOUT_MS)
            parseControlModuleVoltage(voltageResponse)?.let {
                controlModuleVoltageV = it
                lastVoltageAt = System.currentTimeMillis()
            }
            if (voltageResponse.isEcuConnectionError()) {
                throw IOException(context.getString(R.string.obd_ecu_no_response))
            }
            Thread.sleep(POLL_INTERVAL_MS)
        }
        throw IOException(context.getString(R.string.obd_connection_closed))
    }

    private fun logRpmResponseIfNeeded(response: String, parsedRpm: Int?) {
        val now = SystemClock.elapsedRealtime()
        val responseKind = when {
            parsedRpm != null -> "parsed"
            response.contains("NO DATA", ignoreCase = true) -> "no_data"
            response.contains("UNABLE TO CONNECT", ignoreCase = true) ||
                response.contains("BUS INIT", ignoreCase = true) -> "ecu_connection_error"
            else -> "unrecognized"
        }

        // After the first few samples, repeated kinds are logged at most once per interval.
        rpmDiagnosticCount += 1
        // Example: sample 9 is parsed again 4 s after the last logged parsed sample, so it is
        // skipped; a change to no_data, or 15 s passing, gets it logged.
        if (
            rpmDiagnosticCount > 5 &&
            responseKind == rpmDiagnosticKind &&
            now - rpmDiagnosticAt < RPM_DIAGNOSTIC_INTERVAL_MS
        ) {
            return
        }

        // Whitespace and line breaks collapse to single spaces so the reply fits on one log line,
        // cut to 120 characters.
        val readableResponse = response
            .replace(Regex("\\s+"), " ")
            .take(120)
            .ifBlank { "<empty>" }
        DebugLog.event(
            "OBD RPM PID 010C \u00B7 kind=$responseKind " +
                "\u00B7 parsedRpm=${parsedRpm ?: "none"} " +
                "\u00B7 response=$readableResponse " +
                "\u00B7 sample=$rpmDiagnosticCount"
        )
        // Kind and time change only when a line is logged, so the 15 s window counts from the last
        // logged sample.
        rpmDiagnosticKind = responseKind
        rpmDiagnosticAt = now

    }

    // Sends a command and reads until the ELM prompt '>' arrives or the timeout expires.
    private fun exchange(connectedSocket: BluetoothSocket, command: String, timeoutMillis: Long): String {
        // Any exception, including a timeout or an interrupt during the 12 ms sleeps, is logged
        // and rethrown unchanged.
        return try {
            val input = connectedSocket.inputStream
            val output = connectedSocket.outputStream
            // Each command ends with a carriage return and is encoded as ASCII.
            output.write("$command\r".toByteArray(Charsets.US_ASCII))
            output.flush()

            val response = StringBuilder()
            val buffer = ByteArray(256)
            val deadline = SystemClock.elapsedRealtime() + timeoutMillis
            while (SystemClock.elapsedRealtime() < deadline) {
                // available() is polled instead of blocking in read(), so the loop can check the
                // deadline between chunks.
                val available = input.available()
                if (available <= 0) {
                    Thread.sleep(12)
                    continue
                }
                // Reads no more than is already buffered and no more than the 256-byte buffer
                // holds.
                val read = input.read(buffer, 0, min(buffer.size, available))
                if (read <= 0) continue
                response.append(String(buffer, 0, read, Charsets.US_ASCII))
                if (response.indexOf(">") >= 0) break
            }

            // The prompt is removed and whitespace trimmed; with no prompt, empty output raises
            // the no-response error and partial output raises a timeout carrying that text.
            response.toString().replace(">", "").trim().also {
                if (response.indexOf(">") < 0) {
                    if (it.isBlank()) throw IOException(context.getString(R.string.obd_no_response))
                    throw IOException("Timeout waiting for ELM prompt \u00B7 command=$command \u00B7 partial=$it")
                }
            }
        } catch (error: Exception) {
            DebugLog.event(
                "OBD command I/O failure \u00B7 command=$command " +
                    "\u00B7 socketConnected=${connectedSocket.isConnected} " +
                    "\u00B7 exception=${error.javaClass.name} " +
                    "\u00B7 message=${error.message ?: "<none>"}"
            )
            throw error
        }
    }

    @SuppressLint("MissingPermission")
    private fun describeDevice(device: BluetoothDevice): String {
        // Unrecognized type codes are logged with their raw number.
        val type = when (device.type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
            BluetoothDevice.DEVICE_TYPE_LE -> "BLE"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
            else -> "UNKNOWN(${device.type})"
        }
        // Any exception while reading the name gives <unavailable> instead of failing the attempt.
        val name = runCatching { device.name }.getOrNull() ?: "<unavailable>"
        return "name=$name \u00B7 type=$type \u00B7 bondState=${device.bondState} " +
            "\u00B7 address=${device.address.maskAddress()}"
    }

    // Keeps only the last five characters of an address for logging.
    private fun String.maskAddress(): String =
        if (length >= 5) "\u2026${takeLast(5)}" else "<unavailable>"

    // RPM is reported as a 16-bit value in quarter revolutions per minute.
    private fun parseRpm(response: String): Int? {
        // Non-hex characters are removed first, so "41 0C 1A F8" becomes 410C1AF8; 0x1AF8 is 6904,
        // and 6904 / 4 gives 1726 rpm, with integer division dropping any fraction.
        val compact = response.uppercase(Locale.ROOT).replace(Regex("[^0-9A-F]"), "")
        val match = Regex("410C([0-9A-F]{4})").find(compact) ?: return null
        val rawRpm = match.groupValues[1].toIntOrNull(16) ?: return null
        return max(0, rawRpm / 4)
    }

    // Coolant temperature is reported with a +40 °C offset.
    private fun parseCoolantTemperature(response: String): Int? {
        val compact = response.uppercase(Locale.ROOT).replace(Regex("[^0-9A-F]"), "")
        // Example: "41 05 7B" gives 0x7B = 123, and 123 − 40 = 83 °C; one byte covers −40 to 215
        // °C.
        val match = Regex("4105([0-9A-F]{2})").find(compact) ?: return null
        val rawValue = match.groupValues[1].toIntOrNull(16) ?: return null
        return rawValue - 40
    }

    // Control module voltage is reported in millivolts.
    private fun parseControlModuleVoltage(response: String): Float? {
        val compact = response.uppercase(Locale.ROOT).replace(Regex("[^0-9A-F]"), "")
        // Example: "41 42 30 D4" gives 0x30D4 = 12500 mV, which is 12.5 V.
        val match = Regex("4142([0-9A-F]{4})").find(compact) ?: return null
        val rawValue = match.groupValues[1].toIntOrNull(16) ?: return null
        return rawValue / 1_000f
    }

    /**
     * Matches the same texts that logRpmResponseIfNeeded classifies as ecu_connection_error.
     */
    private fun String.isEcuConnectionError(): Boolean =
        contains("UNABLE TO CONNECT", ignoreCase = true) ||
            contains("BUS INIT", ignoreCase = true)

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        // A missed timeout on any exchange ends the session, so these limits bound how long a
        // silent adapter is waited on: 3 s per setup command, 10 s per RPM request, 0.7 s per
        // auxiliary request.
        private const val COMMAND_TIMEOUT_MS = 3_000L
        private const val RPM_COMMAND_TIMEOUT_MS = 10_000L
        private const val AUXILIARY_COMMAND_TIMEOUT_MS = 700L
        private const val POLL_INTERVAL_MS = 120L
        // Used both as the worker's sleep between attempts and as the delay before read() may
        // start a new worker.
        private const val RECONNECT_RETRY_MS = 4_000L
        // Compared with wall-clock time in read() to switch a connected status to waiting-for-RPM.
        private const val ABSOLUTE_RPM_STALE_MS = 1_500L
        private const val RPM_DIAGNOSTIC_INTERVAL_MS = 15_000L
    }
}

internal data class ObdReading(
    val rpm: Int,
    val rpmUpdatedAtMillis: Long,
    val status: String,
    val coolantTemperatureC: Int?,
    val coolantUpdatedAtMillis: Long,
    val controlModuleVoltageV: Float?,
    val voltageUpdatedAtMillis: Long
)
