/*
 * Builds Firebase Analytics events that describe what the user does with the remote and its
 * devices. Every public log method starts from buildBaseBundle, which adds the remote's MAC
 * address, its model number and the stored latitude and longitude. Each method then adds an
 * integer eventId and its own fields, and sends the bundle with logEvent. The RemoteProfile is
 * fixed when the logger is built and shared by all events. Location is read again from LocalPrefs
 * on every call, so a changed location shows up in the next event. The methods can be called in
 * any order.
 */
package com.alrerex.conexumOne.network

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.SceneKey
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.model.Scene
import org.json.JSONArray

/**
 * The Firebase instance and LocalPrefs are obtained once in init and reused by every log call.
 */
class AnalyticsLogger(ctx: Context, private val hardwareInfo: RemoteProfile) {
    private val context: Context
    private val analytics: FirebaseAnalytics
    private val remoteHelper: LocalPrefs

    init {
        context = ctx
        analytics = FirebaseAnalytics.getInstance(ctx)
        remoteHelper = LocalPrefs(ctx)
    }

    /**
     * Sends eventId 3 with the full description of the device: code, category, name, brand, rank
     * and virtual device id.
     */
    fun logTroubleshooting(device: Device) {
        val troubleshooting = buildBaseBundle()
        troubleshooting.putInt("eventId", 3)
        troubleshooting.putString("irDbVersion", device.dbVersion)
        troubleshooting.putString("irCodeNumber", device.codeNum)
        troubleshooting.putString("deviceTypeId", device.categoryId)
        troubleshooting.putString("deviceType", DeviceHelper.getCategoryName(context, device.categoryId))
        troubleshooting.putString("deviceName", device.name)
        troubleshooting.putString("brandName", device.brandName)
        troubleshooting.putString("brandId", device.brandId)
        troubleshooting.putInt("irCodeRank", device.codeRank)
        troubleshooting.putString("virtualDeviceId", device.virtualDeviceId)
        analytics.logEvent("Troubleshooting", troubleshooting)
    }

    // Common parameters attached to every event: remote identity and last known location
    private fun buildBaseBundle(): Bundle {
        val base = Bundle()
        base.putString("source", hardwareInfo.macAddress)
        base.putString("extenderType", hardwareInfo.modelNumber)
        // Both strings are parsed before either value is written. If one parse throws, for example
        // on an empty or non-numeric string, both keys are set to 0.0, so every event still
        // carries latitude and longitude.
        try {
            val latitude = remoteHelper.locationLat.toDouble()
            val longitude = remoteHelper.locationLng.toDouble()
            base.putDouble("latitude", latitude)
            base.putDouble("longitude", longitude)
        } catch (e: Exception) {
            e.printStackTrace()
            base.putDouble("latitude", 0.0)
            base.putDouble("longitude", 0.0)
        }

        return base
    }

    /**
     * When on is false, every device field is sent as an empty string and defaultDevice is never
     * read, so the default Device() only stands in for the off case.
     */
    fun logMasterVolume(on: Boolean, defaultDevice: Device = Device()) {
        val masterVolume = buildBaseBundle()
        masterVolume.putInt("isMasterVolume", if (on) 1 else 0)
        masterVolume.putString("deviceTypeId", if (on) defaultDevice.categoryId else "")
        masterVolume.putString("deviceType", if (on) DeviceHelper.getCategoryName(context, defaultDevice.categoryId) else "")
        masterVolume.putString("brandName", if (on) defaultDevice.brandName else "")
        masterVolume.putString("brandId", if (on) defaultDevice.brandId else "")
        masterVolume.putInt("eventId", 6)
        analytics.logEvent("MasterVolume", masterVolume)
    }

    /**
     * Sends eventId 2. The action is InitialSetup when isInitWizard is true and SecondSetup
     * otherwise. timeValue is passed on unchanged, and no unit is applied here.
     */
    fun logDeviceSetupTime(isInitWizard: Boolean, timeValue: Int) {
        val deviceSetupTime = buildBaseBundle()
        deviceSetupTime.putInt("eventId", 2)
        deviceSetupTime.putInt("duration", timeValue)
        deviceSetupTime.putString("action", if (isInitWizard) "InitialSetup" else "SecondSetup")
        analytics.logEvent("DeviceSetupTime", deviceSetupTime)
    }

    /**
     * Sends eventId 1 with the same device fields as troubleshooting. The brand name is written
     * twice, under content_type and under brandName.
     */
    fun logConfigurations(device: Device) {
        val configurations = this.buildBaseBundle()
        configurations.putInt("eventId", 1)
        configurations.putString("irDbVersion", device.dbVersion)
        configurations.putString("irCodeNumber", device.codeNum)
        configurations.putString("deviceTypeId", device.categoryId)
        configurations.putString("deviceType", DeviceHelper.getCategoryName(context, device.categoryId))
        configurations.putString("deviceName", device.name)
        configurations.putString("content_type", device.brandName)
        configurations.putString("brandId", device.brandId)
        configurations.putString("brandName", device.brandName)
        configurations.putInt("irCodeRank", device.codeRank)
        configurations.putString("virtualDeviceId", device.virtualDeviceId)
        analytics.logEvent("Configurations", configurations)
    }

    /**
     * Sends eventId 15. "actions" counts every key, "delays" counts keys of type 2, and "devices"
     * is a JSON array string of the distinct virtualDeviceIds of type 1 keys, kept in first-seen
     * order. For example, the keys [type 1 A, type 2, type 1 A, type 1 B] give actions 4, delays 1
     * and devices ["A","B"]. Keys of any other type count only toward actions.
     */
    fun logSceneControl(sceneControl: Scene) {
        val sceneBundle = this.buildBaseBundle()
        sceneBundle.putInt("eventId", 15)
        sceneBundle.putString("sceneId", sceneControl.sceneId)
        // deviceList is only used to check for duplicates, while deviceIdArr builds the string
        // that is sent.
        val deviceList = ArrayList<String>()
        val deviceIdArr = JSONArray()
        var delay = 0
        val iterator: Iterator<SceneKey> = sceneControl.controlKeys.iterator()

        // The body of the outer loop ends in return, so it runs exactly once after the inner loop
        // has used up the iterator.
        while (true) {
            // Type 2 entries are delays; type 1 entries are device keys, counted once per device
            while (iterator.hasNext()) {
                val key = iterator.next()
                if (key.deviceType == 2) {
                    ++delay
                } else if (key.deviceType == 1 && !deviceList.contains(key.virtualDeviceId)) {
                    deviceList.add(key.virtualDeviceId)
                    deviceIdArr.put(key.virtualDeviceId)
                }
            }

            sceneBundle.putInt("actions", sceneControl.controlKeys.size)
            sceneBundle.putString("devices", deviceIdArr.toString())
            sceneBundle.putInt("delays", delay)
            analytics.logEvent("SceneControl", sceneBundle)
            return
        }
    }

    /**
     * Maps each known support action name to its eventId. Any other name gets -1 and is still
     * logged.
     */
    fun logSupportAction(actionName: String) {
        var eventId: Int
        when (actionName) {
            "RegisterRemote" -> {
                eventId = 12
            }

            "SupportCall" -> {
                eventId = 7
            }

            "SupportManualSetupVideo" -> {
                eventId = 10
            }

            "SwitchRemote" -> {
                eventId = 5
            }

            "FindMyRemote" -> {
                eventId = 4
            }

            "SupportFaq" -> {
                eventId = 11
            }

            "SupportRemoteCodeList" -> {
                eventId = 9
            }

            "SupportWebsite" -> {
                eventId = 8
            }

            else -> {
                eventId = -1
            }
        }

        val extras = this.buildBaseBundle()
        extras.putInt("eventId", eventId)
        // The caller's actionName is used unchanged as the Firebase event name.
        analytics.logEvent(actionName, extras)
    }

    /**
     * Sends eventId 14 under DeviceSetupFailed_HowTo. Unlike the configuration events, it sends
     * only the database version, the category and the brand fields.
     */
    fun logDeviceSetupFailed(device: Device) {
        val deviceSetupFailed = this.buildBaseBundle()
        deviceSetupFailed.putInt("eventId", 14)
        deviceSetupFailed.putString("irDbVersion", device.dbVersion)
        deviceSetupFailed.putString("deviceTypeId", device.categoryId)
        deviceSetupFailed.putString("deviceType", DeviceHelper.getCategoryName(context, device.categoryId))
        deviceSetupFailed.putString("brandName", device.brandName)
        deviceSetupFailed.putString("brandId", device.brandId)
        analytics.logEvent("DeviceSetupFailed_HowTo", deviceSetupFailed)
    }

    /**
     * Sends eventId 13. The level is passed through without any range check.
     */
    fun logBuzzerVolume(level: Int) {
        val buzzerVolume = this.buildBaseBundle()
        buzzerVolume.putInt("eventId", 13)
        buzzerVolume.putInt("buzzerLevel", level)
        analytics.logEvent("BuzzerVolume", buzzerVolume)
    }
}
