package com.alrerex.conexumOne

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alrerex.conexumOne.cloud.CloudServer
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.connection.bluetoothutil.BtSmartService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.remote.SimulatedRemote
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app run as Android runs it, under Robolectric: the application has already started (and asked
 * for DeviceConnectionService); each service is created and bound by its name, the cloud replacement
 * answers on 127.0.0.1, a simulated remote is in reach, and each screen the app starts is created
 * from its intent.
 */
class AppRun(address: String = "0A:1B:2C:3D:4E:5F") {
    val app = RuntimeEnvironment.getApplication()
    val cloud = CloudServer().start()
    val remote: SimulatedRemote
    val db get() = AppDatabase.getDatabase(app)!!

    init {
        // The database singleton outlives a test's application: each run opens its own.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run { (get(null) as AppDatabase?)?.close(); set(null, null) }
        // So does FileProvider's cache of the first test's folders.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.run { (get(null) as HashMap<*, *>).clear() }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        remote = SimulatedRemote(address = address)
        bind(BtSmartService::class.java, null)
        val started = shadowOf(app).nextStartedService
        assertEquals(DeviceConnectionService::class.java.name, started.component!!.className)
        bind(DeviceConnectionService::class.java, started)
    }

    private fun <T : Service> bind(type: Class<T>, intent: Intent?) {
        val service = Robolectric.buildService(type, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, type), service.onBind(intent))
    }

    /** Location on and known: what the permission screen checks and stores. */
    fun locationOn() {
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.5; longitude = -74.25 })
    }

    /** The simulated remote stored as the current remote, logged in on the cloud replacement. */
    fun storeRemote(name: String = "Den", version: String = remote.firmwareRevision, address: String = remote.address): RemoteProfile {
        val token = ConexumApi(app).login(remote.masterKey, "SN-$address")!!.token
        val profile = RemoteProfile(address, remote.modelNumber, version, token, address.replace(":", ""), name, remote.masterKey)
        db.settingDao.insertSettings(profile)
        LocalPrefs(app).setCurrentRemoteAddress(address)
        return profile
    }

    /** The launcher entry SlashActivity, started as the launcher does. */
    fun launch(): Activity = start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SlashActivity::class.java))

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T = type.cast(start(intent.setClass(app, type)))!!

    /** The screen the app asked for last, started; null when it asked for none. */
    fun nextOrNull(): Activity? = shadowOf(app).nextStartedActivity?.let { start(it) }

    /** Waits for the app to ask for a screen of the type (passing over others) and starts it. */
    fun <T : Activity> next(type: Class<T>): T {
        var intent: Intent? = null
        waitFor("${type.simpleName} to be started") {
            intent = shadowOf(app).nextStartedActivity
            while (intent != null && intent!!.component?.className != type.name) intent = shadowOf(app).nextStartedActivity
            intent != null
        }
        return type.cast(start(intent!!))!!
    }

    fun idle(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds; cloud calls answer on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Waits until the wizard shows a fragment of the type and returns it. */
    inline fun <reified T : Fragment> shown(activity: FragmentActivity): T {
        waitFor(T::class.java.simpleName) { activity.supportFragmentManager.findFragmentById(android.R.id.content) is T }
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as T
    }

    fun close() {
        DeviceConnectionService.ConnectionRegistry.connections.values.toList()
            .forEach { DeviceConnectionService.ConnectionRegistry.removeConnection(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Keep-alive connections of the app's client may outlive the test.
        try { cloud.shutdown() } catch (e: java.io.IOException) { }
    }
}
