package com.alrerex.conexumOne.model

// Only name, address and code are kept; the other values are accepted and dropped.
class DeviceInfo(
    id: Int? = null,
    var name: String? = null,
    description: String? = null,
    var address: String? = null,
    type: String? = null,
    var code: String? = null,
    brand: String? = null,
    model: String? = null,
    category: String? = null,
    icon: String? = null,
    room: String? = null,
    location: String? = null,
    version: String? = null,
    isActive: Boolean? = null,
) {
    /**
     * Name, address and code get empty strings instead of null; the remaining arguments are
     * discarded by the primary constructor anyway.
     */
    constructor() : this(0, "", "", "", "", "", null, "", "", null, "", "", "", false)

    // Accepts a value without storing it.
    fun setBrand(brand: String?) {}

    // Accepts a value without storing it.
    fun setModel(model: String?) {}
}
