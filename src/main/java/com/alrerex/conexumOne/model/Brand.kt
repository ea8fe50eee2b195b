package com.alrerex.conexumOne.model

/** A brand of the cloud's code service; logo is the name folded for sorting. */
class Brand(val id: String, val name: String, val rank: Int) {
    var logo: String? = null
}
