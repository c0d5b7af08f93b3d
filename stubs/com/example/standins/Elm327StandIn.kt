/*
 * Stand-in for an ELM327 Bluetooth OBD adapter, which can't be had here. It answers what the app
 * sends over the RFCOMM socket that Robolectric's Bluetooth shadows give it: commands end with
 * '\r' and each reply ends with the '>' prompt. ATZ answers a banner and other AT commands OK;
 * 010C, 0105 and 0142 answer the rpm, coolant temperature and module voltage that the caller sets,
 * encoded as the OBD PIDs encode them. A chosen command can be made to answer NO DATA, UNABLE TO
 * CONNECT or ERROR instead.
 */
package com.example.standins

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

class Elm327StandIn {
    @Volatile var rpm = 0
    @Volatile var coolantC = 20
    @Volatile var voltageV = 12.6f
    /** Command → the failure text it answers instead of its normal reply. */
    val failures = ConcurrentHashMap<String, String>()

    /**
     * Makes this the adapter behind every RFCOMM socket that the app creates, and registers it
     * with the Bluetooth adapter as a bonded device with the given name and address.
     */
    fun register(context: Context, name: String, address: String): BluetoothDevice {
        current = this
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setEnabled(true)
        return device
    }

    /** Answers the app on this socket from a daemon thread until the app's side goes away. */
    fun attach(socket: BluetoothSocket) {
        val shadow = shadowOf(socket)
        val fromApp = shadow.outputStreamSink
        val toApp = shadow.inputStreamFeeder
        Thread({
            val command = StringBuilder()
            try {
                while (true) {
                    val byte = fromApp.read()
                    if (byte < 0) return@Thread
                    if (byte.toChar() != '\r') {
                        command.append(byte.toChar())
                        continue
                    }
                    toApp.write("${reply(command.toString().trim())}\r\r>".toByteArray(Charsets.US_ASCII))
                    toApp.flush()
                    command.setLength(0)
                }
            } catch (_: IOException) {
                // The app closed the connection or its worker ended.
            }
        }, "elm327-stand-in").apply {
            isDaemon = true
            start()
        }
    }

    fun reply(command: String): String {
        val upper = command.uppercase(Locale.ROOT).replace(" ", "")
        failures[upper]?.let { return it }
        return when {
            upper == "ATZ" -> "ELM327 v1.5"
            upper.startsWith("AT") -> "OK"
            upper == "010C" -> "41 0C ${hex(rpm * 4, 2)}"
            upper == "0105" -> "41 05 ${hex(coolantC + 40, 1)}"
            upper == "0142" -> "41 42 ${hex((voltageV * 1000).roundToInt(), 2)}"
            else -> "?"
        }
    }

    private fun hex(value: Int, bytes: Int): String =
        (bytes - 1 downTo 0).joinToString(" ") { String.format("%02X", (value shr (8 * it)) and 0xFF) }

    companion object {
        @Volatile var current: Elm327StandIn? = null
    }
}
