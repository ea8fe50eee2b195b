package com.alrerex.conexumOne.model

import java.io.Serializable

/** One device record the remote reports: its location, code type ("CL5" or "Cloud") and code. */
class RemoteIRData(val virtualDeviceId: String, val codeType: String, val codeNum: String) : Serializable
