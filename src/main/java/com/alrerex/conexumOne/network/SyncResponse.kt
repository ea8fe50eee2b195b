/*
 * Bundles one sync reply: the device list, the remote's RemoteProfile and the scene list, with a
 * status code and message. isSuccess is true only for code 1 or 200, so a default-built instance
 * counts as failure.
 */
package com.alrerex.conexumOne.network

import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.model.Scene
import java.io.Serializable

class SyncResponse(
    var statusCode: Int = 0,
    var message: String = "",
    var deviceList: ArrayList<Device> = ArrayList(),
    var hardwareInfo: RemoteProfile = RemoteProfile(),
    var sceneList: ArrayList<Scene> = ArrayList()
) : Serializable {

    val isSuccess: Boolean
        get() = statusCode == 1 || statusCode == 200
}
