/*
 * Drives the app's start screens under Robolectric through an AppRun that each test creates fresh
 * and closes afterwards. Each test first sets the stored EULA flag, location permission, location
 * and Bluetooth state, then launches and asserts the chain of activities that opens. The run.next
 * calls are made in the order the start flow must follow.
 */
package com.alrerex.conexumOne

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alrerex.conexumOne.pairing.IntroActivity
import com.alrerex.conexumOne.pairing.JStartPairActivity
import com.alrerex.conexumOne.pairing.PairRemoteActivity
import com.alrerex.conexumOne.pairing.SelectRemoteActivity
import com.jasco.mytouchsmartrc.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: splash, EULA, permissions, then pairing (no remote stored) or the dashboard. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val run = AppRun()

    @After
    fun tearDown() = run.close()

    @Test
    fun firstRunAcceptsEulaAndPermissionThenOpensPairing() {
        run.locationOn()
        run.launch()
        // 1000 ms here plus the 500 ms below makes the 1500 ms after which the EULA screen is
        // expected.
        run.idle(1000)
        assertNull("the splash waits 1.5 s", shadowOf(run.app).peekNextStartedActivity())
        run.idle(500)
        val eula = run.next(EULAActivity::class.java)
        eula.findViewById<Button>(R.id.btnAccept).performClick()
        assertTrue(LocalPrefs(run.app).isEulaAccepted)

        val permission = run.next(PermissionActivity::class.java)
        assertEquals(permission.getString(R.string.request_permission), permission.findViewById<Button>(R.id.button).text)
        permission.findViewById<Button>(R.id.button).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(permission).lastRequestedPermission.requestedPermissions[0])
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric records the permission request but does not answer it. So the grant is set
        // on the shadow app and the result callback is called by hand with request code 10.
        permission.onRequestPermissionsResult(10, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A granted permission leads this screen to store a latitude and finish.
        assertEquals("40.5", LocalPrefs(run.app).locationLat)
        assertTrue(permission.isFinishing)

        run.next(SelectRemoteActivity::class.java)
        run.next(JStartPairActivity::class.java)
    }

    @Test
    fun storedRemoteOpensTheDashboard() {
        LocalPrefs(run.app).setEulaAccepted(true)
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        run.locationOn()
        run.storeRemote("Den")
        run.launch()
        run.idle(1500)
        // Even with the EULA accepted, permission granted and a remote stored, the permission and
        // remote selection screens are still passed through before the dashboard.
        run.next(PermissionActivity::class.java)
        run.next(SelectRemoteActivity::class.java)
        val dashboard = run.next(OptionActivity::class.java)
        // The remote's name is filled in later, so the test polls for it instead of asserting
        // once.
        run.waitFor("the remote's name") { dashboard.findViewById<TextView>(R.id.tvRemoteName).text == "Den" }
    }

    @Test
    fun secondLauncherEntryAsksTheEulaThenOpensTheIntro() {
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        run.locationOn()
        // Started from this activity instead of the splash, the EULA comes as a dialog rather than
        // as EULAActivity, and accepting it stores the same flag.
        run.start(ConexumSlashActivity::class.java)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle()
        assertTrue(LocalPrefs(run.app).isEulaAccepted)
        assertEquals(4, run.next(SelectRemoteActivity::class.java).intent.getIntExtra("activityFrom", 0))
        val intro = run.next(IntroActivity::class.java)
        run.idle(2500)
        intro.findViewById<Button>(R.id.btnPair).performClick()
        run.next(PairRemoteActivity::class.java)
    }

    @Test
    fun deniedLocationPermissionIsAskedOnceAndItsPageStays() {
        LocalPrefs(run.app).setEulaAccepted(true)
        run.locationOn()
        val controller = Robolectric.buildActivity(ConexumSlashActivity::class.java).setup()
        val slash = controller.get()
        val asked = shadowOf(slash).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0])
        // The denial is passed in by hand. After a pause and resume the same request object is
        // still the latest one, which shows no second request was made.
        slash.onRequestPermissionsResult(10, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.pause().resume()
        assertSame(asked, shadowOf(slash).lastRequestedPermission)
        assertEquals(slash.getString(R.string.request_permission), slash.findViewById<Button>(R.id.button).text)
        assertFalse(slash.isFinishing)
    }

    @Test
    fun bluetoothOffKeepsThePermissionScreen() {
        LocalPrefs(run.app).setEulaAccepted(true)
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        run.locationOn()
        // With location granted but the adapter disabled, the button shows the turn-on-Bluetooth
        // text and the activity stays open.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val permission = run.start(PermissionActivity::class.java)
        assertEquals(permission.getString(R.string.turn_on_bluetooth), permission.findViewById<Button>(R.id.button).text)
        assertFalse(permission.isFinishing)
    }
}
