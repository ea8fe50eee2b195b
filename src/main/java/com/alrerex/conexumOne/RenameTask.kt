/*
 * Runs the worker-thread part of a rename. It attaches the scene's stored keys and sends the scene
 * to the network API, along with the hardware info and the model's location count. It then hides
 * the Connecting dialog. Success reloads the list on the UI thread, and failure shows the error
 * dialog.
 */
package com.alrerex.conexumOne

import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.network.ConexumApi

internal class RenameTask(internal val listener:RenameListener):Runnable {
    override fun run() {
        // The list loads its scenes without their keys; the stored ones go with the new name.
        listener.scene.controlKeys = ArrayList(AppDatabase.getDatabase(listener.activity)!!.favoriteDao.getFavorites(listener.scene.macAddress, listener.scene.sceneId))
        val responseModel = ConexumApi(listener.activity).updateSceneControl(listener.scene,getCurrentHardwareInfo(listener.activity),DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(listener.activity).modelNumber).size)
        // showLoading posts its view work with runOnUiThread, so it can be called from this
        // worker.
        listener.activity.showLoading(false)
        if(responseModel.isSuccess) listener.activity.runOnUiThread(
            RenameRefreshTask(this)
        )
        else{
            listener.activity.showErrorDialog(responseModel.statusCode,responseModel.message)
        }
    }
}
