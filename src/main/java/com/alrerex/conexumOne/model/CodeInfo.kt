package com.alrerex.conexumOne.model

/** A code number the cloud suggests for a device, with its rank. */
class CodeInfo(val codeNum: String, val codeRank: Int)
