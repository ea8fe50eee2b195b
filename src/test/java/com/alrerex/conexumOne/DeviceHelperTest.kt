package com.alrerex.conexumOne

import com.alrerex.conexumOne.jsetup.CategoryComparator
import com.alrerex.conexumOne.jsetup.OtherCategoryComparator
import com.alrerex.conexumOne.model.Category
import com.alrerex.conexumOne.network.DeviceTypeOrderComparator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceHelperTest {
    @Test
    fun eachModelHasAsManySlotsAsBankPages() {
        for ((model, slots) in listOf("Philips SRP4221B_27" to 4, "GE 60339" to 4, "Philips SRP8821S_27" to 8,
                "GE 42192" to 6, null to 6)) {
            val locations = DeviceHelper.getDeviceLocations(model)
            assertEquals(model, slots, locations.count { it.isNotEmpty() })
            assertEquals(model, slots, DeviceHelper.pagesFor(model).size)
            // The timer screen labels six devices, and empty slots come after the real ones.
            assertTrue(model, locations.size >= 6)
            assertTrue(model, locations.drop(slots).all { it.isEmpty() })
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
