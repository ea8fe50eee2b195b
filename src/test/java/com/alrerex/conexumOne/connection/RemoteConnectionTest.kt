/*
 * Exercises DeviceConnectionService and DeviceConnection against SimulatedRemote over
 * Robolectric's Bluetooth shadows. setUp enables the adapter, creates the simulated remote, routes
 * BtSmartService binding to a real instance and creates the connection service. Tests connect
 * through getConnection, send command codes with sendCommand and read replies from a main-looper
 * Handler that records them in order in received. Each connect and send idles the main looper so
 * replies arrive before the asserts. tearDown empties the shared ConnectionRegistry so no
 * connection carries into the next test.
 */
package com.alrerex.conexumOne.connection

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.alrerex.conexumOne.connection.bluetoothutil.BtSmartService
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.DeviceTimer
import com.alrerex.conexumOne.model.RemoteIRData
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.remote.SimulatedRemote
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemoteConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var remote: SimulatedRemote
    private lateinit var service: DeviceConnectionService
    private val received = ArrayList<Pair<Int, Bundle>>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The data Bundle is copied because the looper recycles a Message after dispatching
            // it, which clears its data.
            received.add(msg.what to Bundle(msg.data))
        }
    }

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        remote = SimulatedRemote()
        val bluetooth = Robolectric.setupService(BtSmartService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BtSmartService::class.java), bluetooth.onBind(null))
        service = Robolectric.setupService(DeviceConnectionService::class.java)
        idle()
    }

    @After
    fun tearDown() {
        // The registry outlives each test. The values are copied with toList so removeConnection
        // can change the map while the loop runs.
        DeviceConnectionService.ConnectionRegistry.connections.values.toList()
            .forEach { DeviceConnectionService.ConnectionRegistry.removeConnection(it) }
        // Lets CommandQueue's timeout release a request left in flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect(model: String = remote.modelNumber): DeviceConnection {
        val profile = RemoteProfile()
        profile.macAddress = remote.address
        profile.modelNumber = model
        val connection = service.getConnection(profile, handler)!!
        idle()
        return connection
    }

    private fun DeviceConnection.send(command: Int, extra: Int? = null, params: HashMap<String, ArrayList<DeviceRecord>>? = null, bytes: ByteArray? = null) {
        sendCommand(command, null, extra, null, params, null, bytes)
        idle()
    }

    /**
     * Returns the data of the latest message with that code. last throws NoSuchElementException
     * when none arrived, which fails the test.
     */
    private fun last(what: Int): Bundle = received.last { it.first == what }.second

    @Test
    fun appStartsServiceAndConnectionGetsReadyWithBattery() {
        assertEquals(DeviceConnectionService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
        val connection = connect()
        assertTrue(received.any { it.first == 901 })
        assertEquals(901, connection.state)
        // Connecting is expected to report the battery under 10161, with the simulated remote
        // starting at 80.
        assertEquals("80", last(10161).getString("battery"))
        remote.batteryLevel = 55
        // Changing the simulated level to 55 and asking again shows the read goes to the remote,
        // not to a value kept from the connect.
        connection.send(1016)
        assertEquals("55", last(1016).getString("battery"))
    }

    @Test
    fun buzzerLevelIsReadAndWritten() {
        val connection = connect()
        connection.send(11292)
        assertEquals(2, last(11292).getInt("buzzerLevel"))
        connection.send(11293, extra = 3)
        assertTrue(received.any { it.first == 11293 })
        // The written level 3 lands in byte 4 of the remote's settings block.
        assertEquals(3, remote.settings[4].toInt())
        connection.send(11292)
        assertEquals(3, last(11292).getInt("buzzerLevel"))
    }

    @Test
    fun timerIsWrittenAndReadBack() {
        val connection = connect()
        connection.send(112941, bytes = DeviceTimer(remote.address, "1,3", 300).toBytes())
        assertTrue(received.any { it.first == 112941 })
        // Bytes 5 to 8 of the settings receive exactly DeviceTimer.toBytes for devices 1,3 and 300
        // s.
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0x2C, 0x01, 0x00), remote.settings.copyOfRange(5, 9))
        connection.send(11294)
        assertEquals("1,3", last(11294).getString("timerDevice"))
        assertEquals(300, last(11294).getInt("time"))
    }

    @Test
    fun irCodeSetIsStoredOnSlot() {
        val connection = connect()
        // 25 bytes of IR data end in a 5-byte chunk, 6 bytes in a 6-byte one: both are data.
        val power = "11".repeat(25)
        val mute = "22".repeat(26)
        fun record(key: String, data: String) = DeviceRecord().apply { codeNum = "300"; keyId = key; irData = data }
        // extra names slot 2 and the params map is keyed by the same slot. The reply is expected
        // under 26015, not under the command code.
        connection.send(260112, extra = 2, params = hashMapOf("2" to arrayListOf(record("1", power), record("7", mute))))
        assertTrue(received.any { it.first == 26015 })
        assertArrayEquals(ByteArray(25) { 0x11 }, remote.keyRecords[2 to 1])
        assertArrayEquals(ByteArray(26) { 0x22 }, remote.keyRecords[2 to 7])
        assertEquals(2, remote.activeDevice)
        connection.send(11291)
        @Suppress("UNCHECKED_CAST")
        val codes = last(11291).getSerializable("irCodeNo") as ArrayList<RemoteIRData>
        // Only slot 2 now reports cloud code 300; the other three slots keep the CL5 0 entry.
        assertEquals(listOf("1 CL5 0", "2 Cloud 300", "3 CL5 0", "4 CL5 0"),
            codes.map { "${it.virtualDeviceId} ${it.codeType} ${it.codeNum}" })
    }

    @Test
    fun firmwareImageGoesThroughUpdateSequence() {
        val first = connect()
        first.send(860021)
        assertTrue(received.any { it.first == 860020 })
        assertTrue(remote.inUpdateMode)
        service.forgetConnection(first, handler)
        // The update-mode remote is reached as the bootloader model.
        val update = connect("Realtek")
        // The test expects header bytes 4 to 7 (40, little-endian) to come back as version "40",
        // and bytes 8 to 11 (45) to be the length of the image that follows.
        val header = byteArrayOf(0, 0, 0x34, 0x12, 40, 0, 0, 0, 45, 0, 0, 0)
        update.send(860027, bytes = header + ByteArray(45) { it.toByte() })
        assertEquals("40", last(860031).getString("version"))
        assertEquals(45, remote.image.size())
        assertTrue(remote.updateEnded)
        // Three progress messages reach 33, 66 and 100 for the 45-byte image.
        assertEquals(listOf("33", "66", "100"), received.filter { it.first == 860030 }.map { it.second.getString("progress") })
    }

    @Test
    fun commandsWithoutAReplyReleaseTheQueue() {
        val connection = connect()
        // Scene play (9027) and the service check (2609): the battery read after each goes out at once.
        for (command in listOf(9027, 2609)) {
            // Each command gets its own level, 27 for 9027 and 9 for 2609. A battery read held
            // behind a blocked queue would then show the wrong number, or none.
            remote.batteryLevel = command % 100
            connection.send(command, extra = 1)
            connection.send(1016)
            assertEquals("${command % 100}", last(1016).getString("battery"))
        }
    }

    @Test
    fun connectionTakenBackBeforeItsDelayedCloseStaysOpen() {
        val registry = DeviceConnectionService.ConnectionRegistry
        val connection = connect()
        // discardConnection only schedules a close. Taking the same address back before it runs
        // returns the same object, and running the pending closes then leaves it registered.
        service.discardConnection(connection, handler)
        assertSame(connection, connect())
        registry.runPendingCloses()
        assertSame(connection, registry.connections[remote.address])
        // A close left pending by a destroyed service does not close the next service's connection.
        service.discardConnection(connection, handler)
        service.onDestroy()
        service = Robolectric.setupService(DeviceConnectionService::class.java)
        idle()
        val again = connect()
        // 46 s of idle time lets any delayed close left by the destroyed service fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertSame(again, registry.connections[remote.address])
    }

    @Test
    fun unansweredConnectionRetriesThenFails() {
        remote.answering = false
        val connection = connect()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        // Three 903 messages, then 902. The three GATT objects on the simulated device match the
        // three attempts.
        assertEquals(listOf(903, 903, 903, 902), received.map { it.first }.filter { it in 901..903 })
        assertEquals(3, shadowOf(remote.device).bluetoothGatts.size)
        assertEquals(902, connection.state)
        assertFalse(DeviceConnectionService.ConnectionRegistry.connections.containsKey(remote.address))
    }
}
