/*
 * Holds a list of string entries for fixed scenes with their status. isSuccess is true only for
 * code 1 or 200.
 */
package com.alrerex.conexumOne.network

import java.io.Serializable

class FixSceneResponse(
    var statusCode: Int = 0,
    var message: String = "",
    val fixSceneControlList: ArrayList<String> = ArrayList()
) : Serializable {

    val isSuccess: Boolean
        get() = statusCode == 1 || statusCode == 200
}
