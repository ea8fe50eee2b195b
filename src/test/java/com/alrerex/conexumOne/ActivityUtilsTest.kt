/*
 * Checks two top-level helpers under Robolectric: looking up the current remote's profile through
 * the address stored in LocalPrefs, and the text of the connection-failed dialog.
 */
package com.alrerex.conexumOne

import android.app.Activity
import android.widget.TextView
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.RemoteProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityUtilsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own resumed activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun currentHardwareInfoIsTheStoredCurrentRemote() {
        AppDatabase.getDatabase(activity)!!.settingDao
            .insertSettings(RemoteProfile("AA:BB", "GE 60339", "V40", "t", "1", "Hall", "k"))
        LocalPrefs(activity).setCurrentRemoteAddress("AA:BB")
        assertEquals("GE 60339", getCurrentHardwareInfo(activity).modelNumber)
        LocalPrefs(activity).setCurrentRemoteAddress("CC:DD")
        // An address with no stored row still yields a profile, whose modelNumber is then null.
        assertNull(activity.getCurrentHardwareInfo().modelNumber)
    }

    @Test
    fun connectionFailDialogShowsMessageAndCode() {
        val dialog = connectionFailDialogBuilder(activity, 1002, "timeout").create()
        dialog.show()
        val text = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        // The message ends with the text, then the code, each on its own line.
        assertTrue(text, text.endsWith("\ntimeout\n1002"))
    }
}
