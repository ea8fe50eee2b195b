package com.alrerex.conexumOne.extender

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.SceneActivity
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.AppRun
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.model.SceneKey
import com.jasco.mytouchsmartrc.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SceneTest {
    private lateinit var rig: AppRun
    private val mac get() = rig.remote.address

    @After
    fun tearDown() = rig.close()

    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A TV on slot 1 with its power and volume-up codes, and scene 1 "Movie" pressing power. */
    private fun start(address: String) {
        rig = AppRun(address).apply { storeRemote() }
        rig.db.deviceDao.insertDevices(Device(mac, "1", "Living TV", "1", "101", "Alto", "US", "1011", "", 1))
        for ((key, ir) in listOf("13" to "11EE08F7", "16" to "11EE40BF"))
            rig.db.codeDao.insertCodes(DeviceRecord().apply {
                macAddress = mac; virtualDeviceId = "1"; name = "1011"; brandName = key; region = ir; online = true })
        rig.db.historyDao.insertHistory(Scene(mac, "1", "Movie", "0"))
        rig.db.favoriteDao.insertFavorite(SceneKey(mac, "1", 1, "13").apply { sceneId = "1"; order = "0" })
    }

    private fun connected() = DeviceConnectionService.ConnectionRegistry.connections[mac]?.state == 901
    private fun written() = rig.remote.customIr.lastOrNull() ?: ByteArray(0)
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** A dialog button's listener runs from the main looper. */
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        rig.idle()
    }

    private fun scenes(): SceneActivity {
        val activity = Robolectric.buildActivity(SceneActivity::class.java).setup().get()
        rig.waitFor("connection") { connected() }
        return activity
    }

    private fun sceneRow(activity: SceneActivity) =
        activity.findViewById<RecyclerView>(R.id.rvScene).findViewHolderForAdapterPosition(0)!!.itemView

    private fun editor(extras: Intent.() -> Unit = {}): ExtenderModeActivity {
        LocalPrefs(rig.app).setSceneGuideV2(true)
        return Robolectric.buildActivity(ExtenderModeActivity::class.java,
            Intent(rig.app, ExtenderModeActivity::class.java).apply(extras)).setup().get()
    }

    private fun powerKey(activity: ExtenderModeActivity): ImageButton {
        rig.waitFor("control page") { activity.supportFragmentManager.fragments.any { it is ControlDeviceFragment && it.view != null } }
        return activity.supportFragmentManager.fragments.first { it is ControlDeviceFragment }.requireView().findViewById(R.id.btnPower)
    }

    /** Next, then scene slot 1 when the scene is new, then the name. */
    private fun save(activity: ExtenderModeActivity, name: String, newScene: Boolean) {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_next))
        if (newScene) dialog().findViewById<ListView>(R.id.lv_dialog).let { it.performItemClick(it, 0, 0) }
        dialog().findViewById<EditText>(R.id.etName).setText(name)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun playSendsTheSceneToTheRemote() {
        start("0A:00:00:00:20:01")
        val activity = scenes()
        assertEquals("Scene 1, 1 Actions", sceneRow(activity).findViewById<TextView>(R.id.tvKeys).text)
        sceneRow(activity).findViewById<ImageView>(R.id.ivPlay).performClick()
        rig.waitFor("play") { written().contentEquals(byteArrayOf(0x81.toByte())) }
    }

    @Test
    fun renameGoesThroughTheCloudAndReloads() {
        start("0A:00:00:00:20:02")
        val activity = scenes()
        sceneRow(activity).findViewById<ImageView>(R.id.ivEditName).performClick()
        dialog().findViewById<EditText>(R.id.etName).setText("")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Scene name cannot be empty", ShadowToast.getTextOfLatestToast())
        sceneRow(activity).findViewById<ImageView>(R.id.ivEditName).performClick()
        dialog().findViewById<EditText>(R.id.etName).setText("Cinema")
        press(DialogInterface.BUTTON_POSITIVE)
        rig.waitFor("reload") { sceneRow(activity).findViewById<TextView>(R.id.tvName).text == "Cinema" }
        assertEquals("Cinema", rig.db.historyDao.getHistoryEntry(mac, "1").sceneName)
        assertTrue(rig.cloud.stored.values.any { it.toString().contains("Cinema") })
    }

    @Test
    fun deleteGoesThroughTheCloudThenTheRemote() {
        start("0A:00:00:00:20:03")
        val activity = scenes()
        sceneRow(activity).findViewById<ImageView>(R.id.ivDelete).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        rig.waitFor("delete") { written().contentEquals(byteArrayOf(1, 0)) }
        assertTrue(rig.db.historyDao.getHistory(mac).isEmpty())
        assertTrue(rig.db.favoriteDao.getFavorites(mac, "1").isEmpty())
    }

    @Test
    fun remoteNotAnsweringClosesTheScenesWithAnError() {
        start("0A:00:00:00:20:04")
        rig.remote.answering = false
        val activity = Robolectric.buildActivity(SceneActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newSceneOfAKeyAndADelayGoesToRemoteCloudAndDatabase() {
        start("0A:00:00:00:20:05")
        rig.db.historyDao.deleteHistory(mac)
        val activity = editor()
        powerKey(activity).performClick()
        val strip = activity.findViewById<RecyclerView>(R.id.rvScene)
        rig.waitFor("strip") { strip.findViewHolderForAdapterPosition(1) != null }
        strip.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        dialog().findViewById<EditText>(R.id.etName).setText("2")
        press(DialogInterface.BUTTON_POSITIVE)
        save(activity, "Evening", newScene = true)

        rig.waitFor("saved") { rig.db.favoriteDao.getFavorites(mac, "1").size == 2 }
        // Scene 1, two entries: slot 1 key 13, then a 2000 ms delay.
        assertArrayEquals(hex("0102010D0064000007D0"), written())
        assertEquals(listOf("1/13", "0/2.0"), rig.db.favoriteDao.getFavorites(mac, "1").sortedBy { it.order }
            .map { (if (it.deviceType == 1) it.virtualDeviceId else "0") + "/" + it.keyId })
        assertEquals("Evening", rig.db.historyDao.getHistoryEntry(mac, "1").sceneName)
        assertTrue(rig.cloud.stored.values.any { it.toString().contains("Evening") })
    }

    @Test
    fun editedSceneKeepsItsKeysAndSlot() {
        start("0A:00:00:00:20:06")
        val activity = editor { putExtra("sceneId", "1") }
        powerKey(activity).performClick()
        save(activity, "Movie", newScene = false)
        rig.waitFor("saved") { rig.db.favoriteDao.getFavorites(mac, "1").size == 2 }
        assertArrayEquals(hex("0102010D0064010D0064"), written())
    }

    @Test
    fun sceneHoldsAtMostTwentyActionsAndNeedsAName() {
        start("0A:00:00:00:20:07")
        rig.db.historyDao.deleteHistory(mac)
        val activity = editor()
        val power = powerKey(activity)
        repeat(21) { power.performClick() }
        assertEquals(activity.getString(R.string.alert_msg_reachMaxSceneAction),
            shadowOf(dialog()).message.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        save(activity, "", newScene = true)
        assertEquals("Scene name cannot be empty", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun extenderModeSendsTheTappedKey() {
        start("0A:00:00:00:20:08")
        val activity = editor { putExtra("isExtenderMode", true) }
        val power = powerKey(activity)
        rig.waitFor("connection") { connected() }
        power.performClick()
        rig.waitFor("key press") { rig.remote.keyPresses.isNotEmpty() }
        assertArrayEquals(hex("11EE08F7"), rig.remote.keyRecords[5 to 1])
    }
}
