/*
 * Holds a code-list reply with its status code and message. isSuccess is true only for code 1 or
 * 200, so the defaults count as failure.
 */
package com.alrerex.conexumOne.network

import com.alrerex.conexumOne.model.CodeInfo
import java.io.Serializable

class CodeResponse(
    var statusCode: Int = 0,
    var message: String = "",
    val codeList: ArrayList<CodeInfo> = ArrayList()
) : Serializable {

    fun isSuccess(): Boolean {
        return statusCode == 1 || statusCode == 200
    }
}
