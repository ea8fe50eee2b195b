package com.alrerex.conexumOne.network

import java.io.Serializable

class FixSceneResponse(
    var statusCode: Int = 0,
    var message: String = "",
    val fixSceneControlList: ArrayList<String> = ArrayList()
) : Serializable {

    /**
     * Status 1 or 200 is success; any other value fails.
     */
    fun isSuccess(): Boolean {
        return statusCode == 1 || statusCode == 200
    }

    /** The same check read as a property, as most callers do. */
    val isSuccess: Boolean @JvmName("success") get() = isSuccess()
}
