/*
 * Defines what each transport connection provides: configure, connect, send a command with
 * optional data, headers, params and payload, and disconnect. It is keyed by the device's MAC
 * address and reports through its ServiceHandler.
 */
package com.alrerex.conexumOne.connection

import android.content.Context
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.RemoteProfile

abstract class DeviceConnection(
    ctx: Context,
    hardwareInfo: RemoteProfile,
    val serviceHandler: ServiceHandler) {

    val connectAddress = hardwareInfo.macAddress
    var state = 902

    abstract fun configConnection(
        name: String?,
        value: Any? = null
    )

    abstract fun connect()

    abstract fun sendCommand(
        command: Int,
        data: String? = null,
        extra: Int? = null,
        headers: HashMap<String, String>? = null,
        params: HashMap<String, ArrayList<DeviceRecord>>? = null,
        keyType: String? = null,
        post_data: ByteArray? = null
    )

    abstract fun disconnect()
}
