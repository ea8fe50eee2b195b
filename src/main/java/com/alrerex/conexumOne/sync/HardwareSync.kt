/*
 * Writes a hardware profile with its devices and scenes into the local database, and deletes
 * stored devices whose remote record has code type CL5. saveHardwareSync stores the profile and
 * upserts or deletes devices that map to a location slot. It then replaces the history and
 * favorites for that MAC address. Each database call is skipped when getDatabase returns null.
 */
package com.alrerex.conexumOne.sync

import android.content.Context

import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.RemoteIRData
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.model.Scene

class HardwareSync {
    companion object Operations {
        fun saveHardwareSync(
            hardwareInfo: RemoteProfile,
            ctx: Context,
            deviceList: ArrayList<Device>,
            sceneList: ArrayList<Scene>
        ) {
            // Without a MAC address nothing is saved. With an empty device list the profile is
            // stored, but history and favorites stay untouched.
            if (hardwareInfo.isMacAddressEmpty()) {
                return
            }
            AppDatabase.getDatabase(ctx)?.settingDao?.insertSetting(hardwareInfo)
            if (deviceList.isEmpty()) {
                return
            }
            val locationArray = DeviceHelper.getDeviceLocations(hardwareInfo.modelNumber)
            for (device in deviceList) {
                device.macAddress = hardwareInfo.macAddress
                // virtualDeviceId is one-based, so id "3" checks locationArray[2]. Devices whose
                // slot is out of range or empty are skipped. A non-numeric id throws
                // NumberFormatException.
                if (device.virtualDeviceId.isNotEmpty() &&
                    device.virtualDeviceId.toInt() - 1 < locationArray.size &&
                    locationArray[device.virtualDeviceId.toInt() - 1].isNotEmpty()
                ) {
                    if (device.isCategoryUnset()) {
                        AppDatabase.getDatabase(ctx)?.deviceDao?.deleteDevice(device)
                    } else if (AppDatabase.getDatabase(ctx)?.deviceDao?.getDevice(device.macAddress, device.virtualDeviceId) != null) {
                        AppDatabase.getDatabase(ctx)?.deviceDao?.updateDevices(device)
                    } else {
                        AppDatabase.getDatabase(ctx)?.deviceDao?.insertDevices(device)
                    }
                }
            }
            // History and favorites for this MAC are cleared first, so the scene list fully
            // replaces them.
            AppDatabase.getDatabase(ctx)?.historyDao?.deleteHistory(hardwareInfo.macAddress)
            AppDatabase.getDatabase(ctx)?.favoriteDao?.deleteFavorites(hardwareInfo.macAddress)
            for (scene in sceneList) {
                AppDatabase.getDatabase(ctx)?.historyDao?.insertHistory(scene)
                for (controlKey in scene.controlKeys) {
                    AppDatabase.getDatabase(ctx)?.favoriteDao?.insertFavorite(controlKey)
                }
            }
        }

        fun deleteCl5Devices(hardwareInfo: RemoteProfile, ctx: Context, remoteDeviceList: ArrayList<RemoteIRData>): Boolean {
            var updated = false
            if (remoteDeviceList.isEmpty()) {
                return false
            }
            val deviceDao = AppDatabase.getDatabase(ctx)?.deviceDao
            for (remoteDevice in remoteDeviceList) {
                val existingDevice =
                    deviceDao?.getDevice(hardwareInfo.macAddress, remoteDevice.virtualDeviceId)
                // The result is true when at least one device was deleted.
                if (existingDevice != null && remoteDevice.codeType == "CL5") {
                    deviceDao?.deleteDevice(existingDevice)
                    updated = true
                }
            }
            return updated
        }
    }
}
