package com.alrerex.conexumOne.jsetup

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.cloud.CloudServer
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.connection.bluetoothutil.BtSmartService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.remote.SimulatedRemote
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The cloud replacement, a simulated remote stored as the current remote, and the app's services bound. */
class RemoteRig(address: String) {
    val app = RuntimeEnvironment.getApplication()
    val cloud = CloudServer().start()
    val remote: SimulatedRemote
    val db get() = AppDatabase.getInstance(app)!!

    init {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        remote = SimulatedRemote(address = address)
        val bluetooth = Robolectric.setupService(BtSmartService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BtSmartService::class.java), bluetooth.onBind(null))
        val service = Robolectric.setupService(DeviceConnectionService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DeviceConnectionService::class.java), service.onBind(null))
        val token = ConexumApi(app).login(remote.masterKey, "SN-$address")!!.token
        db.settingDao().insertSettings(RemoteProfile(address, remote.modelNumber, remote.firmwareRevision, token, "SN-$address", "Den", remote.masterKey))
        LocalPrefs(app).setCurrentRemoteAddress(address)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the main looper until the condition holds; cloud calls answer on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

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
