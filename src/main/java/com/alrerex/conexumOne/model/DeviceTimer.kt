package com.alrerex.conexumOne.model

import androidx.room.Entity
import org.json.JSONObject

/**
 * A timer of a remote, stored in the DeviceTimer table: the devices it switches, as their
 * locations joined by commas ("1,3"), and its length in seconds. A blank DeviceTimer() is the
 * "add" row.
 */
@Entity(tableName = "DeviceTimer", primaryKeys = ["macAddress", "virtualDeviceIdList", "time"])
class DeviceTimer(
    var macAddress: String = "",
    var virtualDeviceIdList: String = "",
    var time: Int = 0
) {
    fun isMacAddressEmpty(): Boolean = macAddress.isEmpty()

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("virtualDeviceIdList", virtualDeviceIdList)
        json.put("time", time)
        return json
    }

    /**
     * The 4 timer bytes of the remote's settings: a device bitmask with bit 7 for device 1, then
     * the seconds as a 24-bit little-endian number. "1,3" for 300 s gives A0 2C 01 00.
     */
    fun toBytes(): ByteArray {
        var mask = 0
        virtualDeviceIdList.split(",").filter { it.isNotBlank() }.forEach {
            mask = mask or (0x80 shr (it.trim().toInt() - 1))
        }
        return byteArrayOf(mask.toByte(), time.toByte(), (time shr 8).toByte(), (time shr 16).toByte())
    }
}
