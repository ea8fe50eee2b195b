package com.alrerex.conexumOne

import android.app.Application
import android.content.Intent
import com.facebook.stetho.Stetho
import com.google.firebase.analytics.FirebaseAnalytics
import com.alrerex.conexumOne.connection.DeviceConnectionService

class MyApplication : Application() {

    override fun onCreate() {
        // Runs once per process, before any activity. The setup just below sits outside the try,
        // so a failure there still stops startup.
        super.onCreate()

        /**
         * Set-up Stetho entry
         */
        Stetho.initializeWithDefaults(this);

        /**
         * Set & Start device connection service
         */
        try {
            val svc = Intent(this, DeviceConnectionService::class.java)
            FirebaseAnalytics.getInstance(this)
            // startService can throw IllegalStateException when the app is not in the foreground
            // on newer Android versions. The catch lets startup continue.
            startService(svc)
        } catch (e: Exception) {
            // startup goes on if analytics or the service cannot be started
        }
    }

}
