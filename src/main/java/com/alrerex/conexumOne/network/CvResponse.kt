/*
 * Carries a returned cvId with its status and message. The isSuccess property accepts only code 1
 * or 200.
 */
package com.alrerex.conexumOne.network

import java.io.Serializable

class CvResponse(
    var statusCode: Int = 0,
    var message: String = "",
    var cvId: String = ""
) : Serializable {

    val isSuccess: Boolean get() {
        return statusCode == 1 || statusCode == 200
    }
}
