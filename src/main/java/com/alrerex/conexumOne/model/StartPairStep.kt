/*
 * Serializable value holding a pairing step's id, name and icon.
 */
package com.alrerex.conexumOne.model

import java.io.Serializable

data class StartPairStep(val id: Int, val name: String, val icon: Int) : Serializable
