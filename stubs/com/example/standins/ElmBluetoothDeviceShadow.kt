/*
 * Stand-in plumbing for the Bluetooth device: a Robolectric shadow that gives each RFCOMM socket
 * the app creates its own fresh socket, answered by the current ELM327 stand-in. Robolectric's
 * own shadow hands out one shared socket, which can't connect again once the app has closed it.
 */
package com.example.standins

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

@Implements(BluetoothDevice::class)
class ElmBluetoothDeviceShadow : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        Elm327StandIn.current?.attach(socket)
        return socket
    }
}
