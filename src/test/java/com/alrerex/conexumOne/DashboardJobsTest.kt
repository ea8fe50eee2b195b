/*
 * Drives whole user flows from the dashboard and its screens through AppRun. Each test stores the
 * simulated remote, starts a screen from its intent, taps views and lets the main looper run. It
 * then checks the remote's simulated settings and records, the local database and what the cloud
 * replacement stored. remoteWithTv prepares the shared state, dashboard waits for the start-up
 * sync, and tapOption and menu pick entries by id or by text. Cloud calls answer on other threads,
 * so checks that follow them use waitFor rather than one idle.
 */
package com.alrerex.conexumOne

import android.app.AlertDialog
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.alrerex.conexumOne.dashboard.ListDeviceActivity
import com.alrerex.conexumOne.jsetup.JCongratulationActivity
import com.alrerex.conexumOne.jsetup.ModifyMasterVolumeActivity
import com.alrerex.conexumOne.jsetup.SelectMasterVolDeviceActivity
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceTimer
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.pairing.SelectRemoteActivity
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.VerticalSeekBar
import com.google.firebase.analytics.FirebaseAnalytics
import com.jasco.mytouchsmartrc.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs of issue 8, run from the dashboard against the simulated remote and the cloud replacement. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    /**
     * A fresh AppRun for each test instance, so each test starts with its own database, cloud
     * server and remote.
     */
    private val run = AppRun()
    private val address = run.remote.address

    /**
     * Removes every registered connection and shuts the cloud server so the next test starts
     * clean.
     */
    @After
    fun tearDown() = run.close()

    /** A remote with the shipped firmware and a TV set up in slot 1, stored here and on the cloud. */
    private fun remoteWithTv() {
        // Without this the remote reports its own default revision, which the start-up sync sends
        // to the update screen (see startUpSyncSendsAnOldFirmwareToTheUpdate).
        run.remote.firmwareRevision = "V40"
        run.remote.codeRecords()[0][1] = 0 // slot 1 holds a code from the cloud, the others the factory's (CL5)
        val profile = run.storeRemote("Den", "V40")
        // The local TV in location 1, the slot just set to a cloud code.
        run.db.deviceDao.insertDevices(Device(address, "1", "My TV", "1", "10", "Brand", "US", "0001", "1", 1))
        // The cloud must hold the TV too, because the start-up sync replaces local devices with
        // the cloud's.
        assertTrue(ConexumApi(run.app).updateDevices(profile, 6).isSuccess)
    }

    private fun dashboard(): OptionActivity {
        val dashboard = run.start(OptionActivity::class.java)
        // The battery label turns visible once the sync has read the remote, so later taps act on
        // a synced dashboard.
        run.waitFor("the start-up sync") { dashboard.findViewById<TextView>(R.id.tvBattery).visibility == View.VISIBLE }
        run.idle(700) // taps within 700 ms of the last accepted one are ignored
        return dashboard
    }

    private fun tapOption(dashboard: OptionActivity, id: Int) {
        val grid = dashboard.findViewById<GridView>(R.id.lvOption)
        // The grid position is looked up from the menu options' ids, so the tests do not depend on
        // menu order.
        grid.performItemClick(grid, DeviceHelper.getMenuOptions().indexOfFirst { it.id == id }, 0)
        run.idle()
    }

    private fun menu(dashboard: OptionActivity, item: String) {
        // Option 2 opens the settings dialog, whose list rows are matched by their "text" entry.
        tapOption(dashboard, 2)
        val list = dashboard.dialog!!.findViewById<ListView>(R.id.lvDeviceSetting)
        // first throws when no row has the text, so a renamed entry fails the test at this step.
        list.performItemClick(list, (0 until list.adapter.count).first { (list.adapter.getItem(it) as Map<*, *>)["text"] == item }, 0)
        run.idle()
    }

    /**
     * Robolectric records the most recently shown AlertDialog; each call reads it again, so it
     * must come after the tap that opens the dialog.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun startUpSyncSavesTheCloudConfigAndShowsTheBattery() {
        remoteWithTv()
        run.db.deviceDao.deleteByKey(address)
        // A stale local device that the cloud does not have, in location 2, where the remote holds
        // a factory code.
        run.db.deviceDao.insertDevices(Device(address, "2", "Old DVD", "3", "10", "Brand", "US", "0001", "1", 1))
        val dashboard = dashboard()
        // The cloud's TV is written back locally.
        assertEquals("My TV", run.db.deviceDao.getDevice(address, "1").name)
        assertEquals("the remote holds its factory code in slot 2", null, run.db.deviceDao.getDevice(address, "2"))
        assertEquals("80%", dashboard.findViewById<TextView>(R.id.tvBattery).text)
        assertEquals("Den", dashboard.findViewById<TextView>(R.id.tvRemoteName).text)
        // No screen was started: a remote with devices and current firmware stays on the
        // dashboard.
        assertEquals(null, shadowOf(run.app).peekNextStartedActivity())
    }

    @Test
    fun refusedTokenAtStartKeepsTheDashboardAndTheRemotesJobs() {
        remoteWithTv()
        // A token the cloud refuses; the battery read and find-my-remote still go over Bluetooth.
        run.db.settingDao.insertSetting(run.db.settingDao.getSetting(address).apply { token = "expired" })
        val dashboard = dashboard()
        assertEquals("80%", dashboard.findViewById<TextView>(R.id.tvBattery).text)
        // Option 5 is find-my-remote; across these tests the remote's alert level is 2 while
        // alerting and 0 once stopped.
        tapOption(dashboard, 5)
        run.waitFor("the alert") { run.remote.alertLevel == 2 }
    }

    @Test
    fun startUpSyncSendsARemoteWithoutDevicesToSetup() {
        run.remote.firmwareRevision = "V40"
        run.storeRemote("Den", "V40")
        run.start(OptionActivity::class.java)
        // A remote with no devices sends the user to SelectRemoteActivity with activityFrom 1.
        assertEquals(1, run.next(SelectRemoteActivity::class.java).intent.getIntExtra("activityFrom", 0))
    }

    @Test
    fun startUpSyncSendsAnOldFirmwareToTheUpdate() {
        // The remote keeps its simulated default firmware, so the stored V40 is replaced by the
        // reported V39 and the update screen follows.
        run.storeRemote("Den", "V40")
        run.start(OptionActivity::class.java)
        run.next(AlertOTAUpdateActivity::class.java)
        assertEquals("V39", run.db.settingDao.getSetting(address).hardwareVersion)
    }

    @Test
    fun findMyRemoteAlertsUntilCancelled() {
        remoteWithTv()
        val dashboard = dashboard()
        tapOption(dashboard, 5)
        run.waitFor("the alert") { run.remote.alertLevel == 2 }
        // The negative button stops the alert, bringing the level back to 0.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        run.waitFor("the stop") { run.remote.alertLevel == 0 }
    }

    @Test
    fun findMyRemoteWarnsOfALowBatteryAndStopsAfterAMinute() {
        remoteWithTv()
        // At 25 % a warning is shown but the job still runs once confirmed, unlike the 8 % of
        // noBatteryStopsADeviceDelete.
        run.remote.batteryLevel = 25
        val dashboard = dashboard()
        tapOption(dashboard, 5)
        run.waitFor("the warning") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == dashboard.getString(R.string.alert_msg_lowBattery) }
        // While the warning is up, the alert level has not been written yet.
        assertEquals(-1, run.remote.alertLevel)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.waitFor("the alert") { run.remote.alertLevel == 2 }
        // Moving the looper on 61 s passes the one-minute limit, after which the app stops the
        // alert by itself.
        run.idle(61000)
        run.waitFor("the stop") { run.remote.alertLevel == 0 }
    }

    @Test
    fun buzzerVolumeShowsTheRemotesLevelAndWritesTheNewOne() {
        remoteWithTv()
        // settings[4] holds the buzzer level: 3 on the remote shows as progress 2, and progress 0
        // is written back as 1.
        run.remote.settings[4] = 3
        val buzzer = run.start(BuzzerVolumeActivity::class.java)
        val seekBar = buzzer.findViewById<VerticalSeekBar>(R.id.seekBar)
        run.waitFor("the level read") { seekBar.progress == 2 }
        // A drag down to 95 % of the bar's height.
        seekBar.layout(0, 0, 60, 300)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
            // DOWN lands at a third of the height; MOVE and UP at 285 of 300 reach the bottom
            // step.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 30f, if (action == MotionEvent.ACTION_DOWN) 100f else 285f, 0))
        // Lets 700 ms pass before confirming, the same span as the tap guard noted in dashboard().
        run.idle(700)
        buzzer.findViewById<Button>(R.id.btnConfirm).performClick()
        // The written level and the screen finishing show that confirm writes first and then
        // closes.
        run.waitFor("the level written") { run.remote.settings[4].toInt() == 1 && buzzer.isFinishing }
    }

    @Test
    fun remoteNotAnsweringOffersARetry() {
        remoteWithTv()
        // The simulated remote ignores requests, so the read fails within the 30 s idled below.
        run.remote.answering = false
        run.remote.settings[4] = 3
        val buzzer = run.start(BuzzerVolumeActivity::class.java)
        run.idle(30000)
        // The failure dialog is added under the tag "tag"; its OK button retries the read.
        val retry = buzzer.supportFragmentManager.findFragmentByTag("tag") as ConnectionFailDialog
        // Answering again before the retry, so the second read succeeds.
        run.remote.answering = true
        retry.requireDialog().findViewById<Button>(R.id.btnOk).performClick()
        run.waitFor("the level read") { buzzer.findViewById<VerticalSeekBar>(R.id.seekBar).progress == 2 }
    }

    @Test
    fun noBatteryStopsADeviceDelete() {
        remoteWithTv()
        // 8 % is too low for a delete: the warning stops it.
        run.remote.batteryLevel = 8
        // A key record keyed by 1 to 5, so a delete that ran would empty keyRecords.
        run.remote.keyRecords[1 to 5] = byteArrayOf(1, 2, 3)
        val list = run.start(ListDeviceActivity::class.java, Intent().putExtra("action", OptionActivity.deleteDeviceAction))
        val grid = list.findViewById<GridView>(R.id.lvDevice)
        grid.performItemClick(grid, 0, 0)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.waitFor("the warning") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == list.getString(R.string.alert_msg_noBattery) }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.idle(1000)
        // Neither the local device nor the remote's key record was removed.
        assertEquals("My TV", run.db.deviceDao.getDevice(address, "1").name)
        assertFalse(run.remote.keyRecords.isEmpty())
    }

    @Test
    fun factoryResetClearsTheRemoteTheCloudAndRestarts() {
        remoteWithTv()
        run.remote.keyRecords[1 to 5] = byteArrayOf(1, 2, 3)
        val dashboard = dashboard()
        menu(dashboard, dashboard.getString(R.string.menu_text_resetFactory))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the reset the app restarts at the launcher screen.
        run.next(SlashActivity::class.java)
        assertTrue(run.remote.keyRecords.isEmpty())
        assertEquals("", LocalPrefs(run.app).currentRemoteAddress)
        // The cloud server holds a single stored record, and the TV's name is no longer in it.
        assertFalse(run.cloud.stored.values.single().toString().contains("My TV"))
    }

    @Test
    fun remoteCodeSettingsListsEachSlotsCode() {
        remoteWithTv()
        val dashboard = dashboard()
        menu(dashboard, "Remote Code Setting")
        run.waitFor("the code list") { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<ListView>(R.id.lv_dialog) != null }
        val list = latestDialog().findViewById<ListView>(R.id.lv_dialog)
        // Row 1 shows the TV slot that remoteWithTv set to a cloud code.
        val first = list.adapter.getView(1, null, list)
        assertEquals("TV", first.findViewById<TextView>(R.id.tvLocation).text)
        assertEquals("Cloud: 0000", first.findViewById<TextView>(R.id.tvCodeNum).text)
    }

    @Test
    fun switchRemoteForgetsTheCurrentOneAndRestarts() {
        remoteWithTv()
        val dashboard = dashboard()
        // Option 1 is switch-remote; confirming clears the current address and restarts at
        // SlashActivity.
        tapOption(dashboard, 1)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.next(SlashActivity::class.java)
        assertEquals("", LocalPrefs(run.app).currentRemoteAddress)
    }

    @Test
    fun aboutListsItsRowsSendsFeedbackAndTenVersionTapsTurnOnTestingMode() {
        remoteWithTv()
        val about = run.start(SettingActivity::class.java)
        val list = about.findViewById<ListView>(R.id.lvSetting)
        // Five rows; row 4 carries the firmware version as its label.
        assertEquals(5, list.adapter.count)
        assertEquals("V40", (list.adapter.getItem(4) as com.alrerex.conexumOne.model.KeyCommand).label)
        list.performItemClick(list, 1, 0)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.isNotEmpty())
        list.performItemClick(list, 2, 0)
        // The feedback row starts a chooser whose EXTRA_INTENT is the mail intent, with the
        // remote's address in its subject.
        val mail = shadowOf(run.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("info@support.example", mail.data!!.schemeSpecificPart)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("[Device no:$address]"))
        // Nine taps on the version row are not enough; the tenth turns debug mode on.
        repeat(9) { list.performItemClick(list, 3, 0) }
        assertFalse(LocalPrefs(run.app).isDebugMode)
        list.performItemClick(list, 3, 0)
        assertTrue(LocalPrefs(run.app).isDebugMode)
    }

    @Test
    fun contactDialsTheSupportNumberAndLogsIt() {
        remoteWithTv()
        val contact = run.start(ContactActivity::class.java)
        contact.findViewById<TextView>(R.id.tvPhoneNum).performClick()
        val dial = shadowOf(run.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + contact.findViewById<TextView>(R.id.tvPhoneNum).text, dial.dataString)
        // The last analytics event logged is the support call.
        assertEquals("SupportCall", FirebaseAnalytics.getInstance(run.app).events.last().first)
    }

    @Test
    fun timerIsSavedOnceOnTheCloudAndLocally() {
        remoteWithTv()
        val select = run.start(SelectDeviceTimerActivity::class.java)
        val grid = select.findViewById<GridView>(R.id.gvCategory)
        grid.performItemClick(grid, 0, 0)
        // Picker value 2 is stored as 120 s, so the picker counts minutes.
        select.findViewById<NumberPicker>(R.id.stTimePicker).value = 2
        select.findViewById<Button>(R.id.btnDone).performClick()
        run.waitFor("the timer saved") { select.isFinishing }
        assertEquals(120, run.db.profileDao.getTimers(address).single().time)
        assertTrue(run.cloud.stored.values.single().toString().contains("120"))

        val again = run.start(SelectDeviceTimerActivity::class.java)
        val grid2 = again.findViewById<GridView>(R.id.gvCategory)
        grid2.performItemClick(grid2, 0, 0)
        again.findViewById<NumberPicker>(R.id.stTimePicker).value = 2
        again.findViewById<Button>(R.id.btnDone).performClick()
        // The same device and length again is refused with a toast, so the timer is not saved
        // twice.
        assertEquals("Timer already exist", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun timerScreenShowsRunsClearsAndDeletesTimers() {
        remoteWithTv()
        // A stored 5400 s timer on device 1, the row tapped below.
        run.db.profileDao.insertProfile(DeviceTimer(address, "1", 5400))
        // The remote runs a 1 h 2 min 5 s timer on device 2.
        run.remote.settings[5] = 0x40
        // The seconds go low byte first, the same order DeviceTimer.toBytes writes: 3725 = 0x0E8D
        // gives 8D, then 0E.
        run.remote.settings[6] = (3725 and 0xFF).toByte(); run.remote.settings[7] = (3725 shr 8).toByte()
        val timers = run.start(DeviceTimerActivity::class.java)
        // 3725 s is 1 h 2 min 5 s, so hours reads 1; device 2's label shows and device 1's is
        // hidden.
        run.waitFor("the running timer") { timers.findViewById<TextView>(R.id.tvHours).text == "1" }
        assertEquals(View.VISIBLE, timers.findViewById<TextView>(R.id.tvLabel2).visibility)
        assertEquals(View.GONE, timers.findViewById<TextView>(R.id.tvLabel1).visibility)

        val rows = timers.findViewById<RecyclerView>(R.id.rvDeviceTimer)
        // Measured and laid out by hand so the RecyclerView creates view holders that can be
        // clicked.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running the stored timer writes mask 0x80 for device 1, and 5400 = 0x1518 puts 0x15 (21)
        // in byte 7.
        run.waitFor("the timer written") { run.remote.settings[5].toInt() and 0xFF == 0x80 && run.remote.settings[7].toInt() and 0xFF == 5400 shr 8 }

        timers.findViewById<ImageView>(R.id.ivCancel).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Cancelling zeroes all four timer bytes, 5 through 8.
        run.waitFor("the timer cleared") { run.remote.settings.sliceArray(5..8).all { it.toInt() == 0 } }

        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.ivDelete).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting the row removes it from the local timer table.
        run.waitFor("the timer deleted") { run.db.profileDao.getTimers(address).isEmpty() }
    }

    @Test
    fun deviceIsDeletedFromTheRemoteTheCloudAndTheList() {
        remoteWithTv()
        run.remote.keyRecords[1 to 5] = byteArrayOf(1, 2, 3)
        val list = run.start(ListDeviceActivity::class.java, Intent().putExtra("action", OptionActivity.deleteDeviceAction))
        val grid = list.findViewById<GridView>(R.id.lvDevice)
        grid.performItemClick(grid, 0, 0)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A delete clears the local row, the remote's key records and the cloud's copy of the
        // name.
        run.waitFor("the delete") { run.db.deviceDao.getDevices(address).isEmpty() }
        assertTrue(run.remote.keyRecords.isEmpty())
        assertFalse(run.cloud.stored.values.single().toString().contains("My TV"))
    }

    @Test
    fun deviceIsRenamedOnTheCloudAndLocally() {
        remoteWithTv()
        val list = run.start(ListDeviceActivity::class.java, Intent().putExtra("action", OptionActivity.renameDeviceAction))
        val grid = list.findViewById<GridView>(R.id.lvDevice)
        grid.performItemClick(grid, 0, 0)
        latestDialog().findViewById<EditText>(R.id.etName).setText("Bedroom TV")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The new name reaches both the local row and the cloud's stored record.
        run.waitFor("the rename") { run.db.deviceDao.getDevice(address, "1").name == "Bedroom TV" }
        assertTrue(run.cloud.stored.values.single().toString().contains("Bedroom TV"))
    }

    @Test
    fun masterVolumeIsSetOnADeviceThenDisabled() {
        remoteWithTv()
        val dashboard = dashboard()
        menu(dashboard, dashboard.getString(R.string.master_volume))
        val modify = run.next(ModifyMasterVolumeActivity::class.java)
        modify.findViewById<Button>(R.id.setMasterVolButton).performClick()
        val select = run.next(SelectMasterVolDeviceActivity::class.java)
        val grid = select.findViewById<GridView>(R.id.gvCategory)
        grid.performItemClick(grid, 0, 0)
        // Half a second for the selection to settle before Next.
        run.idle(500)
        select.findViewById<Button>(R.id.btnNext).performClick()
        run.next(JCongratulationActivity::class.java)
        // Setting master volume on the first device writes 1 and 1 into settings[2] and
        // settings[3]; disabling it later writes 0 to settings[2].
        assertEquals(listOf(1, 1), listOf(run.remote.settings[2].toInt(), run.remote.settings[3].toInt()))
        run.idle(500)
        modify.findViewById<Button>(R.id.disableMasterVolButton).performClick()
        run.next(JCongratulationActivity::class.java)
        assertEquals(0, run.remote.settings[2].toInt())
    }

    @Test
    fun sceneHelpOpensTheSixPageGuide() {
        remoteWithTv()
        val scenes = run.start(SceneActivity::class.java)
        // clickMenuItem returns true only when the activity handled the help item.
        assertTrue(shadowOf(scenes).clickMenuItem(R.id.action_help))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val guide = run.next(GuideActivity::class.java)
        val next = guide.findViewById<Button>(R.id.btnNext)
        val pager = guide.findViewById<androidx.viewpager.widget.ViewPager>(R.id.guideViewPager)
        // Each page turn scrolls on the next frames, as the screen draws.
        repeat(5) { next.performClick(); run.idle(1000); pager.computeScroll() }
        // Five Next taps reach the last of six pages, index 5, where Next reads Done and then
        // finishes the guide.
        assertEquals(5, pager.currentItem)
        assertEquals("Done", next.text)
        next.performClick()
        assertTrue(guide.isFinishing)
    }

    @Test
    fun deviceListMenuFindsTheRemote() {
        remoteWithTv()
        val list = run.start(ListDeviceActivity::class.java, Intent().putExtra("action", OptionActivity.renameDeviceAction))
        // The device list's menu also offers find-my-remote, which reaches alert level 2.
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_findRemote))
        run.waitFor("the alert") { run.remote.alertLevel == 2 }
    }
}
