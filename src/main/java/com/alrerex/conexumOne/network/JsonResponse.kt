/*
 * Wraps a raw JSONObject payload with its status and message. isSuccess is true only for code 1 or
 * 200, so the defaults fail.
 */
package com.alrerex.conexumOne.network

import org.json.JSONObject
import java.io.Serializable

class JsonResponse(
    var statusCode: Int = 0,
    var message: String = "",
    var json: JSONObject = JSONObject()
) : Serializable {

    val isSuccess: Boolean get() {
        return statusCode == 1 || statusCode == 200
    }
}
