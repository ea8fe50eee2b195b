/*
 * Checks that AppDatabase's DAOs round-trip each model: remote settings, devices with their codes,
 * scenes with their keys, and timers. Each test writes through a DAO, reads back through its
 * getters, and ends with the deletes that clear a remote's rows.
 */
package com.alrerex.conexumOne.datastore

import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.DeviceTimer
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.model.SceneKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Each test uses its own remote address: the database is one instance per process.
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * Because this is a getter, each use calls getDatabase again, and the !! fails the test if it
     * returns null.
     */
    private val db get() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())!!

    @Test
    fun newRemoteIsStoredWithTheValuesSetUnderItsOtherNames() {
        val remote = RemoteProfile()
        remote.macAddress = "AA:01"
        remote.modelNumber = "GE 60339"
        remote.hardwareVersion = "40"
        remote.token = "login-token"
        remote.masterKey = "master-key"
        remote.remoteName = "Den"
        // hardwareVersion and remoteName are set on the profile but are read back as version and
        // displayName.
        db.settingDao.insertSettings(remote)

        val stored = db.settingDao.getSetting("AA:01")
        assertEquals("40", stored.version)
        assertEquals("login-token", stored.token)
        assertEquals("master-key", stored.masterKey)
        assertEquals("GE 60339", stored.modelNumber)
        assertEquals("Den", db.settingDao.allSettings.single { it.macAddress == "AA:01" }.displayName)
        db.settingDao.deleteSetting(stored)
        // After deletion the lookup returns null rather than throwing.
        assertNull(db.settingDao.getSetting("AA:01"))
    }

    @Test
    fun deviceCodesAreReadBackAndGoWithTheirDevice() {
        val device = Device("AA:02", "1", "TV", "1", "12", "Acme", "US", "1234", "7", 2)
        db.deviceDao.insertDevices(device)
        val code = DeviceRecord()
        code.macAddress = "AA:02"
        code.virtualDeviceId = "1"
        code.codeNum = "1234"
        code.keyId = "power"
        code.irData = "0A1B"
        code.primary = true
        db.codeDao.insertCodes(code)

        assertEquals("Acme", db.deviceDao.findByDeviceAndCode("AA:02", "1").brandName)
        val stored = db.codeDao.getCode("AA:02", "1", "power")
        assertEquals("0A1B", stored.irData)
        assertEquals(true, stored.primary)
        assertEquals(1, db.codeDao.getCodesForDevice("AA:02", "1", "1234").size)

        // Deleting the device also removes its codes, as the empty code list below shows.
        db.deviceDao.deleteDevice(device)
        assertTrue(db.codeDao.getCodes("AA:02", "1").isEmpty())
    }

    @Test
    fun sceneKeysComeBackInNumericOrderAndAreClearedPerRemote() {
        db.historyDao.insertHistory(Scene("AA:03", "1", "Movie", "100"))
        db.favoriteDao.insertFavorite(SceneKey("AA:03", "2", 1, "power", "10", "1"))
        // The keys are inserted with orders "10" and then "9". The read returns mute (9) before
        // power (10), which a text sort would reverse.
        db.favoriteDao.insertFavorite(SceneKey("AA:03", "1", 1, "mute", "9", "1"))

        assertEquals("Movie", db.historyDao.getHistoryEntry("AA:03", "1").sceneName)
        assertEquals(listOf("mute", "power"), db.favoriteDao.getSceneKeys("AA:03", "1").map { it.keyId })

        // Both deletes take only the address, clearing that remote's scenes and keys.
        db.historyDao.deleteHistory("AA:03")
        db.favoriteDao.deleteFavorites("AA:03")
        assertTrue(db.historyDao.getScenes("AA:03").isEmpty())
        assertTrue(db.favoriteDao.getFavorites("AA:03", "1").isEmpty())
    }

    @Test
    fun timerIsStoredAndGivesTheRemoteItsSettingBytes() {
        db.profileDao.insertProfile(DeviceTimer("AA:04", "1,3", 300))

        val timer = db.profileDao.getTimers("AA:04").single()
        // The same timer is also found by address, devices and time together.
        assertEquals(timer.time, db.profileDao.getProfile("AA:04", "1,3", 300).time)
        // Devices 1 and 3 are bits 7 and 5; 300 s is 2C 01 00.
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0x2C, 0x01, 0x00), timer.toBytes())
        db.profileDao.deleteProfile(timer)
        // Deleting that timer leaves no profiles for the address.
        assertTrue(db.profileDao.getProfiles("AA:04").isEmpty())
    }
}
