/*
 * Wraps the private SharedPreferences file "localData". Each getter reads one key and gives a
 * default when the key is unset. Each setter writes one key with apply(), which updates memory at
 * once and writes to disk in the background. All instances open the same file, so they see the
 * same values.
 */
package com.alrerex.conexumOne

import android.content.Context
import android.content.SharedPreferences

class LocalPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("localData", Context.MODE_PRIVATE)!!

    /**
     * Always true; it does not look at the preferences.
     */
    val isAvailable: Boolean
        get() = true
    val isEulaAccepted: Boolean
        get() = prefs.getBoolean("AcceptEULA", false)
    /**
     * A different JVM name keeps this function from clashing with the property getter of the same
     * Kotlin name.
     */
    @JvmName("eulaAccepted") fun isEulaAccepted(): Boolean = isEulaAccepted
    val currentRemoteAddress: String?
        get() = prefs.getString("currentRemoteAddress", "")
    val isDebugMode: Boolean
        get() = prefs.getBoolean("debugMode", false)
    val isSetupComplete: Boolean
        get() = prefs.getBoolean("setupComplete", false)
    /**
     * Coordinates are stored as strings, so callers must parse them. When the key is unset, "0" is
     * returned.
     */
    val locationLat: String
        get() = prefs.getString("locationLat", "0") ?: "0"
    val locationLng: String
        get() = prefs.getString("locationLng", "0") ?: "0"
    fun isPairOta(): Boolean = prefs.getBoolean("pairOTA", false)
    val isSceneGuideV2: Boolean
        get() = prefs.getBoolean("SceneGuideV2", false)

    fun setEulaAccepted(value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("AcceptEULA", value)
        editor.apply()
    }

    fun setCurrentRemoteAddress(currentRemote: String) {
        val editor = prefs.edit()
        editor.putString("currentRemoteAddress", currentRemote)
        editor.apply()
    }

    fun setDebugMode(value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("debugMode", value)
        editor.apply()
    }

    fun setSetupComplete(value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("setupComplete", value)
        editor.apply()
    }

    /**
     * Stored as Double.toString, for example 37.5 becomes "37.5".
     */
    fun setLocationLat(d: Double) {
        val editor = prefs.edit()
        editor.putString("locationLat", d.toString())
        editor.apply()
    }

    fun setLocationLng(d: Double) {
        val editor = prefs.edit()
        editor.putString("locationLng", d.toString())
        editor.apply()
    }

    fun setPairOta(pairOta: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("pairOTA", pairOta)
        editor.apply()
    }

    fun setSceneGuideV2(value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("SceneGuideV2", value)
        editor.apply()
    }
}
