/*
 * Checks DeviceHelper's per-model tables against the code that depends on them: a hardware sync
 * into the database, the upload array, firmware checks and category ordering. It runs under
 * Robolectric, so the real database and Android context are used. The first test syncs one remote
 * and reads the result back through the device DAO and the upload builder. That way the sync, the
 * slot table and the page table must all agree on how many slots a model has.
 */
package com.alrerex.conexumOne

import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.jsetup.CategoryComparator
import com.alrerex.conexumOne.jsetup.OtherCategoryComparator
import com.alrerex.conexumOne.model.Category
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.network.DeviceTypeOrderComparator
import com.alrerex.conexumOne.sync.HardwareSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceHelperTest {
    @Test
    fun aRemoteKeepsDevicesOnItsOwnSlotsOnly() {
        val ctx = RuntimeEnvironment.getApplication()
        val remote = RemoteProfile("AA:01", "GE 60339", "V40", "t", "1", "Hall", "k")
        // Six cloud devices with ids 1 to 6 are offered, but GE 60339 has four bank pages, so the
        // assertion below expects ids 5 and 6 to be dropped by the sync.
        val fromCloud = (1..6).map { Device("", "$it", "D$it", "1", "101", "Alto", "US", "1011", "", 0) }
        HardwareSync.saveHardwareSync(remote, ctx, ArrayList(fromCloud), ArrayList())
        assertEquals(listOf("1", "2", "3", "4"),
            AppDatabase.getDatabase(ctx)!!.deviceDao.getDevices("AA:01").map { it.virtualDeviceId }.sorted())
        // Its empty slots are not sent back either, and the timer screen still gets six labels.
        val slots = DeviceHelper.getDeviceLocations(remote.modelNumber)
        assertEquals(4, ConexumApi(ctx).buildDeviceArrayFromDb(remote, slots.size).length())
        assertEquals(6, slots.size)
        // Each model has one bank page per real slot on its remote image.
        for ((model, count) in listOf("GE 60339" to 4, "Philips SRP8821S_27" to 8, "GE 42192" to 6, null to 6)) {
            assertEquals(model, count, DeviceHelper.pagesFor(model).size)
            // A model's location list can hold empty entries, and only the non-empty ones count.
            // For GE 60339 that gives 6 locations but 4 real ones, matching the 6 and 4 asserted
            // above.
            assertEquals(model, count, DeviceHelper.getDeviceLocations(model).count { it.isNotEmpty() })
        }
        assertEquals(2, DeviceHelper.findPageIndex(0, 255, 0))
        assertEquals(0, DeviceHelper.findPageIndex(255, 255, 255))
    }

    @Test
    fun updateIsOfferedOnlyForOlderFirmware() {
        assertTrue(DeviceHelper.isUpdateAvailable("V39", "GE 60339"))
        assertFalse(DeviceHelper.isUpdateAvailable("V40", "GE 60339"))
        assertTrue(DeviceHelper.isUpdateAvailable("V40", "Philips SRP8821S_27"))
        assertTrue(DeviceHelper.isUpdateAvailable("1.1.0.9", "BW8611"))
        assertFalse(DeviceHelper.isUpdateAvailable("1.1.0.44", "BW8611"))
        assertFalse(DeviceHelper.isUpdateAvailable(null, "GE 60339"))
        assertFalse(DeviceHelper.isUpdateAvailable("", "GE 60339"))
    }

    @Test
    fun categoriesKeepTheGridOrder() {
        // The input is out of order and includes 999, an id in neither list, which the comparator
        // puts last.
        val cloud = listOf("999", "88", "10", "6", "1", "36").map { Category(it, it) }
        // The code service's list: main categories first, then the others, unknown ids last.
        assertEquals(listOf("1", "36", "6", "10", "88", "999"),
            cloud.sortedWith(DeviceTypeOrderComparator()).map { it.id })
        // The main grid and the "other" grid each follow their own list.
        assertEquals(listOf("1", "36", "6"),
            cloud.filter { it.id in DeviceHelper.getMainCategoryIds() }.sortedWith(CategoryComparator()).map { it.id })
        assertEquals(listOf("10", "88"),
            cloud.filter { it.id in DeviceHelper.getOtherCategoryIds() }.sortedWith(OtherCategoryComparator()).map { it.id })
    }
}
