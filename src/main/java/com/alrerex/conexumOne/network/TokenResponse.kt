/*
 * Carries a token and its status code. Unlike the other response classes, it defines no success
 * check.
 */
package com.alrerex.conexumOne.network

import java.io.Serializable

class TokenResponse(
    var statusCode: Int = 0,
    var token: String = ""
) : Serializable
