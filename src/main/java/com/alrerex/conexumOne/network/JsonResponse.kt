package com.alrerex.conexumOne.network

import org.json.JSONObject
import java.io.Serializable

class JsonResponse(
    var statusCode: Int = 0,
    var message: String = "",
    var jsonObject: JSONObject = JSONObject()
) : Serializable {

    /**
     * Success means statusCode 1 or 200; the default 0 is failure.
     */
    fun isSuccess(): Boolean {
        return statusCode == 1 || statusCode == 200
    }
}
