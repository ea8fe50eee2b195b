/*
 * Drives the device-setup wizard of JAddDeviceActivity under Robolectric against an AppRun rig
 * that holds a simulated remote, a database and a cloud, then checks what each path leaves behind.
 * Each test must first assign rig and activity, through start, takePhoto or its own setup, because
 * tearDown closes the rig after every test. The helpers walk the wizard one screen at a time:
 * touchBank picks a slot on the bank map, clickItem presses adapter rows, and chooseTv chains
 * these from slot to download. Assertions then read the remote's key records, the DAOs, the cloud
 * store and the toasts or dialogs shown. Bare rig.shown calls, whose result is unused, stand as
 * checks of the screen the wizard has reached.
 */
package com.alrerex.conexumOne.jsetup

import com.alrerex.conexumOne.AppRun
import android.app.AlertDialog
import android.content.DialogInterface
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.model.SceneKey
import com.google.firebase.analytics.FirebaseAnalytics
import com.jasco.mytouchsmartrc.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSetupTest {
    /**
     * Assigned by start, takePhoto or the scene test; tearDown reads it, so every test has to set
     * it.
     */
    private lateinit var rig: AppRun
    private lateinit var activity: JAddDeviceActivity

    @After
    fun tearDown() = rig.close()

    /**
     * Reads the string two digits at a time, so "0A0B" gives the bytes 10 and 11; toByte wraps
     * values above 127, so "FF" becomes -1, which is how such bytes appear in the remote's
     * records.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Stores the remote in the rig before the activity is built, so the wizard can find it on
     * start; setup() runs create, start and resume, so a wizard screen is already showing when
     * this returns.
     */
    private fun start(address: String, mode: Int) {
        rig = AppRun(address).apply { storeRemote() }
        activity = Robolectric.buildActivity(JAddDeviceActivity::class.java,
            Intent(rig.app, JAddDeviceActivity::class.java).putExtra("mode", mode)).setup().get()
    }

    /** Touches the bank click map where the given page's colour is (page 1 top left, 2 top right). */
    private fun touchBank(page: Int) {
        val map = rig.shown<BankSelectFragment>(activity).requireView().findViewById<ImageView>(R.id.ivClickRemote)
        // The point is in the drawable's own coordinates: x 40 for page 1, and x 120 for any other
        // page number.
        val point = floatArrayOf(if (page == 1) 40f else 120f, 60f)
        // Converts the point through the view's image matrix, so the touch lands on the same part
        // of the picture however the image is scaled.
        map.imageMatrix.mapPoints(point)
        // A DOWN followed by an UP, both at the same point, so the map sees a complete tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0))
    }

    /**
     * Builds the row view from the adapter instead of looking up a child view, so it works whether
     * or not the list has laid that row out; the id passed is always 0.
     */
    private fun clickItem(list: android.widget.AdapterView<*>, position: Int) =
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)

    /** Slot 1, TV, the brand, a name and a number, no other device: stops on the download. */
    private fun chooseTv(brand: String, name: String = "Living TV") {
        touchBank(1)
        clickItem(rig.shown<BankCategoryFragment>(activity).requireView().findViewById<GridView>(R.id.gvCategory), 0)
        val brands = rig.shown<BrandSearchFragment>(activity).requireView().findViewById<ListView>(R.id.lvBrand)
        // The row is found by brand name in the activity's majorBrands, so it follows whatever
        // order that list has.
        clickItem(brands, activity.majorBrands.indexOfFirst { it.name == brand })
        val naming = rig.shown<BankDeviceNameFragment>(activity).requireView()
        naming.findViewById<EditText>(R.id.etName).setText(name)
        naming.findViewById<Button>(R.id.btnNext).performClick()
        // Always takes the first code number in the list.
        clickItem(rig.shown<SetupNumberFragment>(activity).requireView().findViewById<ListView>(R.id.lvNumber), 0)
        rig.shown<AnotherDeviceFragment>(activity).requireView().findViewById<Button>(R.id.noButton).performClick()
    }

    @Test
    fun deviceIsSetUpInDatabaseCloudAndRemote() {
        start("0A:00:00:00:10:01", 102)
        chooseTv("Alto")
        val test = rig.shown<JTestKeyFragment>(activity).requireView()
        val keys = test.findViewById<GridView>(R.id.gvButton)
        // Presses the first key of the test grid, building its view from the adapter as clickItem
        // does.
        keys.adapter.getView(0, null, keys).findViewById<Button>(R.id.btnText).performClick()
        // A tested key's IR data goes to the remote's scratch slot 5 and is pressed there.
        rig.waitFor("key press") { rig.remote.keyPresses.isNotEmpty() }
        // keyRecords is keyed by slot and key pair; here it is slot 5, key 1.
        assertArrayEquals(hex("11EE08F7"), rig.remote.keyRecords[5 to 1])
        test.findViewById<Button>(R.id.btnYes).performClick()
        rig.shown<CongratulationFragment>(activity)

        val mac = rig.remote.address
        // The device is stored under slot "1", the slot that touchBank(1) picked.
        val tv = rig.db.deviceDao.getDevice(mac, "1")
        assertEquals(listOf("Living TV", "1", "Alto", "1011"), listOf(tv.name, tv.categoryId, tv.brandName, tv.codeNum))
        assertEquals("11EE08F7", rig.db.codeDao.getCode(mac, "1", "13").irData)
        // After Yes, key 13 of slot 1 on the remote holds the same data that was tested in slot 5.
        assertArrayEquals(hex("11EE08F7"), rig.remote.keyRecords[1 to 13])
        // The cloud upload is not finished when the congratulation screen shows, so the test waits
        // for it.
        rig.waitFor("cloud") { rig.cloud.stored.values.any { it.toString().contains("Living TV") } }
    }

    @Test
    fun failedCodeSetIsRetriedWithTheNextOne() {
        start("0A:00:00:00:10:02", 102)
        chooseTv("Alto")
        // No on the key test and No on the troubleshooting screen lead to the list of devices to
        // try again.
        rig.shown<JTestKeyFragment>(activity).requireView().findViewById<Button>(R.id.btnNo).performClick()
        rig.shown<JTroubleshootingFragment>(activity).requireView().findViewById<Button>(R.id.btnNo).performClick()
        val select = rig.shown<SelectDeviceFragment>(activity).requireView()
        clickItem(select.findViewById<GridView>(R.id.gvCategory), 0)
        select.findViewById<Button>(R.id.btnConfirm).performClick()
        rig.shown<JTestKeyFragment>(activity).requireView().findViewById<Button>(R.id.btnNo).performClick()
        // The second failure ends on TroubleshootingFragment, not on JTroubleshootingFragment as
        // the first one did.
        rig.shown<TroubleshootingFragment>(activity)

        // The retry moves from code 1011, chosen first, to 1012, the next code of the same brand.
        assertEquals("1012", rig.db.deviceDao.getDevice(rig.remote.address, "1").codeNum)
        assertArrayEquals(hex("12ED08F7"), rig.remote.keyRecords[1 to 13])
    }

    @Test
    fun brandWithoutCodeSetsLeftEndsOnTheHelpScreen() {
        // Mode 101 here, while the other chooseTv tests use 102.
        start("0A:00:00:00:10:03", 101)
        chooseTv("Fjord")
        rig.shown<JTestKeyFragment>(activity).requireView().findViewById<Button>(R.id.btnNo).performClick()
        rig.shown<JTroubleshootingFragment>(activity).requireView().findViewById<Button>(R.id.btnNo).performClick()
        val select = rig.shown<SelectDeviceFragment>(activity).requireView()
        // Confirm with nothing selected stays on the list.
        select.findViewById<Button>(R.id.btnConfirm).performClick()
        rig.shown<SelectDeviceFragment>(activity)
        clickItem(select.findViewById<GridView>(R.id.gvCategory), 0)
        select.findViewById<Button>(R.id.btnConfirm).performClick()
        // With no further code set left for the brand, confirming ends on the help screen.
        rig.shown<HowToFragment>(activity)
        // events is read as pairs whose first item is the event name.
        assertTrue(FirebaseAnalytics.getInstance(rig.app).events.any { it.first == "DeviceSetupFailed_HowTo" })
    }

    /** Photo search for the TV of slot 2: the camera's picture goes to the brand lookup. */
    private fun takePhoto(address: String): View {
        rig = AppRun(address).apply { storeRemote() }
        // With a device for slot 2 passed in, the wizard opens on the category grid and skips the
        // bank map.
        activity = Robolectric.buildActivity(JAddDeviceActivity::class.java, Intent(rig.app, JAddDeviceActivity::class.java)
            .putExtra("mode", 104).putExtra("device", Device(rig.remote.address, "2", "Den TV", "1", "", "", "US", "", "", 0))).setup().get()
        clickItem(rig.shown<BankCategoryFragment>(activity).requireView().findViewById<GridView>(R.id.gvCategory), 0)
        val search = rig.shown<BrandSearchFragment>(activity).requireView()
        search.findViewById<Button>(R.id.btnModeCamera).performClick()
        // The permissions and a resolvable camera activity are set up before Take Photo is
        // pressed, so the fragment can start the capture.
        shadowOf(rig.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(rig.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        search.findViewById<Button>(R.id.btnTakePhoto).performClick()
        // The camera writes its picture into the file the fragment made.
        val capture = shadowOf(activity).nextStartedActivityForResult
        // single() fails unless exactly one file is in the pictures folder, the one the fragment
        // created for the capture.
        val photo = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // Writes a 40 by 30 JPEG into the file, so the lookup gets a real image to read.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result intent is empty because the picture is already in the file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        return search
    }

    @Test
    fun brandIsFoundFromAPhotoOfTheRemote() {
        val search = takePhoto("0A:00:00:00:10:05")
        // Recognition runs in the background, so the test waits for the brand text to change.
        rig.waitFor("recognised brand") { search.findViewById<TextView>(R.id.tvSearchBrandName).text == "Remote Brand is Brisa" }
        search.findViewById<Button>(R.id.btnSearchYes).performClick()
        rig.shown<SetupNumberFragment>(activity)
        // After Yes, the current device holds the recognised brand's id and name and its first
        // code, 1021.
        assertEquals(listOf("102", "Brisa", "1021"), listOf(activity.currentDevice.brandId, activity.currentDevice.brandName, activity.currentDevice.codeNum))
    }

    @Test
    fun leavingDuringThePhotoLookupKeepsTheWizard() {
        // Other is pressed while the photo lookup is still running.
        takePhoto("0A:00:00:00:10:07").findViewById<Button>(R.id.btnOther).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        // Background work runs in turn, so this marker runs once the lookup has posted its answer.
        val answered = java.util.concurrent.atomic.AtomicBoolean()
        android.os.AsyncTask.execute { answered.set(true) }
        rig.waitFor("the lookup") { answered.get() }
        // Once the lookup has answered, the wizard is still on BrandOtherFragment, so the late
        // answer does not move it to another screen.
        rig.shown<BrandOtherFragment>(activity)
    }

    @Test
    fun smartSearchTriesCandidatesUntilTheUserSaysYes() {
        // Mode 107 leads from the brand list to the smart search instead of the name screen.
        start("0A:00:00:00:10:06", 107)
        touchBank(1)
        clickItem(rig.shown<BankCategoryFragment>(activity).requireView().findViewById<GridView>(R.id.gvCategory), 0)
        clickItem(rig.shown<BrandSearchFragment>(activity).requireView().findViewById<ListView>(R.id.lvBrand),
            activity.majorBrands.indexOfFirst { it.name == "Alto" })
        val search = rig.shown<SmartSearchFragment>(activity).requireView()
        fun shows(id: Int) = search.findViewById<View>(id).visibility == View.VISIBLE
        // Each candidate's test key goes to the slot after the remote's last one, then is pressed.
        for ((candidate, answer) in listOf("11EE08F7" to R.id.btnNo, "12ED08F7" to R.id.btnYes)) {
            // Slot 7, key 1, is where each candidate's test key is expected to be written.
            rig.waitFor("candidate $candidate") { shows(R.id.btnTest) && rig.remote.keyRecords[7 to 1]?.contentEquals(hex(candidate)) == true }
            assertEquals("Point the remote at your device and tap Power to test the next code.", search.findViewById<TextView>(R.id.tvTitle).text.toString())
            // Each candidate is sent only when Test is pressed, then the Yes or No answer buttons
            // appear.
            search.findViewById<Button>(R.id.btnTest).performClick()
            rig.waitFor("answer buttons") { shows(answer) }
            search.findViewById<Button>(answer).performClick()
        }
        val naming = rig.shown<BankDeviceNameFragment>(activity).requireView()
        naming.findViewById<EditText>(R.id.etName).setText("Bedroom TV")
        naming.findViewById<Button>(R.id.btnNext).performClick()
        rig.shown<JTestKeyFragment>(activity)
        // The first candidate was refused, so the code stored is 1012, the second one.
        assertEquals("1012", rig.db.deviceDao.getDevice(rig.remote.address, "1").codeNum)
        assertArrayEquals(hex("12ED08F7"), rig.remote.keyRecords[1 to 13])
    }

    @Test
    fun scenesLoseTheKeysOfAReconfiguredDevice() {
        rig = AppRun("0A:00:00:00:10:07").apply { storeRemote() }
        val mac = rig.remote.address
        val tv = Device(mac, "1", "Den TV", "1", "101", "Alto", "US", "1011", "", 1)
        // The device, a scene and three scene keys are stored before the activity starts, so
        // reconfiguring the device has to change the stored scene.
        rig.db.deviceDao.insertDevices(tv)
        rig.db.historyDao.insertHistory(Scene(mac, "1", "Movie", "0"))
        listOf(SceneKey(mac, "1", 1, "13", "0", "1"), SceneKey(mac, "1", 2, "1.0", "1", "1"), SceneKey(mac, "2", 1, "13", "2", "1"))
            .forEach { rig.db.favoriteDao.insertFavorite(it) }
        activity = Robolectric.buildActivity(JAddDeviceActivity::class.java, Intent(rig.app, JAddDeviceActivity::class.java)
            .putExtra("mode", 104).putExtra("device", tv)).setup().get()
        clickItem(rig.shown<BankCategoryFragment>(activity).requireView().findViewById<GridView>(R.id.gvCategory), 0)
        clickItem(rig.shown<BrandSearchFragment>(activity).requireView().findViewById<ListView>(R.id.lvBrand),
            activity.majorBrands.indexOfFirst { it.name == "Brisa" })
        clickItem(rig.shown<SetupNumberFragment>(activity).requireView().findViewById<ListView>(R.id.lvNumber), 0)
        rig.shown<JTestKeyFragment>(activity)
        // The activity is still running after the download and the scene update.
        assertFalse(activity.isFinishing)
        // Scene 1 is sent again without slot 1's key and the delay after it: one key, slot 2 key 13.
        assertArrayEquals(hex("0101020D0064"), rig.remote.customIr.last())
        // Slot 1, key 13, now holds the Brisa code rather than the Alto code stored before.
        assertArrayEquals(hex("21DE0CF3"), rig.remote.keyRecords[1 to 13])
    }

    @Test
    fun choicesAreCheckedBeforeTheWizardMovesOn() {
        start("0A:00:00:00:10:04", 102)
        touchBank(1)
        clickItem(rig.shown<BankCategoryFragment>(activity).requireView().findViewById<GridView>(R.id.gvCategory), 0)
        // No brand picked: Next only asks for one.
        rig.shown<BrandSearchFragment>(activity).onOptionsItemSelected(RoboMenuItem(R.id.action_next))
        assertEquals(activity.getString(R.string.select_brand_notice), ShadowToast.getTextOfLatestToast())
        // Picking the first brand moves on to the name screen.
        clickItem(rig.shown<BrandSearchFragment>(activity).requireView().findViewById<ListView>(R.id.lvBrand), 0)
        // An empty name is refused.
        rig.shown<BankDeviceNameFragment>(activity).requireView().findViewById<Button>(R.id.btnNext).performClick()
        // The name field was never filled, so Next is refused and the wizard stays put.
        assertEquals(activity.getString(R.string.alert_msg_deviceNameEmpty), ShadowToast.getTextOfLatestToast())
        rig.shown<BankDeviceNameFragment>(activity)

        // A low battery is warned about before the download; almost none goes back.
        rig.remote.batteryLevel = 8
        // Goes straight to the download stage by its index in flowStages, skipping the slot and
        // code steps.
        activity.goToStage(activity.flowStages.indexOf(JAddDeviceActivity.stageDownload))
        rig.waitFor("battery alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the alert puts the wizard back on the another-device question, so the
        // download does not start.
        rig.shown<AnotherDeviceFragment>(activity)
    }
}
