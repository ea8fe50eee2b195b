package com.alrerex.conexumOne.connection.bluetoothutil

import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.model.DeviceRecord

/**
 * One command waiting in CommandQueue: the arguments of DeviceConnection.sendCommand, with the
 * string argument already turned into bytes.
 */
class CommandRequest(
    val deviceConnection: DeviceConnection?,
    val command: Int,
    val bytes: ByteArray?,
    val extra: Int,
    val headers: HashMap<String, String>?,
    val params: HashMap<String, ArrayList<DeviceRecord>>?,
    val tag: String?,
    val payload: ByteArray?
)
