/*
 * Carries a returned database version with its status and message. isSuccess accepts only code 1
 * or 200.
 */
package com.alrerex.conexumOne.network

import java.io.Serializable

class DbVersionResponse(
    var statusCode: Int = 0,
    var message: String = "",
    var dbVersion: String = ""
) : Serializable {

    fun isSuccess(): Boolean {
        return statusCode == 1 || statusCode == 200
    }
}
