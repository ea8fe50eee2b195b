package com.alrerex.conexumOne.model

/** A device category of the cloud's code service. An empty id stands for "other categories". */
class Category(val id: String, val name: String, val icon: Int = 0) {
    fun isIdEmpty(): Boolean = id.isEmpty()
}
