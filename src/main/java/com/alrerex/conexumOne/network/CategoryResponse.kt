/*
 * Holds a category-list reply with its status code and message. isSuccess is true only for code 1
 * or 200, so the defaults count as failure.
 */
package com.alrerex.conexumOne.network

import com.alrerex.conexumOne.model.Category
import java.io.Serializable

class CategoryResponse(
    var statusCode: Int = 0,
    var message: String = "",
    var categoryList: ArrayList<Category> = ArrayList()
) : Serializable {

    fun isSuccess(): Boolean {
        return statusCode == 1 || statusCode == 200
    }
}
