/*
 * Holds a list of DeviceRecord entries with their status and message. The isSuccess property is
 * true only for status code 1 or 200.
 */
package com.alrerex.conexumOne.network

import com.alrerex.conexumOne.model.DeviceRecord
import java.io.Serializable

class DeviceCodeResponse(
    var statusCode: Int = 0,
    var message: String = "",
    var deviceCodeList: ArrayList<DeviceRecord> = ArrayList()
) : Serializable {

    val isSuccess: Boolean get() {
        return statusCode == 1 || statusCode == 200
    }
}
