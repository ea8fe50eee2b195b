/*
 * Serializable record of a key placed in a scene, identified by MAC address, virtual device id,
 * device type and key id, with an order and a scene id. toJson writes only the virtual device id,
 * the type (under "type"), the key id and the order.
 */
package com.alrerex.conexumOne.model

import java.io.Serializable

import org.json.JSONObject

class SceneKey : Serializable {
    val macAddress: String
    var virtualDeviceId: String = ""
    val deviceType: Int
    var keyId: String
    var order: String
    var sceneId: String

    constructor(macAddress: String, virtualDeviceId: String, deviceType: Int, keyId: String, order: String = "", sceneId: String = "") {
        this.macAddress = macAddress
        this.virtualDeviceId = virtualDeviceId
        this.deviceType = deviceType
        this.keyId = keyId
        this.order = order
        this.sceneId = sceneId
    }

    /**
     * Sets every string field to empty and the type to 0.
     */
    constructor() {
        this.macAddress = ""
        this.deviceType = 0
        this.keyId = ""
        this.order = ""
        this.sceneId = ""
    }

    // Accepts a value without storing it.
    fun setControlKey(controlKey: String) {}

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("virtualDeviceId", virtualDeviceId)
        json.put("type", deviceType)
        json.put("keyId", keyId)
        json.put("order", order)
        return json
    }
}
