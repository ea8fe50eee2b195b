/*
 * Carries only a status code and a message. isSuccess accepts code 1 or 200.
 */
package com.alrerex.conexumOne.network

import java.io.Serializable

class MessageResponse(
    var statusCode: Int = 0,
    var message: String = ""
) : Serializable {

    val isSuccess: Boolean get() {
        return statusCode == 1 || statusCode == 200
    }
}
