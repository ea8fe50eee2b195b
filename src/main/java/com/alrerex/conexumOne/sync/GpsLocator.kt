package com.alrerex.conexumOne.sync

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.LocationManager

/**
 * The last known position of the phone, read once when created: from GPS, else from the network
 * provider. Without a known position lat and lng stay 0.0; without the location permission the
 * constructor throws a SecurityException.
 */
@SuppressLint("MissingPermission")
class GpsLocator(activity: Activity) {
    var lat = 0.0
        private set
    var lng = 0.0
        private set

    init {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (location != null) {
            lat = location.latitude
            lng = location.longitude
        }
    }
}
