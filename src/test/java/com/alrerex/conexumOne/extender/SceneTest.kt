/*
 * Runs the scene screens end to end under Robolectric with AppRun's simulated remote, cloud
 * replacement and database. Most tests call start to store a remote, a TV and scene 1. They then
 * open SceneActivity to play, rename or delete rows, or ExtenderModeActivity to build and save
 * scenes. Results are checked in three places: the bytes the remote received through customIr, the
 * database rows, and the scene list held by the cloud replacement. Replies arrive later than the
 * clicks, so checks poll with rig.waitFor and dialog clicks go through press.
 */
package com.alrerex.conexumOne.extender

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.OptionActivity
import com.alrerex.conexumOne.SceneActivity
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.AppRun
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.DeviceTimer
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.model.SceneKey
import com.alrerex.conexumOne.network.ConexumApi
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

    /**
     * Turns a hex string into bytes two digits at a time. toByte wraps values above 0x7F, so "D0"
     * gives 208 and then -48, the same as 0xD0.toByte().
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A TV on slot 1 with its power and volume-up codes, and scene 1 "Movie" pressing power. */
    private fun start(address: String) {
        // Each test passes its own address, so rows, cloud entries and registry connections keyed
        // by address stay apart between tests.
        rig = AppRun(address).apply { storeRemote() }
        rig.db.deviceDao.insertDevices(Device(mac, "1", "Living TV", "1", "101", "Alto", "US", "1011", "", 1))
        for ((key, ir) in listOf("13" to "11EE08F7", "16" to "11EE40BF"))
            rig.db.codeDao.insertCodes(DeviceRecord().apply {
                macAddress = mac; virtualDeviceId = "1"; codeNum = "1011"; keyId = key; irData = ir; primary = true })
        rig.db.historyDao.insertHistory(Scene(mac, "1", "Movie", "0"))
        rig.db.favoriteDao.insertFavorite(SceneKey(mac, "1", 1, "13").apply { sceneId = "1"; order = "0" })
    }

    /**
     * The connection is looked up by address in the shared registry, and a missing one counts as
     * not connected.
     */
    private fun connected() = DeviceConnectionService.ConnectionRegistry.connections[mac]?.state == 901
    /**
     * Empty when nothing has been written yet, so a contentEquals check keeps waiting instead of
     * throwing.
     */
    private fun written() = rig.remote.customIr.lastOrNull() ?: ByteArray(0)
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** A dialog button's listener runs from the main looper. */
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        rig.idle()
    }

    private fun scenes(): SceneActivity {
        // Waiting for the connection here lets the row actions below reach a ready remote.
        val activity = Robolectric.buildActivity(SceneActivity::class.java).setup().get()
        rig.waitFor("connection") { connected() }
        return activity
    }

    private fun sceneRow(activity: SceneActivity, position: Int = 0): View {
        val rows = activity.findViewById<RecyclerView>(R.id.rvScene)
        // Measures and lays out the list by hand at 1000 x 3000 so the requested row has a bound
        // view holder.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Each scene on the cloud replacement, by name, with its number of keys. */
    private fun cloudScenes(): Map<String, Int> {
        // single expects the cloud replacement to hold exactly one record. Two scenes with the
        // same name would collapse into one map key.
        val scenes = rig.cloud.stored.values.single().getJSONArray("sceneList")
        return (0 until scenes.length()).map { scenes.getJSONObject(it) }
            .associate { it.optString("sceneName") to it.getJSONArray("sceneControlKeys").length() }
    }

    private fun editor(extras: Intent.() -> Unit = {}): ExtenderModeActivity {
        // Set before the activity is built so its setup already sees the flag.
        LocalPrefs(rig.app).setSceneGuideV2(true)
        return Robolectric.buildActivity(ExtenderModeActivity::class.java,
            Intent(rig.app, ExtenderModeActivity::class.java).apply(extras)).setup().get()
    }

    private fun powerKey(activity: ExtenderModeActivity): ImageButton {
        // The power button lives in a ControlDeviceFragment whose view appears later, so the test
        // waits for it.
        rig.waitFor("control page") { activity.supportFragmentManager.fragments.any { it is ControlDeviceFragment && it.view != null } }
        return activity.supportFragmentManager.fragments.first { it is ControlDeviceFragment }.requireView().findViewById(R.id.btnPower)
    }

    /** Next, then scene slot 1 when the scene is new, then the name. */
    private fun save(activity: ExtenderModeActivity, name: String, newScene: Boolean) {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_next))
        // performItemClick on position 0 picks the first list entry; an edited scene skips this
        // dialog.
        if (newScene) dialog().findViewById<ListView>(R.id.lv_dialog).let { it.performItemClick(it, 0, 0) }
        dialog().findViewById<EditText>(R.id.etName).setText(name)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun playSendsTheSceneToTheRemote() {
        start("0A:00:00:00:20:01")
        val activity = scenes()
        // The row label counts scene 1's single stored key.
        assertEquals("Scene 1, 1 Actions", sceneRow(activity).findViewById<TextView>(R.id.tvKeys).text)
        sceneRow(activity).findViewById<ImageView>(R.id.ivPlay).performClick()
        // Playing writes a single byte to the remote.
        rig.waitFor("play") { written().contentEquals(byteArrayOf(0x81.toByte())) }
    }

    @Test
    fun renameGoesThroughTheCloudAndReloads() {
        start("0A:00:00:00:20:02")
        val activity = scenes()
        sceneRow(activity).findViewById<ImageView>(R.id.ivEditName).performClick()
        // An empty name is refused with a toast, and the second attempt uses a real name.
        dialog().findViewById<EditText>(R.id.etName).setText("")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Scene name cannot be empty", ShadowToast.getTextOfLatestToast())
        sceneRow(activity).findViewById<ImageView>(R.id.ivEditName).performClick()
        dialog().findViewById<EditText>(R.id.etName).setText("Cinema")
        press(DialogInterface.BUTTON_POSITIVE)
        rig.waitFor("reload") { sceneRow(activity).findViewById<TextView>(R.id.tvName).text == "Cinema" }
        // The new name reaches the database and the cloud replacement, not only the row.
        assertEquals("Cinema", rig.db.historyDao.getHistoryEntry(mac, "1").sceneName)
        assertTrue(rig.cloud.stored.values.any { it.toString().contains("Cinema") })
    }

    @Test
    fun deleteGoesThroughTheCloudThenTheRemote() {
        start("0A:00:00:00:20:03")
        val activity = scenes()
        sceneRow(activity).findViewById<ImageView>(R.id.ivDelete).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // The remote write is awaited first, and the database rows are checked only after it.
        rig.waitFor("delete") { written().contentEquals(byteArrayOf(1, 0)) }
        assertTrue(rig.db.historyDao.getHistory(mac).isEmpty())
        assertTrue(rig.db.favoriteDao.getFavorites(mac, "1").isEmpty())
    }

    @Test
    fun scenesKeepTheirKeysThroughRenameDeleteAndTimersAndAfterARestart() {
        start("0A:00:00:00:20:09")
        // Firmware V40 is set on the simulated remote before the screen connects.
        rig.remote.firmwareRevision = "V40"
        rig.db.historyDao.insertHistory(Scene(mac, "2", "Night", "0"))
        // Scene 2 gets three copies of key 16 with orders 0 to 2 and scene 3 a single key 13,
        // giving rows at positions 0, 1 and 2.
        for (order in 0..2) rig.db.favoriteDao.insertFavorite(SceneKey(mac, "1", 1, "16", "$order", "2"))
        rig.db.historyDao.insertHistory(Scene(mac, "3", "Film", "0"))
        rig.db.favoriteDao.insertFavorite(SceneKey(mac, "1", 1, "13", "0", "3"))
        val activity = scenes()
        sceneRow(activity, 1).findViewById<ImageView>(R.id.ivEditName).performClick()
        dialog().findViewById<EditText>(R.id.etName).setText("Late Night")
        press(DialogInterface.BUTTON_POSITIVE)
        rig.waitFor("rename") { sceneRow(activity, 1).findViewById<TextView>(R.id.tvName).text == "Late Night" }
        // The cloud copy keeps each scene's key count through the rename: 1, 3 and 1.
        assertEquals(mapOf("Movie" to 1, "Late Night" to 3, "Film" to 1), cloudScenes())

        sceneRow(activity, 2).findViewById<ImageView>(R.id.ivDelete).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // Deleting the Film row leaves two scenes locally and in the cloud.
        rig.waitFor("delete") { rig.db.historyDao.getHistory(mac).size == 2 }
        val kept = mapOf("Movie" to 1, "Late Night" to 3)
        assertEquals(kept, cloudScenes())

        val profile = rig.db.settingDao.getSetting(mac)
        val timer = DeviceTimer(mac, "1", 300)
        // Timers are saved into the same cloud record as the scenes, so the scene counts must
        // survive both the save and the delete.
        assertTrue(ConexumApi(rig.app).saveDeviceTimer(timer, profile, 6).isSuccess)
        assertEquals(kept, cloudScenes())
        assertEquals(300, rig.cloud.stored.values.single().getJSONArray("timerList").getJSONObject(0).getInt("time"))
        assertTrue(ConexumApi(rig.app).deleteDeviceTimer(timer, profile, 6).isSuccess)
        assertEquals(kept, cloudScenes())

        // The next start's sync replaces the local scenes with the cloud's.
        val dashboard = Robolectric.buildActivity(OptionActivity::class.java).setup().get()
        // The battery label turning visible is taken as the end of the start-up sync.
        rig.waitFor("the start-up sync") { dashboard.findViewById<TextView>(R.id.tvBattery).visibility == View.VISIBLE }
        assertEquals(kept, rig.db.historyDao.getHistory(mac).associate { it.sceneName to rig.db.favoriteDao.getFavorites(mac, it.sceneId).size })
        // A fresh SceneActivity shows the synced scene 2 with its three keys.
        assertEquals("Scene 2, 3 Actions", sceneRow(scenes(), 1).findViewById<TextView>(R.id.tvKeys).text)
    }

    @Test
    fun remoteNotAnsweringClosesTheScenesWithAnError() {
        start("0A:00:00:00:20:04")
        rig.remote.answering = false
        val activity = Robolectric.buildActivity(SceneActivity::class.java).setup().get()
        // 40 s of idle time lets the connection attempts run out and the error dialog appear; its
        // negative button closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newSceneOfAKeyAndADelayGoesToRemoteCloudAndDatabase() {
        start("0A:00:00:00:20:05")
        // Scene 1 is removed so the new scene can take slot 1.
        rig.db.historyDao.deleteHistory(mac)
        val activity = editor()
        powerKey(activity).performClick()
        val strip = activity.findViewById<RecyclerView>(R.id.rvScene)
        rig.waitFor("strip") { strip.findViewHolderForAdapterPosition(1) != null }
        // Position 1 is the entry after the power key in the strip. Its dialog takes seconds, so 2
        // becomes the 2000 ms delay in the bytes below.
        strip.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        dialog().findViewById<EditText>(R.id.etName).setText("2")
        press(DialogInterface.BUTTON_POSITIVE)
        save(activity, "Evening", newScene = true)

        rig.waitFor("saved") { rig.db.favoriteDao.getFavorites(mac, "1").size == 2 }
        // Scene 1, two entries: slot 1 key 13, then a 2000 ms delay.
        assertArrayEquals(hex("0102010D0064000007D0"), written())
        // Delay entries are stored with a device type other than 1 and the seconds as the key,
        // here "2.0", while key entries keep their slot.
        assertEquals(listOf("1/13", "0/2.0"), rig.db.favoriteDao.getFavorites(mac, "1").sortedBy { it.order }
            .map { (if (it.deviceType == 1) it.virtualDeviceId else "0") + "/" + it.keyId })
        assertEquals("Evening", rig.db.historyDao.getHistoryEntry(mac, "1").sceneName)
        assertTrue(rig.cloud.stored.values.any { it.toString().contains("Evening") })
    }

    @Test
    fun delayDialogTakesTheEditedNumberAndNeedsNoDevice() {
        rig = AppRun("0A:00:00:00:20:10").apply { storeRemote() }
        val activity = editor()
        val strip = activity.findViewById<RecyclerView>(R.id.rvScene)
        fun tapAddEntry() {
            rig.waitFor("strip") { strip.findViewHolderForAdapterPosition(strip.adapter!!.itemCount - 1) != null }
            strip.findViewHolderForAdapterPosition(strip.adapter!!.itemCount - 1)!!.itemView.performClick()
        }
        tapAddEntry()
        // Confirming without a number adds nothing, so the strip keeps only its add entry.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, strip.adapter!!.itemCount)
        tapAddEntry()
        val seconds = dialog().findViewById<EditText>(R.id.etName)
        seconds.setText("2")
        // Inserting 9 in front of 2 is refused and the text stays 2, while replacing the digit
        // with 15 is accepted.
        seconds.text.insert(0, "9")
        assertEquals("2", seconds.text.toString())
        seconds.text.replace(0, 1, "15")
        assertEquals("15", seconds.text.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        // The strip shows the delay as 15.0s at position 0, ahead of the add entry.
        rig.waitFor("the delay") { strip.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.btnText)?.text == "15.0s" }
    }

    @Test
    fun codesThatCannotBeFetchedShowAnError() {
        start("0A:00:00:00:20:11")
        // A second device on slot 2 has code 9999, which the cloud replacement cannot supply, so
        // the editor shows an error dialog.
        rig.db.deviceDao.insertDevices(Device(mac, "2", "Den Box", "2", "201", "Brisa", "US", "9999", "", 1))
        val activity = editor()
        rig.waitFor("the error") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editedSceneKeepsItsKeysAndSlot() {
        start("0A:00:00:00:20:06")
        val activity = editor { putExtra("sceneId", "1") }
        powerKey(activity).performClick()
        save(activity, "Movie", newScene = false)
        rig.waitFor("saved") { rig.db.favoriteDao.getFavorites(mac, "1").size == 2 }
        // The existing key 13 and the newly tapped power key, also slot 1 key 13, are written in
        // that order for scene 1.
        assertArrayEquals(hex("0102010D0064010D0064"), written())
    }

    @Test
    fun sceneHoldsAtMostTwentyActionsAndNeedsAName() {
        start("0A:00:00:00:20:07")
        rig.db.historyDao.deleteHistory(mac)
        val activity = editor()
        val power = powerKey(activity)
        // 21 taps is one past the twenty-action limit, and the limit dialog is expected after
        // them.
        repeat(21) { power.performClick() }
        assertEquals(activity.getString(R.string.alert_msg_reachMaxSceneAction),
            shadowOf(dialog()).message.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        // The empty name is refused after the slot has been chosen.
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
        // In extender mode the tapped power code is expected in the remote's key record for 5 to
        // 1.
        assertArrayEquals(hex("11EE08F7"), rig.remote.keyRecords[5 to 1])
    }
}
