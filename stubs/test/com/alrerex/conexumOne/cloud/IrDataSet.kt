/*
 * The small IR data set CloudServer (the stand-in for the cloud servers) answers from: a few device
 * categories, brands per category with their regional order, code numbers per brand with their rank,
 * and the key ids with IR data (hex) of each code number. Made up for the stand-in.
 */
package com.alrerex.conexumOne.cloud

object IrDataSet {
    class Brand(val id: String, val name: String, val order: Int)

    const val VERSION = "2.4.1"

    /** Category id to (short name, long name). */
    val categories = linkedMapOf(
        "1" to ("TV" to "Television"),
        "6" to ("DVD" to "DVD Player"),
        "10" to ("Audio" to "Audio Receiver / Sound Bar"))

    val brands = mapOf(
        "1" to listOf(Brand("101", "Alto", 2), Brand("102", "Brisa", 1), Brand("103", "Éclat", 3), Brand("104", "Fjord", 4)),
        "6" to listOf(Brand("601", "Cinema", 1), Brand("602", "Disca", 2)),
        "10" to listOf(Brand("1001", "Echo", 1)))

    /** "category/brand" to (code number, rank). */
    val codes = mapOf(
        "1/101" to listOf("1012" to 2, "1011" to 1, "1013" to 3),
        "1/102" to listOf("1021" to 1, "1022" to 2),
        "1/103" to listOf("1031" to 1),
        "1/104" to listOf("1041" to 1),
        "6/601" to listOf("6011" to 1, "6012" to 2),
        "6/602" to listOf("6021" to 1),
        "10/1001" to listOf("10011" to 1))

    val keyNames = mapOf("13" to "Power", "14" to "Input", "15" to "Mute", "16" to "Volume Up", "17" to "Volume Down")

    /** Code number to (key id, IR data). The first key is the one a smart search tests. */
    val irData = mapOf(
        "1011" to listOf("13" to "11EE08F7", "16" to "11EE40BF", "17" to "11EEC03F", "14" to "11EE20DF"),
        "1012" to listOf("13" to "12ED08F7", "16" to "12ED40BF", "17" to "12EDC03F", "14" to "12ED20DF"),
        "1013" to listOf("13" to "13EC08F7", "16" to "13EC40BF", "17" to "13ECC03F", "15" to "13EC906F"),
        "1021" to listOf("13" to "21DE0CF3", "16" to "21DE44BB", "17" to "21DEC43B"),
        "1022" to listOf("13" to "22DD0CF3", "16" to "22DD44BB", "17" to "22DDC43B"),
        "1031" to listOf("13" to "31CE01FE", "16" to "31CE817E", "17" to "31CE41BE"),
        "1041" to listOf("13" to "41BE04FB", "16" to "41BE847B"),
        "6011" to listOf("13" to "51AE10EF", "14" to "51AE50AF"),
        "6012" to listOf("13" to "52AD10EF", "14" to "52AD50AF"),
        "6021" to listOf("13" to "61DE18E7", "14" to "61DE58A7"),
        "10011" to listOf("13" to "A05F02FD", "16" to "A05F827D", "17" to "A05F42BD"))
}
