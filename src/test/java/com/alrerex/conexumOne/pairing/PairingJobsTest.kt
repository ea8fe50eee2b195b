/*
 * Runs pairing, remote selection, remote testing, renaming and firmware update flows across
 * activities, using an AppRun that holds a simulated remote, a database and a cloud. Each test
 * first prepares the remote (advertising, firmware revision, battery, master key) or stores
 * remotes, then opens a screen with run.start and follows the activities it launches with
 * run.next. Checks read the stored settings, LocalPrefs, the cloud store and the simulated
 * remote's state. pairingScreen is the shared path from remote selection through the guide to the
 * pairing screen. The rig is built per test instance and closed after every test.
 */
package com.alrerex.conexumOne.pairing

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.alrerex.conexumOne.AlertOTAUpdateActivity
import com.alrerex.conexumOne.AppRun
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.OTAUpdateActivity
import com.alrerex.conexumOne.OptionActivity
import com.alrerex.conexumOne.RenameRemoteActivity
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.view.VerticalSeekBar
import com.jasco.mytouchsmartrc.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs of issue 7, each from its start screen against the simulated remote and the cloud replacement. */
@RunWith(RobolectricTestRunner::class)
class PairingJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own rig.
     */
    private val run = AppRun()

    @After
    fun tearDown() = run.close()

    private fun pairingScreen(): PairRemoteActivity {
        run.start(SelectRemoteActivity::class.java, android.content.Intent().putExtra("activityFrom", 3))
        // run.next returns the activity the previous one started, here the pairing guide.
        val guide = run.next(JStartPairActivity::class.java)
        // A swipe to the last step, whose Next opens the pairing screen.
        guide.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, false)
        guide.findViewById<Button>(R.id.btnOthers).performClick()
        return run.next(PairRemoteActivity::class.java)
    }

    @Test
    fun pairsTheRemoteAndStoresIt() {
        // The revision is set before advertise, so pairing reads V40.
        run.remote.firmwareRevision = "V40"
        run.remote.advertise()
        pairingScreen()
        val complete = run.next(PairCompleteActivity::class.java)
        val stored = run.db.settingDao.getSetting(run.remote.address)
        assertEquals(run.remote.modelNumber, stored.modelNumber)
        // The stored hardware version is the firmware revision the remote reported.
        assertEquals("V40", stored.hardwareVersion)
        assertEquals(run.remote.masterKey, stored.masterKey)
        assertTrue(stored.token!!.isNotEmpty())
        // The paired remote becomes the current remote in LocalPrefs.
        assertEquals(run.remote.address, LocalPrefs(run.app).currentRemoteAddress)
        complete.findViewById<Button>(R.id.btnOthers).performClick()
        run.next(TestFindRemoteActivity::class.java)
    }

    @Test
    fun olderFirmwareGoesToTheUpdateAlert() {
        // The revision is left at the default, which updatesTheFirmware shows as V39, so pairing
        // goes to the update alert.
        run.remote.advertise()
        pairingScreen()
        run.next(AlertOTAUpdateActivity::class.java)
        // Pairing also records that the update came from pairing.
        assertTrue(LocalPrefs(run.app).isPairOta())
    }

    @Test
    fun remoteNotFoundShowsTheRescanError() {
        val pairing = pairingScreen()
        // No remote advertises; 16 seconds of clock time later the rescan message and its button
        // show.
        run.idle(16000)
        assertEquals(View.VISIBLE, pairing.findViewById<Button>(R.id.btnOthers).visibility)
        assertEquals(pairing.getString(R.string.rescan_message), pairing.findViewById<TextView>(R.id.tvMessage).text)
    }

    @Test
    fun refusedLoginShowsTheNetworkError() {
        // An empty master key makes the cloud login fail.
        run.remote.masterKey = ""
        run.remote.advertise()
        val pairing = pairingScreen()
        run.waitFor("the refusal") { pairing.findViewById<TextView>(R.id.tvTitle).text == pairing.getString(R.string.network_fail_title) }
        assertEquals(pairing.getString(R.string.Retry), pairing.findViewById<Button>(R.id.btnOthers).text)
        // A refused login leaves no remote stored.
        assertTrue(run.db.settingDao.allSettings.isEmpty())
    }

    @Test
    fun findsTheRemoteSetsTheBuzzerAndNamesIt() {
        // This battery level is what the dashboard shows at the end as "41%".
        run.remote.batteryLevel = 41
        run.remote.firmwareRevision = "V40"
        run.storeRemote("Den")
        val test = run.start(TestFindRemoteActivity::class.java)
        run.idle(700) // the screen ignores taps within 700 ms of the clock's start
        test.findViewById<ConstraintLayout>(R.id.layoutStartTest).performClick()
        run.waitFor("the alert") { run.remote.alertLevel > 0 }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        run.waitFor("the stop") { run.remote.alertLevel == 0 }

        // Progress 2 on the seek bar reaches the remote as 3 in settings byte 4.
        test.findViewById<VerticalSeekBar>(R.id.seekBar).progress = 2
        test.findViewById<Button>(R.id.btnSave).performClick()
        run.waitFor("the buzzer level") { run.remote.settings[4].toInt() == 3 }
        val rename = run.next(RenameRemoteActivity::class.java)
        assertEquals("Den", rename.findViewById<TextView>(R.id.tvRemoteName).text)
        rename.findViewById<EditText>(R.id.etName).setText("Living Room")
        // Despite its id, this button saves the new name: the test then expects it in the database
        // and the cloud.
        rename.findViewById<Button>(R.id.btn_rename_cancel).performClick()
        run.waitFor("the rename") { rename.isFinishing }
        assertEquals("Living Room", run.db.settingDao.getSetting(run.remote.address).remoteName)
        // single() also checks that the cloud holds exactly one entry.
        assertTrue(run.cloud.stored.values.single().toString().contains("Living Room"))
        run.next(SelectRemoteActivity::class.java)
        // The dashboard joins the connection the test screen left open and still shows the battery.
        val dashboard = run.next(OptionActivity::class.java)
        run.waitFor("the battery") { dashboard.findViewById<TextView>(R.id.tvBattery).text == "41%" }
    }

    @Test
    fun switchesToAnotherStoredRemote() {
        val other = "0A:1B:2C:3D:4E:60"
        run.storeRemote("Kitchen", address = other)
        run.storeRemote("Den")
        val select = run.start(SelectRemoteAltActivity::class.java, android.content.Intent().putExtra("activityFrom", 3))
        val list = select.findViewById<ListView>(R.id.lvRemote)
        // The list fills in the background, so the test waits for both remotes.
        run.waitFor("the list") { list.adapter.count == 2 }
        // The row is found by address, since the two remotes may be listed in either order.
        val row = (0..1).first { (list.adapter.getItem(it) as com.alrerex.conexumOne.model.RemoteProfile).macAddress == other }
        // The list itself is passed as the row view; only the position is used to pick the remote.
        list.performItemClick(list, row, 0)
        assertEquals(other, LocalPrefs(run.app).currentRemoteAddress)
        run.next(OptionActivity::class.java)
    }

    @Test
    fun twoStoredRemotesWaitForAChoice() {
        val other = "0A:1B:2C:3D:4E:60"
        run.storeRemote("Kitchen", address = other)
        run.storeRemote("Den")
        val select = run.start(SelectRemoteActivity::class.java, android.content.Intent().putExtra("activityFrom", 3))
        // With two stored remotes the screen stays open for a choice.
        assertFalse(select.isFinishing)
        val list = select.findViewById<ListView>(R.id.lvRemote)
        // The two remotes and the "Add device" row.
        assertEquals(3, list.adapter.count)
        list.performItemClick(list, (0..1).first { (list.adapter.getItem(it) as RemoteProfile).macAddress == other }, 0)
        // On this screen the choice only takes effect when Next is pressed.
        select.onOptionsItemSelected(RoboMenuItem(R.id.action_next))
        assertEquals(other, LocalPrefs(run.app).currentRemoteAddress)
        run.next(OptionActivity::class.java)
    }

    @Test
    fun storedRemotesAreListedWhenTheCloudFails() {
        // The stored remote is written again with an unusable token, so the cloud refresh fails.
        run.db.settingDao.insertSetting(run.storeRemote("Den").apply { token = "expired" })
        val select = run.start(SelectRemoteAltActivity::class.java, android.content.Intent().putExtra("activityFrom", 3))
        val list = select.findViewById<ListView>(R.id.lvRemote)
        // The one remote from the database is still listed after the failure.
        run.waitFor("the list") { list.adapter.count == 1 }
    }

    @Test
    fun updatesTheFirmware() {
        run.remote.advertise()
        pairingScreen()
        run.next(AlertOTAUpdateActivity::class.java).findViewById<Button>(R.id.btnConfirm).performClick()
        val ota = run.next(OTAUpdateActivity::class.java)
        // Start shows before the version check is over, so the test also waits for the loading
        // dialog to close.
        run.waitFor("the version check") { ota.findViewById<Button>(R.id.btnStart).visibility == View.VISIBLE && ota.loadingDialog?.isShowing != true }
        assertEquals("V39", ota.findViewById<TextView>(R.id.tvCVersion).text)
        ota.findViewById<Button>(R.id.btnStart).performClick()
        run.waitFor("the update") { run.remote.updateEnded && ota.findViewById<TextView>(R.id.tvStatus).text == "Updated" }
        // The remote receives the firmware file less 12 bytes, so a 1012-byte file would give a
        // 1000-byte image.
        assertEquals(ota.loadFirmwareBytes()!!.size - 12, run.remote.image.size())
        assertEquals("V40", run.db.settingDao.getSetting(run.remote.address).hardwareVersion)
        // The loading dialog is excluded, so the wait ends only on the dialog shown after the
        // update.
        run.waitFor("the success dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != ota.loadingDialog && it?.isShowing == true } }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        run.next(PairCompleteActivity::class.java).findViewById<Button>(R.id.btnOthers).performClick()
        val test = run.next(TestFindRemoteActivity::class.java)
        // Saves without changing the buzzer level.
        test.findViewById<Button>(R.id.btnSave).performClick()
        val rename = run.next(RenameRemoteActivity::class.java)
        rename.findViewById<EditText>(R.id.etName).setText("Kitchen")
        rename.findViewById<Button>(R.id.btn_rename_cancel).performClick()
        run.next(SelectRemoteActivity::class.java)
        // The dashboard reads the updated remote's version: no second update alert, and the battery shows.
        val dashboard = run.next(OptionActivity::class.java)
        run.waitFor("the battery") { dashboard.findViewById<TextView>(R.id.tvBattery).text == "80%" }
        assertEquals("Kitchen", dashboard.findViewById<TextView>(R.id.tvRemoteName).text)
        // Drains every remaining started activity and takes its class name, so an update alert
        // started at any point after the last run.next would be found.
        val asked = generateSequence { shadowOf(run.app).nextStartedActivity }.map { it.component!!.className }.toList()
        assertFalse(AlertOTAUpdateActivity::class.java.name in asked)
        assertEquals("V40", run.db.settingDao.getSetting(run.remote.address).hardwareVersion)
    }
}
