/*
 * Holds three parallel-named lists of code numbers, brand ids and brand names with their status.
 * isSuccess is true only when the status code is 1 or 200.
 */
package com.alrerex.conexumOne.network

import java.io.Serializable

class IdListResponse(
    var statusCode: Int = 0,
    var message: String = "",
    val codeNums: ArrayList<String> = ArrayList(),
    val brandIds: ArrayList<String> = ArrayList(),
    val brandName: ArrayList<String> = ArrayList()
) : Serializable {

    val isSuccess: Boolean get() {
        return statusCode == 1 || statusCode == 200
    }
}
