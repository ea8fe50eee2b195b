// Stand-in for the Bluetooth LE remote control the app pairs with (see the class comment below).
package com.alrerex.conexumOne.remote

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.connection.bluetoothutil.BtSmartService
import com.alrerex.conexumOne.connection.bluetoothutil.BtSmartService.StandardUuid
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Simulated remote control: a plain stand-in for the Bluetooth LE remote the app pairs with, so
 * that the connection code runs under Robolectric. Robolectric's Bluetooth shadows carry it: it
 * advertises on the LE scanner, accepts the GATT connections made to its address and answers
 * the GATT calls BtSmartService makes from the state it keeps below, delivering each answer on
 * the main looper as a real device's would arrive.
 *
 * Its service is BtSmartService.REMOTE_SERVICE. SETTINGS is a 9-byte block (byte 2 master volume
 * on, 3 master volume device, 4 buzzer level, 5 timer device mask with bit 7 = device 1, 6..8
 * timer seconds 24-bit little-endian). IR_CODE_LIST holds one record per slot, [slot, type, code
 * 24-bit big-endian]; a write of one record replaces the slot's. DATA_ACCESS takes a key head
 * [3, slot, key lo, key hi, size lo, size hi], whose IR data then arrives on DATA_BODY, and a slot
 * delete [4, slot] (slot 99: every slot). STATUS notifies 02 00 after each key record and each
 * code record stored. In update mode (after a write on OTA_ENTER) it takes the firmware update:
 * on OTA_CONTROL the status request (6), the header (1) and the check (3) are answered by a
 * notification [0x10, opcode, 1]; the image arrives on OTA_IMAGE and the end command (4) ends the
 * update, after which the remote runs the firmware the app ships for its model.
 */
class SimulatedRemote(
    val address: String = "0A:1B:2C:3D:4E:5F",
    val name: String = "Remote",
    var modelNumber: String = "Philips SRP9020B_27",
    var firmwareRevision: String = "V39",
    var masterKey: String = "0123456789ABCDEF",
    var batteryLevel: Int = 80,
    slots: Int = 4
) {
    /** When false the remote is out of reach: connections to it are never answered. */
    var answering = true
    val settings = byteArrayOf(0, 0, 0, 0, 2, 0, 0, 0, 0)
    /** IR data stored per (slot, key id). */
    val keyRecords = HashMap<Pair<Int, Int>, ByteArray>()
    var activeDevice = 0
    var alertLevel = -1
    val keyPresses = ArrayList<ByteArray>()
    /** Writes on CUSTOM_IR: scene payloads (2605), scene play (9027) and delete (9028). */
    val customIr = ArrayList<ByteArray>()
    var inUpdateMode = false
    val image = ByteArrayOutputStream()
    var updateEnded = false

    private val codeList = (1..slots).associateWith { defaultCode(it) }.toSortedMap()
    private var status = byteArrayOf(0, 0)
    private var pendingHead: ByteArray? = null
    private val pendingData = ByteArrayOutputStream()
    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = HashMap<BluetoothGatt, BluetoothGattCallback>()
    private val notifying = HashSet<BluetoothGattCharacteristic>()

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** The stored code list records, in slot order. */
    fun codeRecords(): List<ByteArray> = codeList.values.toList()

    /** Puts the advertisement on the LE scanner, where the next scan finds it. */
    fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BtSmartService.REMOTE_SERVICE.leastSignificantBits)
            .putLong(BtSmartService.REMOTE_SERVICE.mostSignificantBits).array()
        val mac = address.split(":").map { it.toInt(16).toByte() }.toByteArray()
        val record = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf(9, -1, -1, -1) + mac
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L))
    }

    private fun defaultCode(slot: Int) = byteArrayOf(slot.toByte(), 0x40, 0, 0, 0)

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        callbacks[gatt] = shadow.gattCallback
        shadow.setGattCallback(Relay(shadow.gattCallback))
        val rw = PROPERTY_READ or PROPERTY_WRITE
        listOf(
            service(gatt, BtSmartService.REMOTE_SERVICE,
                BtSmartService.STATUS_CHARACTERISTIC to (PROPERTY_READ or PROPERTY_NOTIFY),
                BtSmartService.DATA_NOTIFY_CHARACTERISTIC to PROPERTY_NOTIFY,
                BtSmartService.MASTER_KEY_CHARACTERISTIC to PROPERTY_READ,
                BtSmartService.DATA_ACCESS_CHARACTERISTIC to PROPERTY_WRITE,
                BtSmartService.DATA_BODY_CHARACTERISTIC to PROPERTY_WRITE,
                BtSmartService.IR_CODE_LIST_CHARACTERISTIC to rw,
                BtSmartService.SETTINGS_CHARACTERISTIC to rw,
                BtSmartService.ACTIVE_DEVICE_CHARACTERISTIC to PROPERTY_WRITE,
                BtSmartService.KEY_PRESS_CHARACTERISTIC to PROPERTY_WRITE,
                BtSmartService.CUSTOM_IR_CHARACTERISTIC to PROPERTY_WRITE),
            service(gatt, StandardUuid.IMMEDIATE_ALERT.uuid, StandardUuid.ALERT_LEVEL.uuid to PROPERTY_WRITE),
            service(gatt, StandardUuid.BATTERY_SERVICE.uuid, StandardUuid.BATTERY_LEVEL.uuid to PROPERTY_READ),
            service(gatt, StandardUuid.DEVICE_INFORMATION_SERVICE.uuid,
                StandardUuid.MODEL_NUMBER.uuid to PROPERTY_READ,
                StandardUuid.FIRMWARE_REVISION.uuid to PROPERTY_READ),
            service(gatt, BtSmartService.OTA_ENTER_SERVICE, BtSmartService.OTA_ENTER_CHARACTERISTIC to PROPERTY_WRITE),
            service(gatt, BtSmartService.OTA_SERVICE,
                BtSmartService.OTA_CONTROL_CHARACTERISTIC to (PROPERTY_WRITE or PROPERTY_NOTIFY),
                BtSmartService.OTA_IMAGE_CHARACTERISTIC to PROPERTY_WRITE)
        ).forEach { shadow.addDiscoverableService(it) }
        if (answering) handler.post { shadow.notifyConnection(address) }
    }

    private fun service(gatt: BluetoothGatt, uuid: UUID, vararg characteristics: Pair<UUID, Int>): BluetoothGattService {
        val service = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for ((id, properties) in characteristics) {
            val characteristic = BluetoothGattCharacteristic(id, properties, PERMISSIONS)
            // The shadow answers a read only while the characteristic holds a value.
            characteristic.value = ByteArray(0)
            if (properties and PROPERTY_NOTIFY != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(StandardUuid.CLIENT_CHARACTERISTIC_CONFIGURATION.uuid, PERMISSIONS))
                shadowOf(gatt).allowCharacteristicNotification(characteristic)
            }
            service.addCharacteristic(characteristic)
        }
        return service
    }

    private fun read(characteristic: UUID): ByteArray = when (characteristic) {
        BtSmartService.STATUS_CHARACTERISTIC -> status
        BtSmartService.MASTER_KEY_CHARACTERISTIC -> masterKey.toByteArray()
        BtSmartService.IR_CODE_LIST_CHARACTERISTIC -> codeList.values.fold(ByteArray(0)) { all, record -> all + record }
        BtSmartService.SETTINGS_CHARACTERISTIC -> settings.copyOf()
        StandardUuid.BATTERY_LEVEL.uuid -> byteArrayOf(batteryLevel.toByte())
        StandardUuid.MODEL_NUMBER.uuid -> modelNumber.toByteArray()
        StandardUuid.FIRMWARE_REVISION.uuid -> firmwareRevision.toByteArray()
        else -> ByteArray(0)
    }

    private fun write(gatt: BluetoothGatt, characteristic: UUID, value: ByteArray) {
        when (characteristic) {
            BtSmartService.SETTINGS_CHARACTERISTIC -> value.copyInto(settings, endIndex = minOf(value.size, settings.size))
            BtSmartService.IR_CODE_LIST_CHARACTERISTIC -> {
                codeList[value[0].toInt()] = value.copyOf(5)
                notifyStatus(gatt)
            }
            BtSmartService.DATA_ACCESS_CHARACTERISTIC -> when (value[0].toInt()) {
                3 -> {
                    pendingHead = value.copyOf()
                    pendingData.reset()
                }
                4 -> deleteSlot(value[1].toInt() and 0xFF)
            }
            BtSmartService.DATA_BODY_CHARACTERISTIC -> {
                val head = pendingHead ?: return
                pendingData.write(value)
                if (pendingData.size() >= (head[4].toInt() and 0xFF) + ((head[5].toInt() and 0xFF) shl 8)) {
                    val key = (head[2].toInt() and 0xFF) + ((head[3].toInt() and 0xFF) shl 8)
                    keyRecords[head[1].toInt() to key] = pendingData.toByteArray()
                    pendingHead = null
                    notifyStatus(gatt)
                }
            }
            BtSmartService.ACTIVE_DEVICE_CHARACTERISTIC -> activeDevice = value[0].toInt()
            BtSmartService.KEY_PRESS_CHARACTERISTIC -> keyPresses.add(value.copyOf())
            BtSmartService.CUSTOM_IR_CHARACTERISTIC -> customIr.add(value.copyOf())
            StandardUuid.ALERT_LEVEL.uuid -> alertLevel = value[0].toInt()
            BtSmartService.OTA_ENTER_CHARACTERISTIC -> {
                inUpdateMode = true
                shadowOf(device).setName(UPDATE_MODE_NAME)
            }
            BtSmartService.OTA_CONTROL_CHARACTERISTIC -> when (val opcode = value[0].toInt()) {
                1, 3, 6 -> notify(gatt, BtSmartService.OTA_SERVICE, characteristic, byteArrayOf(0x10, opcode.toByte(), 1))
                2 -> image.reset()
                4 -> {
                    updateEnded = true
                    firmwareRevision = DeviceHelper.getLatestVersion(modelNumber)
                }
            }
            BtSmartService.OTA_IMAGE_CHARACTERISTIC -> image.write(value)
        }
    }

    private fun deleteSlot(slot: Int) {
        keyRecords.keys.removeAll { slot == 99 || it.first == slot }
        codeList.keys.filter { slot == 99 || it == slot }.forEach { codeList[it] = defaultCode(it) }
    }

    private fun notifyStatus(gatt: BluetoothGatt) {
        status = byteArrayOf(2, 0)
        notify(gatt, BtSmartService.REMOTE_SERVICE, BtSmartService.STATUS_CHARACTERISTIC, status)
    }

    private fun notify(gatt: BluetoothGatt, service: UUID, uuid: UUID, value: ByteArray) {
        val characteristic = gatt.getService(service)?.getCharacteristic(uuid) ?: return
        if (characteristic !in notifying) return
        val callback = callbacks[gatt] ?: return
        handler.post {
            characteristic.value = value
            callback.onCharacteristicChanged(gatt, characteristic, value)
        }
    }

    /**
     * Sits between the shadow GATT client and the app's callback: the remote sees each request
     * here, and its answer reaches the app later on the main looper.
     */
    private inner class Relay(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { app.onServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = read(characteristic.uuid)
            handler.post {
                characteristic.value = value
                app.onCharacteristicRead(gatt, characteristic, status)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value.copyOf()
            handler.post { app.onCharacteristicWrite(gatt, characteristic, status) }
            write(gatt, characteristic.uuid, value)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.characteristic)
            }
            handler.post { app.onDescriptorWrite(gatt, descriptor, status) }
        }
    }

    companion object {
        const val UPDATE_MODE_NAME = "BeeTgt"
        private const val PROPERTY_READ = BluetoothGattCharacteristic.PROPERTY_READ
        private const val PROPERTY_WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val PROPERTY_NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val PERMISSIONS =
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    }
}
