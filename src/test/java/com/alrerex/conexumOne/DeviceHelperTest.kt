package com.alrerex.conexumOne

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
    fun categoriesSortMainFirstThenOtherThenUnknown() {
        val ids = listOf("999", "88", "10", "6", "1", "36")
        val sorted = ids.sortedWith(compareBy<String> { -DeviceHelper.deviceTypeOrder.toList().indexOf(it) })
        assertEquals(listOf("1", "36", "6", "10", "88", "999"), sorted)
    }
}
