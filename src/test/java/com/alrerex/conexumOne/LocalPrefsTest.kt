/*
 * Checks that LocalPrefs starts with the EULA not accepted and an empty remote address. Values
 * written through one instance are read back by a fresh instance, so they are persisted rather
 * than held in fields.
 */
package com.alrerex.conexumOne

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPrefsTest {
    @Test
    fun startFlagsAreStoredAndReadBack() {
        val prefs = LocalPrefs(RuntimeEnvironment.getApplication())
        assertFalse(prefs.isEulaAccepted)
        assertEquals("", prefs.currentRemoteAddress)
        prefs.setEulaAccepted(true)
        prefs.setCurrentRemoteAddress("AA:BB")
        val again = LocalPrefs(RuntimeEnvironment.getApplication())
        assertTrue(again.isEulaAccepted())
        assertEquals("AA:BB", again.currentRemoteAddress)
    }
}
