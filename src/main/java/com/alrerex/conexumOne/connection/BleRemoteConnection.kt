/*
 * Manages one Bluetooth LE GATT connection to a remote and turns app command codes into
 * characteristic reads, writes and notification requests. connect() arms a timeout and opens GATT
 * through BtSmartService, and a failed or stalled attempt is retried up to twice. sendCommand
 * filters commands against a whitelist and offers each one to CommandQueue.dispatcher; a command
 * the dispatcher does not take is sent by dispatchCommand. Every GATT result comes back to
 * ConnectionHandler tagged with the request ID given to the call. That ID picks the next step of
 * multi-stage IR-code and firmware transfers, the message forwarded to serviceHandler, and the
 * finishRequest call that releases the queue.
 */
package com.alrerex.conexumOne.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.ParcelUuid
import android.util.Log
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.connection.bluetoothutil.BtSmartService
import com.alrerex.conexumOne.connection.bluetoothutil.OtaTransferHandler
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.RemoteIRData
import com.alrerex.conexumOne.model.RemoteProfile
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.UUID

/**
 * Holds the GATT handle and the transfer state that the dispatch methods and ConnectionHandler
 * both read and write. BtSmartService reports every operation on connectionHandler, so the request
 * ID passed with each read or write is the only thing that tells the handler which step produced a
 * result. Changing an ID in one place means changing the matching branch in the handler as well.
 */
class BleRemoteConnection(
    ctx: Context,
    private val hardwareInfo: RemoteProfile,
    serviceHandler: ServiceHandler,
    private val smartService: BtSmartService
) : DeviceConnection(ctx, hardwareInfo, serviceHandler) {

    /**
     * Counts reconnect attempts in handleConnectRetry and is reset to 0 by handleConnected. The
     * check `retryCount < 2` allows at most two retries, so three attempts in all.
     */
    private var retryCount: Int = 0
    private val logTag = "BLERemoteConnection"
    /**
     * Null until connectGatt returns, and replaced on every retry. Every smartService call passes
     * the current value, so calls made after a retry use the new handle.
     */
    private var gatt: BluetoothGatt? = null
    private var device: BluetoothDevice? = null
    private val connectionHandler = ConnectionHandler(this)
    /**
     * Set true by handleConnected, handleDeviceFound and the 3041 master-key read, and false by
     * handleDisconnected and handleConnectRetry. handleRequestFailed only schedules a retry when
     * this is true.
     */
    private var connected = false
    /**
     * Four bytes taken from a 112941 command. When the 112942 settings read returns they are
     * copied into positions 5 to 8 of the value before it is written back, so the array needs at
     * least four entries.
     */
    private var pendingBytes: ByteArray? = null
    /**
     * Stored by setMasterVolume and written into byte 3 of the settings value when the 11213 read
     * returns.
     */
    private var masterVolume: Int = 0
    /**
     * Stored by setBuzzerLevel and written into byte 4 of the settings value when the 112921 read
     * returns.
     */
    private var buzzerLevel: Int = 0
    /**
     * Parsed to an Int and used as the first argument of OtaTransferHandler.toTwoBytes in every
     * delete write.
     */
    private val deviceIndex = "4"
    /**
     * Code slot for single-key transfers (command 26). sendIrDataCommand sets it to 255 for one
     * model number, and it stays 255 afterwards. It is also the slot used by the 2602 delete and
     * by the closing key press 26.
     */
    private var irCodeId = 5
    /**
     * Set by the two batch downloads only when sendDeviceKeys returns a non-empty list; a null
     * intValue gives 1. It is written with request 26014 when a transfer ends through the
     * IR_CODE_LIST completion or the "finishRequest" configuration path.
     */
    private var activeDevice = 1
    /**
     * Slot for sendIrData, overwritten by each slot taken from removeList during batch deletes.
     * When the last DATA_BODY packet completes, this value, not activeDevice, is written as the
     * active device.
     */
    private var irIndex = 5
    private val queueLogTag = "AddQueueDebug"
    /**
     * One packetiser shared by all transfers. Each transfer calls reset() first, and updateState()
     * is read after each write to decide which characteristic gets the next packet from
     * nextPacket().
     */
    private val transferHandler = OtaTransferHandler()
    /**
     * Cleared by disconnect, by handleConnected for one model number, or through the "allowRetry"
     * option. handleConnectRetry checks it, and so does the delayed block in retryConnect, so
     * clearing it also cancels a reconnect that is already scheduled.
     */
    private var retryAllowed = true
    /**
     * When true, handleConnected starts the notification chain 3021, then 3031, then the 3041
     * master-key read, and 901 is reported only when that read arrives. When false, 901 is
     * reported as soon as the link is up.
     */
    private var notificationRequested = true
    /**
     * Slots still to be deleted during a batch download. Each 260122 status read removes the first
     * entry and deletes that slot; once the list is empty the transfer header is written with
     * 26014.
     */
    private var removeList = arrayListOf<Int>()
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object. It holds
     * only timeoutTask, and the task is cancelled whenever setup completes, fails or is torn down.
     */
    private val timeoutHandler = Handler()
    /**
     * Evaluated once, at construction, while retryCount is still 0, so it is 0 * 2000 + 8000 =
     * 8000 ms. Later retries do not recompute it. Only the "requestNotification" option changes
     * it, to 15000, and only for timeouts armed after that.
     */
    private var connectTimeout = retryCount * 2000 + 8000
    /**
     * Request ID of the transfer that is paused. DATA_BODY completions record it when the state
     * turns to SET_CODE or HEAD, and the status notification [2, 0] or the "finishRequest" option
     * reuse it so the rest of the transfer completes under the same ID.
     */
    private var pendingRequestId: Int = 0
    /**
     * Whitelist checked first by sendCommand; any other code is logged and dropped without
     * reaching the queue. 112942 is listed but has no branch in dispatchCommand, so it reaches the
     * else branch, which only calls finishRequest.
     */
    private val supportedCommands = listOf(
        26, 10261, 1131, 198, 1016, 26011, 401, 1224, 12241,
        73, 402, 260112, 1301, 860021, 860027, 11213, 112131,
        112130, 11291, 260113, 2605, 9027, 9028, 11293, 11292,
        10161, 112941, 2609, 11294, 112941, 112942
    )

    /**
     * With no default adapter nothing happens: no timeout is armed and no message is sent.
     * connectAddress comes from DeviceConnection.
     */
    override fun connect() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            device = adapter.getRemoteDevice(connectAddress)
            // The timeout is armed before connectGatt, so an attempt that never reports back still
            // ends in message 18 and handleConnectRetry.
            timeoutHandler.postDelayed(timeoutTask, connectTimeout.toLong())
            gatt = smartService.connectGatt(device, connectionHandler)
        }
    }

    /**
     * Clears retries and forbids new ones before closing the link. retryConnect posts on its own
     * Handler, so it is the retryAllowed flag, not clearing retryHandler, that stops a reconnect
     * already scheduled.
     */
    override fun disconnect() {
        retryHandler.removeCallbacksAndMessages(null)
        retryAllowed = false
        // Removes the pending connect timeout so it cannot fire message 18 after the link is
        // closed.
        timeoutHandler.removeCallbacksAndMessages(null)
        smartService.disconnectGatt(gatt)
    }

    /**
     * Cleared in disconnect and handleConnectRetry together with the timeout handler.
     */
    private val retryHandler = Handler()
    /**
     * Invoked with run() on the handler thread after the 3041 master-key read, so the 10161
     * battery read is sent right after setup and goes through sendCommand and the queue.
     */
    private val executeReadTask = Runnable {
        Log.d("executeRead", "executeRead")
        sendCommand(10161)
    }

    /**
     * Applies a named option or control signal; unknown names are ignored. The Boolean casts throw
     * if value is null or of another type.
     */
    override fun configConnection(
        name: String?,
        value: Any?
    ) {
        when (name) {
            "allowRetry" -> {
                retryAllowed = value as Boolean
            }
            "bondSuccess" -> {
                // Only stops the connect timeout; nothing else about the connection changes.
                timeoutHandler.removeCallbacksAndMessages(null)
            }
            "requestNotification" -> {
                notificationRequested = value as Boolean
                // Also lengthens the timeout for attempts armed later. A timeout that is already
                // posted keeps its old delay.
                connectTimeout = 15000
            }
            "finishRequest" -> {
                // Pushes the next packet of a paused transfer from outside. It acts only while the
                // state is not idle and transferProgress is between 1 and 97 inclusive, so 0 or 98
                // writes nothing.
                Log.d("config", "finishRequest")
                // Only continue while a transfer is in progress
                if (transferHandler.updateState() != OtaTransferHandler.STATE_IDLE && transferHandler.transferProgress in 1..97){
                    // Picks the characteristic from the transfer state, as the IR_CODE_LIST
                    // completion handler does: SET_CODE goes to IR_CODE_LIST, HEAD goes to
                    // DATA_ACCESS followed by start(), and any other state sends a body packet.
                    when {
                        OtaTransferHandler.STATE_FINISH == transferHandler.updateState() || transferHandler.updateState() == OtaTransferHandler.STATE_IDLE -> {
                            Log.d("status", "download success")
                            // A single-key transfer (2603) ends with key press 26 on irCodeId, and
                            // the queue is released by its completion. Other transfers write
                            // activeDevice with 26014 and release the queue here.
                            if (pendingRequestId == 2603) {
                                CommandQueue.dispatcher.refreshTimeout()
                                sendIrDataRequest(26, "1", irCodeId)
                            } else {
                                sendActiveDevice(26014, activeDevice)
                                CommandQueue.dispatcher.finishRequest()
                            }
                        }
                        OtaTransferHandler.STATE_SET_CODE == transferHandler.updateState() -> {
                            smartService.writeCharacteristic(
                                pendingRequestId,
                                BtSmartService.REMOTE_SERVICE,
                                BtSmartService.IR_CODE_LIST_CHARACTERISTIC,
                                transferHandler.nextPacket(),
                                connectionHandler,
                                gatt
                            )

                        }
                        OtaTransferHandler.STATE_HEAD == transferHandler.updateState() -> {
                            smartService.writeCharacteristic(
                                pendingRequestId,
                                BtSmartService.REMOTE_SERVICE,
                                BtSmartService.DATA_ACCESS_CHARACTERISTIC,
                                transferHandler.nextPacket(),
                                connectionHandler,
                                gatt
                            )
                            // start() runs after the header packet has been taken, so the progress
                            // read next comes from the started transfer.
                            transferHandler.start()
                            Log.d("status", "Head")

                            val bundle = Bundle()
                            bundle.putInt("progress", transferHandler.transferProgress)
                            val msg = Message()
                            msg.what = 260141
                            msg.data = bundle
                            // The progress message 260141 is only sent for batch transfers, which
                            // run under 26014.
                            if (pendingRequestId == 26014)
                                serviceHandler.sendMessage(msg)
                        }
                        else -> {
                            smartService.writeCharacteristic(
                                pendingRequestId,
                                BtSmartService.REMOTE_SERVICE,
                                BtSmartService.DATA_BODY_CHARACTERISTIC,
                                transferHandler.nextPacket(),
                                connectionHandler,
                                gatt
                            )
                            Log.d("status", "Body")
                        }
                    }
                }
            }
            "retryDownload" -> connectionHandler.sendEmptyMessage(18)
            "stopSending" -> {
                // reset() runs under the transferHandler lock, so it does not interleave with other
                // code locking on the same object.
                synchronized(transferHandler) {
                    transferHandler.reset()
                }
            }
        }
    }

    /**
     * Runs in three steps: the whitelist, an offer to the queue, then a direct dispatch. For the
     * queue, stringValue is turned into bytes with parseHex and a null intValue becomes 0, while
     * dispatchCommand still gets the original string and nullable Int.
     */
    override fun sendCommand(
        command: Int,
        stringValue: String?,
        intValue: Int?,
        objectValue: HashMap<String, String>?,
        listValue: HashMap<String, ArrayList<DeviceRecord>>?,
        uriValue: String?,
        byteValue: ByteArray?
    ) {
        // Nothing is queued and finishRequest is not called for a rejected code.
        if (!supportedCommands.contains(command)) {
            Log.d(logTag, "command not support")
            return
        }
        // When enqueueRequest returns true this call ends without dispatching; the dispatcher
        // holds this connection and the arguments.
        if (CommandQueue.dispatcher.enqueueRequest(
                this,
                command,
                stringValue?.let { HexHelper.parseHex(it) },
                intValue ?: 0,
                objectValue,
                listValue,
                uriValue,
                byteValue
            )
        ) {
            return
        }
        dispatchCommand(
            command,
            stringValue,
            intValue,
            objectValue,
            listValue,
            uriValue,
            byteValue
        )
    }

    /**
     * Maps each command to one GATT operation, usually with the command itself as request ID so
     * the completion handler can match it. Some commands start a chain under other IDs instead: 26
     * reads status as 2601, 26011 as 26012, both batch downloads as 260122, 11293 reads settings
     * as 112921, and 112941 with bytes reads as 112942. Arguments marked !! throw
     * NullPointerException when the caller leaves them out.
     */
    private fun dispatchCommand(
        command: Int,
        stringValue: String?,
        intValue: Int?,
        objectValue: HashMap<String, String>?,
        listValue: HashMap<String, ArrayList<DeviceRecord>>?,
        uriValue: String?,
        byteValue: ByteArray?
    ) {
        Log.d(queueLogTag, "SendCommand request:$command")
        when (command) {
            // Uses the irCodeId field, not intValue, as the target slot.
            26 -> sendIrDataCommand(irCodeId, stringValue)
            73 -> {resetRemote(command)}
            198 -> {
                readMasterKey(command)
            }
            // The slot to delete comes from intValue; completion under 401 reports 401 and
            // releases the queue.
            401 -> sendDeleteDevice(
                command,
                intValue!!
            )
            402 -> sendActiveDevice(command, intValue!!)
            // Both codes read the battery level; the reply handler reports whichever of the two
            // IDs was used.
            1016, 10161 -> {
                readBatteryLevel(command)
            }
            1131 -> readDeviceInfo(command)
            1224 -> sendMildAlert(command)
            1301 -> sendIrDataRequest(
                command,
                uriValue!!,
                intValue!!
            )
            // stringValue must be a hex string; its bytes are sent in packets on the custom IR
            // characteristic.
            2605 -> sendIrCommand(command, stringValue!!)
            2609 -> {
                checkServices(command)
            }
            9027 -> sendVolumeCommand(command, intValue!!)
            9028 -> sendSetVolumeLevel(command, intValue!!)
            10261 -> readModelNumber(command)
            11213 -> setMasterVolume(command, intValue)
            11291 -> readIrCodeList(command)
            11292 -> {readBuzzerLevel(command)}
            11293 -> setBuzzerLevel(command, intValue!!)
            11294 -> {readTimer(command)}
            12241 -> sendImmediateAlert(command)
            // Both arguments are required; irData maps key names to values for sendKeyValues.
            26011 -> sendIrData(intValue!!, objectValue!!)
            112130 -> {readVolume(command)}
            112131 -> readMasterVolume(command)
            // Has two roles. With bytes, the four bytes are kept and settings are read as 112942,
            // to be patched and written back as 112941. Without bytes, the IR code list is read,
            // and its byte 1 decides the dock notification flag.
            112941 -> if (byteValue != null) {
                pendingBytes = byteValue
                readTimer(112942)
            } else readDockNotification(command)
            // The batch form deletes only the slots returned by sendDeviceKeys before writing.
            260112 -> downloadIrCodeBatch(listValue, intValue)
            // The full form deletes every slot from 1 to the model's location count before
            // writing.
            260113 -> downloadMultipleIrCodes(
                listValue,
                intValue
            )
            860021 -> {sendEnterRealtekOta()}
            860027 -> {requestRealtekOtaNotification(byteValue!!)}
            else -> CommandQueue.dispatcher.finishRequest()
        }
    }

    /**
     * Gives access to the profile passed to the constructor.
     */
    fun getHardwareInfoOf(): RemoteProfile {
        return hardwareInfo
    }

    /**
     * The request argument is not used: the write always carries ID 11293, so its completion
     * reports 11293 and releases the queue.
     */
    fun sendSetBuzzerCommand(request: Int, value: ByteArray) {
        smartService.writeCharacteristic(
            11293,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.SETTINGS_CHARACTERISTIC,
            value,
            connectionHandler,
            gatt
        )
    }

    /**
     * Throws NullPointerException on a null volume. It is a read-modify-write: settings are read
     * under the caller's ID (11213), and the reply handler patches bytes 2 and 3 and writes them
     * back.
     */
    fun setMasterVolume(requestId: Int, volume: Int?) {
        masterVolume = volume!!
        readVolume(requestId)
    }


    /**
     * Reads settings under the fixed ID 112921. The reply handler puts buzzerLevel into byte 4 and
     * calls sendSetBuzzerCommand.
     */
    fun setBuzzerLevel(requestId: Int, volume: Int) {
        buzzerLevel = volume
        smartService.readCharacteristic(
            112921,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.SETTINGS_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * Sends one firmware chunk per call. Each 860029 write completion reports progress and calls
     * this again, so chunks go out one at a time until hasNextChunk() is false, and then the
     * 860026 validation write is sent.
     */
    fun uploadFirmwareImage() {
        Log.d("jdoe", "uploadFirmwareImage")
        if (transferHandler.hasNextChunk()) {
            val packet = transferHandler.nextChunk();
            smartService.writeCharacteristic(
                860029,
                BtSmartService.OTA_SERVICE,
                BtSmartService.OTA_IMAGE_CHARACTERISTIC,
                packet,
                connectionHandler,
                gatt
            )
            // The chunk is taken before advancing, so the first call sends chunk 0.
            transferHandler.advanceChunk();
        } else {
            validateFirmware()
        }
    }

    /**
     * Writes the single byte 0 to the standard Alert Level characteristic. The completion reports
     * 1224 or 12241, whichever ID was used, and releases the queue.
     */
    fun sendImmediateAlert(request: Int) {
        val data = byteArrayOf(0)
        smartService.writeCharacteristic(
            request,
            BtSmartService.StandardUuid.IMMEDIATE_ALERT.uuid,
            BtSmartService.StandardUuid.ALERT_LEVEL.uuid,
            data,
            connectionHandler,
            gatt
        )
    }

    /**
     * The decimal text of intValue is read again as hex: 12 gives "12", then 0x12 = 18. 255 gives
     * 0x255 = 597, and toByte keeps the low 8 bits, 0x97. A null Int becomes "null", and
     * toLong(16) throws NumberFormatException.
     */
    fun sendSetVolumeLevel(request: Int, intValue: Int?) {
        val hex = intValue.toString()
        val cmd = ByteArray(2)
        // The second byte stays 0.
        cmd[0] = hex.toLong(16).toInt().toByte()
        cmd[1] = 0
        smartService.writeCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.CUSTOM_IR_CHARACTERISTIC,
            cmd,
            connectionHandler,
            gatt
        )
    }

    /**
     * Uses the same settings read. Under 112131 the reply handler sets byte 2 to 0 and writes the
     * value back.
     */
    fun readMasterVolume(request: Int) {
        readVolume(request)
    }

    /**
     * Prepares a transfer of all keys in listValue, then schedules deletion of every slot of the
     * model before writing. The 260122 status read starts the delete loop in handleReadResponse.
     */
    fun downloadMultipleIrCodes(listValue: HashMap<String, ArrayList<DeviceRecord>>?, intValue: Int?) {
        Log.i(logTag, "downloadMultipleIrCode")
        transferHandler.reset()
        val commands = transferHandler.sendDeviceKeys(listValue)
        removeList = arrayListOf<Int>()
        // For a model with 4 locations, removeList becomes [1, 2, 3, 4]; with 0 locations it stays
        // empty and the header is written at once.
        for (index in 1..DeviceHelper.getDeviceLocations(hardwareInfo.modelNumber).size)
            removeList.add(index)
        // activeDevice only changes when sendDeviceKeys produced commands; otherwise the previous
        // value is kept.
        if (commands.size > 0)
            activeDevice = intValue ?: 1
        smartService.readCharacteristic(
            260122,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.STATUS_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * Prepares one slot's keys. The chain is status read 26012, delete of irIndex as 26013, header
     * write 26014, then body packets.
     */
    fun sendIrData(value: Int, irData: HashMap<String, String>) {
        Log.i(logTag, "sendIrData")
        transferHandler.reset()
        irIndex = value
        val result = transferHandler.sendKeyValues(value, irData)
        // When sendKeyValues returns false, no read is issued and this method does not call
        // finishRequest.
        if (result)
            smartService.readCharacteristic(
                26012,
                BtSmartService.REMOTE_SERVICE,
                BtSmartService.STATUS_CHARACTERISTIC,
                connectionHandler,
                gatt
            )
    }

    /**
     * Keeps the list returned by sendDeviceKeys itself as removeList, so popping slots also
     * changes that list.
     */
    fun downloadIrCodeBatch(listValue: HashMap<String, ArrayList<DeviceRecord>>?, intValue: Int?) {
        Log.i(logTag, "downloadMultipleIrCode")
        transferHandler.reset()
        val commands = transferHandler.sendDeviceKeys(listValue)
        // Only the slots in this list are deleted before the header write.
        removeList = commands
        if (commands.size > 0)
            activeDevice = intValue ?: 1
        Log.d("activeDevice", "downloadMultipleIrCode: $activeDevice")
        smartService.readCharacteristic(
            260122,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.STATUS_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * First step of the notification setup. Success under 3021 makes the handler enable
     * DATA_NOTIFY as 3031; failure of either step while connected triggers a retry.
     */
    private fun requestDataNotify() {
        smartService.enableNotification(
            3021,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.STATUS_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * Writes the single byte 2 to the standard Alert Level characteristic, under the caller's
     * request ID.
     */
    fun sendMildAlert(request: Int) {
        val data = byteArrayOf(2)
        smartService.writeCharacteristic(
            request,
            BtSmartService.StandardUuid.IMMEDIATE_ALERT.uuid,
            BtSmartService.StandardUuid.ALERT_LEVEL.uuid,
            data,
            connectionHandler,
            gatt
        )
    }


    /**
     * Reads the standard Battery Level. The reply is reported as 10161 when that ID was used and
     * as 1016 otherwise.
     */
    fun readBatteryLevel(
        request: Int
    ) {
        smartService.readCharacteristic(
            request,
            BtSmartService.StandardUuid.BATTERY_SERVICE.uuid,
            BtSmartService.StandardUuid.BATTERY_LEVEL.uuid,
            connectionHandler,
            gatt
        )
    }

    /**
     * The reply handler reports byte 4 of the settings value as buzzerLevel, or 0 when the value
     * has 4 bytes or fewer.
     */
    fun readBuzzerLevel(
        request: Int
    ) {
        smartService.readCharacteristic(
            request,
        BtSmartService.REMOTE_SERVICE,
        BtSmartService.SETTINGS_CHARACTERISTIC,
        connectionHandler,
        gatt
        )
    }

    /**
     * Reads the IR code list characteristic. Under 112941 the reply is only checked for 0x40 in
     * byte 1, which sets the dockNotification flag.
     */
    fun readDockNotification(
        request: Int
    ) {
        smartService.readCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.IR_CODE_LIST_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * Prefixes "8" to the decimal text and reads it as hex: 3 gives "83", that is 0x83. 10 gives
     * "810", that is 0x810, and toByte keeps 0x10. A null Int gives "8null", which throws
     * NumberFormatException.
     */
    fun sendVolumeCommand(request: Int, intValue: Int?) {
        val hex = "8" + intValue
        val cmd = ByteArray(1)
        // Only the low 8 bits of the parsed value are kept.
        cmd[0] = hex.toLong(16).toInt().toByte()
        smartService.writeCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.CUSTOM_IR_CHARACTERISTIC,
            cmd,
            connectionHandler,
            gatt
        )
    }

    /**
     * Sent when an OTA control notification carries opcode 1 with status 1. Its 860025 completion
     * starts uploadFirmwareImage.
     */
    fun sendDfuPushImage() {
        Log.d("jdoe", "SendDFUPushImageCommand")
        smartService.writeCharacteristic(
            860025,
            BtSmartService.OTA_SERVICE,
            BtSmartService.OTA_CONTROL_CHARACTERISTIC,
            transferHandler.buildSignatureRequest(),
            connectionHandler,
            gatt
        )
    }

    /**
     * Serves both command 198 and the last step of connection setup (3041). The reply handler
     * tells them apart by request ID.
     */
    fun readMasterKey(request: Int) {
        smartService.readCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.MASTER_KEY_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * The reply is decoded as 5-byte slot records and reported as 11291.
     */
    fun readIrCodeList(request: Int) {
        smartService.readCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.IR_CODE_LIST_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * One settings read serves several commands. The request ID decides the reply handling: 11213
     * patches in the volume and writes it back, 112131 clears byte 2 and writes it back, and other
     * IDs report the flag and value as 112130.
     */
    fun readVolume(request: Int) {
        smartService.readCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.SETTINGS_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * Reads the firmware revision. The reply is matched against DEVICE_INFO_SERVICE and reported
     * as 1131 by handleDeviceInfo.
     */
    private fun readDeviceInfo(request: Int) {
        smartService.readCharacteristic(
            request,
            BtSmartService.DEVICE_INFO_SERVICE,
            BtSmartService.FIRMWARE_REVISION_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * The OTA data must be loaded before notifications are enabled, because every later OTA write
     * builds its payload from transferHandler. Success under 860027 leads to the 860022 write.
     */
    fun requestRealtekOtaNotification(data: ByteArray) {
        transferHandler.loadOtaData(data)
        Log.d("jdoe", "requestRealtekOTANotification")

        smartService.enableNotification(
            860027,
            BtSmartService.OTA_SERVICE,
            BtSmartService.OTA_CONTROL_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * The reply is reported as 10261 with zero bytes removed.
     */
    fun readModelNumber(request: Int) {
        smartService.readCharacteristic(
            request,
            BtSmartService.StandardUuid.DEVICE_INFORMATION_SERVICE.uuid,
            BtSmartService.StandardUuid.MODEL_NUMBER.uuid,
            connectionHandler,
            gatt
        )
    }

    /**
     * Under 11294 the reply is decoded into a slot bitmask and a timer value. Under 112942 it is
     * patched with pendingBytes and written back.
     */
    fun readTimer(request: Int) {
        smartService.readCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.SETTINGS_CHARACTERISTIC,
            connectionHandler,
            gatt
        )
    }

    /**
     * Sent after the 860022 write completes.
     */
    fun sendImageInfoRequest() {
        Log.d("jdoe", "sendgetImageInfoCommand")
        smartService.writeCharacteristic(
            860023,
            BtSmartService.OTA_SERVICE,
            BtSmartService.OTA_CONTROL_CHARACTERISTIC,
            transferHandler.buildStatusRequest(),
            connectionHandler,
            gatt
        )
    }

    /**
     * First OTA control write, sent once the 860027 notification request succeeds. Its completion
     * triggers sendImageInfoRequest.
     */
    fun sendDfuConnectionParameterUpdate() {
        Log.d("jdoe", "sendDFUConnectionParameterUpdateCommand")
        smartService.writeCharacteristic(
            860022,
            BtSmartService.OTA_SERVICE,
            BtSmartService.OTA_CONTROL_CHARACTERISTIC,
            transferHandler.buildInitCommand(),
            connectionHandler,
            gatt
        )
    }

    /**
     * Writes the single byte 1 on a separate service. Its completion reports 860020 and releases
     * the queue.
     */
    fun sendEnterRealtekOta() {
        Log.d("jdoe", "sendEnterRealtakOTACommand")
        val data = byteArrayOf(1)
        smartService.writeCharacteristic(
            860021,
            BtSmartService.OTA_ENTER_SERVICE,
            BtSmartService.OTA_ENTER_CHARACTERISTIC,
            data,
            connectionHandler,
            gatt
        )
    }

    /**
     * Writes the two bytes 4 and 99 on DATA_ACCESS. The completion under 73 reports 73 and
     * releases the queue.
     */
    fun resetRemote(request: Int) {
        Log.i(logTag,"sendCommand: reset Remote")
        val data = byteArrayOf(4,99)
        smartService.writeCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.DATA_ACCESS_CHARACTERISTIC,
            data,
            connectionHandler,
            gatt
        )
    }

    /**
     * Starts the single-key chain: status read 2601, delete 2602, header write 2603, body packets
     * under 2603, then key press 26. The key press completion reports 26 and releases the queue.
     */
    fun sendIrDataCommand(value: Int, irData: String?) {
        Log.i(logTag, "sendIrData")
        transferHandler.reset()
        var codeId = value
        // For this model number the slot is forced to 255 both here and in irCodeId, so the later
        // delete and key press use 255 as well.
        if (hardwareInfo.modelNumber == "BW8492") {
            irCodeId = 255
            codeId = 255
        }
        // When sendKeyValue returns false nothing is sent.
        val result = transferHandler.sendKeyValue(codeId, irData)
        if (result)
            smartService.readCharacteristic(
                2601,
                BtSmartService.REMOTE_SERVICE,
                BtSmartService.STATUS_CHARACTERISTIC,
                connectionHandler,
                gatt
            )

    }

    /**
     * Writes the payload from buildEndCommand. Its 860028 completion reports versionText as 860031
     * and releases the queue.
     */
    fun sendReadFirmwareVersion() {
        smartService.writeCharacteristic(
            860028,
            BtSmartService.OTA_SERVICE,
            BtSmartService.OTA_CONTROL_CHARACTERISTIC,
            transferHandler.buildEndCommand(),
            connectionHandler,
            gatt
        )
    }

    /**
     * Triggered by OTA notification opcode 6 with status 1. An exception while building or writing
     * is only printed, so nothing is sent and the queue is not released here.
     */
    fun sendFirmwareChecksum() {
        try {
            smartService.writeCharacteristic(
                860024,
                BtSmartService.OTA_SERVICE,
                BtSmartService.OTA_CONTROL_CHARACTERISTIC,
                transferHandler.buildOtaHeader(),
                connectionHandler,
                gatt
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs once hasNextChunk() is false after the last chunk.
     */
    fun validateFirmware() {
        Log.d("jdoe", "sendValidateFWCommand")
        smartService.writeCharacteristic(
            860026,
            BtSmartService.OTA_SERVICE,
            BtSmartService.OTA_CONTROL_CHARACTERISTIC,
            transferHandler.buildCheckRequest(),
            connectionHandler,
            gatt
        )
    }

    /**
     * The first packet goes out here. Each 2605 completion sends the next one until the state is
     * FINISH or IDLE, and then 2605 is reported and the queue released.
     */
    private fun sendIrCommand(request: Int, keyCommandHex: String) {
        val data = HexHelper.parseHex(keyCommandHex)

        Log.d("data", "" + data)
        // The spaced hex text is built only for the log.
        var hex = ""
        for (x in data.indices) {
            hex = hex + HexHelper.toHexByte(data, x) + " "
        }
        Log.d("data", hex)
        // Reset before sendData, so leftovers from an earlier transfer are not sent.
        transferHandler.reset()
        transferHandler.sendData(data)
        smartService.writeCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.CUSTOM_IR_CHARACTERISTIC,
            transferHandler.nextPacket(),
            connectionHandler,
            gatt
        )
    }

    // Reports 2609 when no service offers the custom IR characteristic
    private fun checkServices(request: Int) {
        // Before service discovery the list is empty, so 2609 is reported. When the characteristic
        // is found nothing is sent. Either way the queue is released, as no write follows.
        var isAvailable = 0
        if (gatt != null) {
            val services = gatt!!.services
            if (services != null)
                for (x in services) {
                    val charList = x.characteristics
                    for (y in charList) {
                        if (y.uuid == BtSmartService.CUSTOM_IR_CHARACTERISTIC) {
                            isAvailable = 1
                        }
                    }
                }
        }
        if (isAvailable == 0) {
            serviceHandler.sendEmptyMessage(2609)
        }
        CommandQueue.dispatcher.finishRequest()
    }

    /**
     * Payload is toTwoBytes(4, slot). The request ID sets the follow-up: 401 reports and releases,
     * while 2602, 26013 and 260132 continue a transfer chain.
     */
    private fun sendDeleteDevice(request: Int, intValue: Int) {
        Log.d(logTag, "delete device: $intValue")
        val data = OtaTransferHandler.toTwoBytes(deviceIndex.toInt(), intValue)
        smartService.writeCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.DATA_ACCESS_CHARACTERISTIC,
            data,
            connectionHandler,
            gatt
        )
    }

    /**
     * Payload is toTwoBytes(slot, 2). A completion under 26014 reports 26015; every ACTIVE_DEVICE
     * completion releases the queue.
     */
    private fun sendActiveDevice(request: Int, intValue: Int) {
        Log.d(logTag, "activeDevice: $intValue")
        val data = OtaTransferHandler.toTwoBytes(intValue, 2)
        smartService.writeCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.ACTIVE_DEVICE_CHARACTERISTIC,
            data,
            connectionHandler,
            gatt
        )
    }

    /**
     * stringValue must be decimal text, or toInt throws NumberFormatException. Command 1301 passes
     * uriValue here, and its completion reports 3031 to serviceHandler.
     */
    private fun sendIrDataRequest(
        request: Int,
        stringValue: String,
        intValue: Int
    ) {
        // The third argument is always 100.
        val data = OtaTransferHandler.buildKeyPress(
            intValue,
            stringValue.toInt(),
            "100".toInt()
        )
        smartService.writeCharacteristic(
            request,
            BtSmartService.REMOTE_SERVICE,
            BtSmartService.KEY_PRESS_CHARACTERISTIC,
            data,
            connectionHandler,
            gatt
        )
    }

    /**
     * Closes the old handle, then reconnects after 1500 ms and arms a fresh timeout. retryAllowed
     * is checked when the delay ends, so disconnect() in between stops it.
     */
    private fun retryConnect() {
        if (gatt != null) smartService.closeGatt(gatt)
        // A new Handler on the calling thread's looper; disconnect() does not clear it.
        Handler().postDelayed({
            if (retryAllowed) {
                gatt = smartService.connectGatt(device, connectionHandler)
                timeoutHandler.postDelayed(timeoutTask, connectTimeout.toLong())
            }
        }, 1500)
    }

    /**
     * Reuses message 18, so a timeout goes through the same retry counting as the "retryDownload"
     * option and a failed notification setup.
     */
    private val timeoutTask: Runnable = Runnable {
        Log.i(logTag, "timeout runnable")
        connectionHandler.sendEmptyMessage(18)
    }

    /**
     * Keeps only a weak reference, so queued messages do not keep the connection object alive.
     * Once it has been collected, incoming messages are dropped. The no-argument Handler runs on
     * the looper of the constructing thread.
     */
    class ConnectionHandler(bleConnection: BleRemoteConnection) : Handler() {
        private val connectionRef: WeakReference<BleRemoteConnection> =
            WeakReference(bleConnection)

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the connection has been collected are ignored.
            val connection = connectionRef.get() ?: return
            Log.d("ble extender", "msg " + msg.what)
            // Dispatches on the message code. Code 18 is a local signal, not a BtSmartService
            // message.
            when (msg.what) {
                BtSmartService.MESSAGE_CONNECTED -> {
                    handleConnected(connection)
                }
                BtSmartService.MESSAGE_DISCONNECTED -> {
                    handleDisconnected(connection)
                }
                // Both the discover and rediscover messages start service discovery on the current
                // handle.
                BtSmartService.MESSAGE_DISCOVER_SERVICES -> {
                    if (connection.gatt != null) {
                        connection.gatt!!.discoverServices()
                    }
                }
                BtSmartService.MESSAGE_REDISCOVER_SERVICES -> {
                    if (connection.gatt != null) {
                        connection.gatt!!.discoverServices()
                    }
                }
                BtSmartService.MESSAGE_CHARACTERISTIC_VALUE -> {
                    handleCharacteristicValue(connection, msg)
                }
                BtSmartService.MESSAGE_REQUEST_FAILED -> {
                    handleRequestFailed(connection, msg)
                }
                BtSmartService.MESSAGE_REQUEST_SUCCESS -> {
                    handleRequestSuccess(connection, msg)
                }
                BtSmartService.MESSAGE_WRITE_COMPLETE -> {
                    handleWriteComplete(connection, msg)
                }
                // Sent by timeoutTask, the "retryDownload" option and failed notification setup.
                18 -> {
                    handleConnectRetry(connection)
                }
                BtSmartService.MESSAGE_DEVICE_FOUND -> {
                    handleDeviceFound(connection)
                }
                else -> {
                    Log.d(connection.logTag, "not handled msgId:" + msg.what);
                }
            }
        }

        /**
         * Every call reports 903 and cancels both timers. Below 2 retries it reconnects; otherwise
         * it reports 902 and calls disconnect(), which also clears retryAllowed. From a count of
         * 0, the first two failures retry and the third gives up.
         */
        private fun handleConnectRetry(connection: BleRemoteConnection) {
            connection.connected = false
            connection.state = 903
            connection.serviceHandler.sendEmptyMessage(903)
            connection.timeoutHandler.removeCallbacksAndMessages(null)
            connection.retryHandler.removeCallbacksAndMessages(null)
            // The count goes up before retryConnect, so the limit holds even if the reconnect
            // fails at once.
            if (connection.retryAllowed && connection.retryCount < 2) {
                Log.d(connection.logTag, "MSG_CONNECT_RETRY")
                connection.retryCount++
                connection.retryConnect()
            } else {
                Log.d(connection.logTag, "MSG_CONNECT_FAIL")
                connection.state = 902
                connection.serviceHandler.sendEmptyMessage(902)
                connection.disconnect()
            }
        }

        /**
         * Completes link setup. With the adapter disabled nothing happens and the armed timeout
         * will later trigger a retry.
         */
        private fun handleConnected(connection: BleRemoteConnection) {
            Log.i(connection.logTag, "MESSAGE_CONNECTED")
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // The GATT cache is refreshed before any characteristic is used, and the result of the
            // refresh is ignored.
            if (bluetoothAdapter.isEnabled) {
                if (connection.gatt != null) {
                    refreshGatt(connection.gatt!!)
                }
                connection.retryCount = 0
                connection.connected = true
                // For this model number setup ends here: 901 is reported, retries are turned off
                // and the timeout is cancelled.
                if (connection.hardwareInfo.modelNumber == "Realtek") {
                    connection.state = 901
                    connection.serviceHandler.sendEmptyMessage(901)
                    connection.retryAllowed = false
                    connection.timeoutHandler.removeCallbacksAndMessages(null)
                } else {
                    // On the notification path 901 is reported only after the 3041 master-key
                    // read, so the timeout stays armed until then.
                    if (connection.notificationRequested) {
                        Log.e(connection.logTag, "REQUEST UART_STATUS_CODE NOTIFICATION")
                        connection.requestDataNotify()
                    } else {
                        connection.state = 901
                        connection.serviceHandler.sendEmptyMessage(901)
                        connection.timeoutHandler.removeCallbacksAndMessages(null)
                    }
                }
            }
        }

        /**
         * Reports 902 and cancels the timeout, but does not retry or change state.
         */
        private fun handleDisconnected(connection: BleRemoteConnection) {
            Log.d(connection.logTag, "MESSAGE_DISCONNECTED")
            connection.connected = false
            connection.timeoutHandler.removeCallbacksAndMessages(null)
            connection.serviceHandler.sendEmptyMessage(902)
        }

        /**
         * Forwards the device object as a parcelable under "Device" with code 19, and marks the
         * connection as connected.
         */
        private fun handleDeviceFound(connection: BleRemoteConnection) {
            Log.i(connection.logTag, "MESSAGE_DEVICE_FOUND")
            val b = Bundle()
            b.putParcelable("Device", connection.device)
            val message = Message()
            message.what = 19
            message.data = b
            connection.serviceHandler.sendMessage(message)
            connection.connected = true
        }

        /**
         * Routes a read or notification value by service, then characteristic, then request ID.
         * Missing UUID extras throw at the !! calls.
         */
        private fun handleCharacteristicValue(connection: BleRemoteConnection, msg: Message) {
            Log.d(connection.logTag, "MESSAGE_CHARACTERISTIC_VALUE")
            val result = msg.data
            val serviceUuid = result.getParcelable<ParcelUuid>(BtSmartService.EXTRA_SERVICE_UUID)!!.uuid
            val characteristicUuid = result.getParcelable<ParcelUuid>(BtSmartService.EXTRA_CHARACTERISTIC_UUID)!!.uuid
            val value = result.getByteArray(BtSmartService.EXTRA_VALUE)
            val requestId = result.getInt(BtSmartService.EXTRA_CLIENT_REQUEST_ID)
            // A null value returns before any routing and without calling finishRequest.
            if (value == null) {
                Log.d(connection.logTag, "value is null")
                return
            }
            var hex = ""
            for (x in value.indices) {
                hex = hex + HexHelper.toHexByte(value, x) + " "
            }
            Log.d(connection.logTag, "char value:${hex}")
            // UUIDs are compared with compareTo, where 0 means equal.
            if (serviceUuid.compareTo(BtSmartService.DEVICE_INFO_SERVICE) == 0) {
                handleDeviceInfo(characteristicUuid, connection, value)
            } else if (serviceUuid.compareTo(BtSmartService.REMOTE_SERVICE) == 0) {
                if (characteristicUuid.compareTo(BtSmartService.STATUS_CHARACTERISTIC) == 0) {
                    handleReadResponse(connection, value, requestId)
                } else if (characteristicUuid.compareTo(BtSmartService.IR_CODE_LIST_CHARACTERISTIC) == 0) {
                    // Dock-notification check: 0x40 in byte 1 gives false, and anything else,
                    // including a value shorter than 2 bytes, gives true.
                    if (requestId == 112941) {
                        val notifySensorStatus: Boolean
                        val b = Bundle()
                        // toHexByte returns upper-case two-digit text, so the literal "40" matches
                        // byte 0x40.
                        if (value.size >= 2 && HexHelper.toHexByte(value, 1) == "40") {
                            notifySensorStatus = false
                            b.putBoolean("dockNotification", notifySensorStatus)
                        } else {
                            notifySensorStatus = true
                            b.putBoolean("dockNotification", notifySensorStatus)
                        }
                        val msg = Message()
                        msg.what = 112941
                        msg.data = b
                        connection.serviceHandler.sendMessage(msg)
                        CommandQueue.dispatcher.finishRequest()
                    } else {
                        // Each 5-byte record is the slot byte, a type byte and a 24-bit big-endian
                        // key code. For 01 40 00 01 2C the result is device "1", type "CL5", code
                        // 0x00012C = 300.
                        val irCodeNo: ArrayList<RemoteIRData> = ArrayList()
                        // The step of 5 walks from record to record.
                        for (x in value.indices step 5) {
                            val keyCode = HexHelper.toHexByte(value, x + 2) +
                                    HexHelper.toHexByte(value, x + 3) +
                                    HexHelper.toHexByte(value, x + 4)
                            val device = value[x].toString()
                            // Masking with 0xFF compares the byte as unsigned; only 0x40 gives
                            // "CL5".
                            val type = if (((value[x + 1].toInt()) and 0xFF) == 64) "CL5" else "Cloud"
                            val irData =
                                RemoteIRData(device, type, Integer.parseInt(keyCode, 16).toString())
                            // Records past the model's location count are decoded but not kept.
                            if (irCodeNo.size < DeviceHelper.getDeviceLocations(connection.hardwareInfo.modelNumber).size) {
                                irCodeNo.add(irData)
                            }
                        }

                        val b = Bundle()
                        val msg = Message()
                        b.putSerializable("irCodeNo", irCodeNo)
                        msg.what = 11291
                        msg.data = b
                        connection.serviceHandler.sendMessage(msg)
                        CommandQueue.dispatcher.finishRequest()
                    }
                } else if (characteristicUuid.compareTo(BtSmartService.SETTINGS_CHARACTERISTIC) == 0) {
                    // Sets byte 2 to 1 and byte 3 to the stored volume, then writes the value back
                    // under the same ID. The completion reports 11213.
                    if (requestId == 11213) {
                        CommandQueue.dispatcher.refreshTimeout()
                        value[2] = 1
                        value[3] = connection.masterVolume.toByte()
                        connection.smartService.writeCharacteristic(
                            requestId,
                            BtSmartService.REMOTE_SERVICE,
                            BtSmartService.SETTINGS_CHARACTERISTIC,
                            value,
                            connection.connectionHandler,
                            connection.gatt
                        )
                    } else if (requestId == 112131) {
                        // Clears byte 2 and writes the value back. The completion reports 112131.
                        CommandQueue.dispatcher.refreshTimeout()
                        value[2] = 0
                        connection.smartService.writeCharacteristic(
                            requestId,
                            BtSmartService.REMOTE_SERVICE,
                            BtSmartService.SETTINGS_CHARACTERISTIC,
                            value,
                            connection.connectionHandler,
                            connection.gatt
                        )
                    } else if (requestId == 11292) {
                        // Reports byte 4 as buzzerLevel, or 0 when the value has 4 bytes or fewer.
                        val b = Bundle()
                        val msg = Message()
                        b.putInt("buzzerLevel", if (value.size > 4) value[4].toInt() else 0)
                        msg.what = 11292
                        msg.data = b
                        connection.serviceHandler.sendMessage(msg)
                        CommandQueue.dispatcher.finishRequest()
                    } else if (requestId == 11294) {
                        // Byte 5 is written out as 8 binary digits, most significant first, and a
                        // 1 at index x means slot x+1. 0xA0 gives "10100000", so the slots are
                        // "1,3".
                        val hexString = HexHelper.byteToBinary(value.get(5))
                        var devices = ""

                        for (x in hexString.indices) {
                            if (x < hexString.length && hexString.get(x).toString() == "1") {
                                if (devices.isNotEmpty()) {
                                    // Add a comma or some delimiter before adding a new item
                                    devices += ","
                                }
                                devices += (x + 1).toString()
                            }
                        }

                        // Bytes 6 to 8 form a little-endian 24-bit value: 10 0E 00 gives 0x000E10
                        // = 3600.
                        val timerSetting = (((0xFF and value[8].toInt()) shl 16) + ((0xFF and value[7].toInt()) shl 8) + (0xFF and value[6].toInt()))
                        val b = Bundle()
                        val msg = Message()
                        b.putString("timerDevice", devices)
                        b.putInt("time", timerSetting)
                        msg.what = 11294
                        msg.data = b
                        connection.serviceHandler.sendMessage(msg)
                        CommandQueue.dispatcher.finishRequest()
                        Log.d("bytesDebug", timerSetting.toString())
                    } else if (requestId == 112942) {
                        // The stored bytes replace positions 5 to 8, and the value is written back
                        // as 112941 even when no bytes are pending.
                        if (connection.pendingBytes != null) {
                            value[5] = connection.pendingBytes!![0]
                            value[6] = connection.pendingBytes!![1]
                            value[7] = connection.pendingBytes!![2]
                            value[8] = connection.pendingBytes!![3]
                        }
                        connection.smartService.writeCharacteristic(
                            112941,
                            BtSmartService.REMOTE_SERVICE,
                            BtSmartService.SETTINGS_CHARACTERISTIC,
                            value,
                            connection.connectionHandler,
                            connection.gatt
                        )
                    } else if (requestId == 112921) {
                        // If byte 4 is present it is patched and written. Otherwise 11293 is
                        // reported at once with no write. Either way the queue is released here.
                        if (value.size > 4) {
                            value[4] = connection.buzzerLevel.toByte()
                            connection.sendSetBuzzerCommand(11293, value)
                        } else {
                            connection.serviceHandler.sendEmptyMessage(11293)
                        }
                        CommandQueue.dispatcher.finishRequest()
                    } else {
                        // Reached by 112130 and by any other settings read ID without its own
                        // branch. Byte 2 equal to 1 is reported as masterVolEnable, and byte 3 as
                        // masterVolId.
                        val b = Bundle()
                        val msg = Message()
                        val masterVolumeStatus = value[2].toInt() == 1
                        val masterVolumeId = value[3]
                        b.putBoolean("masterVolEnable", masterVolumeStatus)
                        b.putInt("masterVolId", masterVolumeId.toInt())
                        msg.what = 112130
                        msg.data = b
                        connection.serviceHandler.sendMessage(msg)
                        CommandQueue.dispatcher.finishRequest()
                    }
                } else if (characteristicUuid.compareTo(BtSmartService.MASTER_KEY_CHARACTERISTIC) == 0) {
                    // Last step of connection setup: the connection is marked connected, the
                    // timeout is cancelled, 901 is reported and a battery read is queued.
                    if (requestId == 3041) {
                        connection.connected = true
                        connection.timeoutHandler.removeCallbacksAndMessages(null)
                        connection.state = 901
                        connection.serviceHandler.sendEmptyMessage(901)
                        connection.executeReadTask.run()
                    } else {
                        // Decodes the whole value as UTF-8 text.
                        val b = Bundle()
                        val msg = Message()
                        val masterKey = String(value, Charsets.UTF_8);
                        b.putString("masterKey", masterKey)
                        msg.what = 198
                        msg.data = b
                        connection.serviceHandler.sendMessage(msg)
                        CommandQueue.dispatcher.finishRequest()
                    }

                }
            } else if (serviceUuid.compareTo(BtSmartService.StandardUuid.BATTERY_SERVICE.uuid) == 0) {
                if (characteristicUuid.compareTo(BtSmartService.StandardUuid.BATTERY_LEVEL.uuid) == 0) {
                    val b = Bundle()
                    val msg = Message()
                    // One model number always reports "90". Others report byte 0 as signed decimal
                    // text.
                    val batteryLevel = if (connection.hardwareInfo.modelNumber == "BW8492") "90" else value.get(0).toString()
                    b.putString("battery", batteryLevel)
                    if (requestId == 10161)
                        msg.what = 10161
                    else msg.what = 1016
                    msg.data = b
                    connection.serviceHandler.sendMessage(msg)
                    CommandQueue.dispatcher.finishRequest()
                }
            } else if (serviceUuid.compareTo(BtSmartService.OTA_SERVICE) == 0) {
                // Byte 1 is the opcode and byte 2 the status; only status 1 moves the update on.
                // Opcode 1 pushes the image, 3 writes the end command and 6 writes the header.
                when (value.get(1).toInt()) {
                    1 -> if (value.get(2).toInt() == 1) {
                        connection.sendDfuPushImage()
                    }
                    3 -> if (value.get(2).toInt() == 1) {
                        connection.sendReadFirmwareVersion()
                    }
                    6 -> if (value.get(2).toInt() == 1) {
                        connection.sendFirmwareChecksum()
                    }
                }
            }
        }

        /**
         * Every failure releases the queue. A failure of either notification step (3021 or 3031)
         * while connected also sends message 18, which restarts the connection through the retry
         * logic.
         */
        private fun handleRequestFailed(connection: BleRemoteConnection, msg: Message) {
            Log.d(connection.logTag, "MESSAGE_REQUEST_FAILED")
            val result = msg.data
            val requestId = result.getInt(BtSmartService.EXTRA_CLIENT_REQUEST_ID)
            val value = result.getInt(BtSmartService.EXTRA_VALUE)
            CommandQueue.dispatcher.finishRequest()
            // When connected is false the failure only releases the queue.
            if (connection.connected && (requestId == 3021 || requestId == 3031))
                sendEmptyMessage(18)
            Log.d(connection.logTag, "request ID: $requestId fail - value: $value")
        }

        /**
         * Chains the setup steps and the OTA start. IDs not listed here do nothing on success.
         */
        private fun handleRequestSuccess(connection: BleRemoteConnection, msg: Message) {
            Log.d(connection.logTag, "MESSAGE_REQUEST_SUCCESS")
            val result = msg.data
            val requestId = result.getInt(BtSmartService.EXTRA_CLIENT_REQUEST_ID)
            when (requestId) {
                301, 302 -> {
                    CommandQueue.dispatcher.finishRequest()
                }
                // The next step passes `this`, the same handler as connectionHandler, so its
                // result comes back here under 3031.
                3021 -> {
                    Log.e(connection.logTag, "REQUEST DATA_NOTIFY NOTIFICATION")
                    connection.smartService.enableNotification(
                        3031,
                        BtSmartService.REMOTE_SERVICE,
                        BtSmartService.DATA_NOTIFY_CHARACTERISTIC,
                        this,
                        connection.gatt
                    )
                }
                3031 -> {
                    connection.readMasterKey(3041)
                }
                // The timeout is refreshed because the OTA exchange continues under the same
                // queued request.
                860027 -> {
                    CommandQueue.dispatcher.refreshTimeout()
                    connection.sendDfuConnectionParameterUpdate()
                }
            }

        }

        /**
         * Every completion first refreshes the queue timeout, then routes by characteristic. The
         * characteristic checks below are separate ifs, but a value matches at most one UUID.
         */
        private fun handleWriteComplete(connection: BleRemoteConnection, msg: Message) {
            Log.d(connection.logTag, "MESSAGE_WRITE_COMPLETE")
            val result = msg.data
            val serviceUuid = result.getParcelable<ParcelUuid>(BtSmartService.EXTRA_SERVICE_UUID)!!.uuid
            val characteristicUuid = result.getParcelable<ParcelUuid>(BtSmartService.EXTRA_CHARACTERISTIC_UUID)!!.uuid
            val requestId = result.getInt(BtSmartService.EXTRA_CLIENT_REQUEST_ID)
            // Runs before routing, so any multi-packet write keeps the queued request alive.
            CommandQueue.dispatcher.refreshTimeout()
            Log.d("BLEConnection", "characteristicUuid ${characteristicUuid}")
            Log.d("BLEConnection", "requestId ${requestId}")
            if (serviceUuid.compareTo(BtSmartService.REMOTE_SERVICE) == 0) {
                // A key press completion always releases the queue: 26 reports 26, and 1301
                // reports 3031.
                if (characteristicUuid.compareTo(BtSmartService.KEY_PRESS_CHARACTERISTIC) == 0) {
                    if (requestId == 26) {
                        connection.serviceHandler.sendEmptyMessage(26)
                    } else if (requestId == 1301) {
                        connection.serviceHandler.sendEmptyMessage(3031)
                    }
                    CommandQueue.dispatcher.finishRequest()
                }

                // Holds the 2605 packet loop and the two volume writes.
                if (characteristicUuid.compareTo(BtSmartService.CUSTOM_IR_CHARACTERISTIC) == 0) {
                    CommandQueue.dispatcher.refreshTimeout()
                    // Once the state reaches FINISH or IDLE the transfer is done; otherwise the
                    // next packet is written under the same ID.
                    if (requestId == 2605) {
                        if (OtaTransferHandler.STATE_FINISH == connection.transferHandler.updateState() || connection.transferHandler.updateState() == OtaTransferHandler.STATE_IDLE) {
                            Log.d("status", "download success")
                            CommandQueue.dispatcher.finishRequest()
                            connection.serviceHandler.sendEmptyMessage(2605)
                        } else {
                            connection.smartService.writeCharacteristic(
                                requestId,
                                BtSmartService.REMOTE_SERVICE,
                                BtSmartService.CUSTOM_IR_CHARACTERISTIC,
                                connection.transferHandler.nextPacket(),
                                this,
                                connection.gatt)
                            Log.d("status", "Body")
                        }
                    } else if (requestId == 9028) {
                        CommandQueue.dispatcher.finishRequest()
                        connection.serviceHandler.sendEmptyMessage(9028)
                    } else if (requestId == 9027) {
                        CommandQueue.dispatcher.finishRequest()
                    }
                }

                // Each settings write-back reports its own ID and releases the queue.
                if (characteristicUuid.compareTo(BtSmartService.SETTINGS_CHARACTERISTIC) == 0) {
                    if (requestId == 11213) {
                        connection.serviceHandler.sendEmptyMessage(11213)
                        CommandQueue.dispatcher.finishRequest()
                    } else if (requestId == 112131) {
                        connection.serviceHandler.sendEmptyMessage(112131)
                        CommandQueue.dispatcher.finishRequest()
                    } else if (requestId == 11293) {
                        connection.serviceHandler.sendEmptyMessage(11293)
                        CommandQueue.dispatcher.finishRequest()
                    } else if (requestId == 112941) {
                        connection.serviceHandler.sendEmptyMessage(112941)
                        CommandQueue.dispatcher.finishRequest()
                    }
                }

                // Any ACTIVE_DEVICE completion releases the queue; only 26014 also reports 26015.
                if (characteristicUuid.compareTo(BtSmartService.ACTIVE_DEVICE_CHARACTERISTIC) == 0) {
                    if (requestId == 26014)
                        connection.serviceHandler.sendEmptyMessage(26015)
                    CommandQueue.dispatcher.finishRequest()
                }

                // DATA_ACCESS completions drive deletes and transfer headers; IDs not listed here
                // do nothing.
                if (characteristicUuid.compareTo(BtSmartService.DATA_ACCESS_CHARACTERISTIC) == 0) {
                    Log.d("BLEConnection", "requestId ${requestId}")
                    CommandQueue.dispatcher.refreshTimeout()
                    when (requestId) {
                        73 -> {
                            connection.serviceHandler.sendEmptyMessage(73)
                            CommandQueue.dispatcher.finishRequest()
                        }

                        401 -> {
                            connection.serviceHandler.sendEmptyMessage(401)
                            CommandQueue.dispatcher.finishRequest()
                        }

                        // Batch delete loop. With removeList [1, 2], the status read deletes slot
                        // 1, and this completion sees [2] and reads status again. That deletes
                        // slot 2, the list is then empty, and the header is written as 26014.
                        260132 -> {
                            if (connection.removeList.isEmpty()) {
                                connection.smartService.writeCharacteristic(
                                    26014, BtSmartService.REMOTE_SERVICE,
                                    BtSmartService.DATA_ACCESS_CHARACTERISTIC,
                                    connection.transferHandler.nextPacket(),
                                    this,
                                    connection.gatt
                                )
                            } else connection.smartService.readCharacteristic(
                                260122,
                                BtSmartService.REMOTE_SERVICE,
                                BtSmartService.STATUS_CHARACTERISTIC,
                                connection.connectionHandler,
                                connection.gatt
                            )
                        }

                        // After the single-key delete (2602) the header packet is written under
                        // 2603.
                        2602 -> {
                            connection.smartService.writeCharacteristic(
                                2603,
                                BtSmartService.REMOTE_SERVICE,
                                BtSmartService.DATA_ACCESS_CHARACTERISTIC,
                                connection.transferHandler.nextPacket(),
                                this,
                                connection.gatt
                            )
                            Log.d("BLEConnection", "Start : REQUEST_DATA_ACCESS_WRITE")
                        }

                        // After a header write, the first body packet goes to DATA_BODY under the
                        // same ID.
                        2603, 26014 -> {
                            Handler()
                            connection.smartService.writeCharacteristic(
                                requestId,
                                BtSmartService.REMOTE_SERVICE,
                                BtSmartService.DATA_BODY_CHARACTERISTIC,
                                connection.transferHandler.nextPacket(),
                                this,
                                connection.gatt
                            )
                            Log.d("status", "Body")
                        }

                        // After the sendIrData delete (26013) the header is written under 26014.
                        26013 -> {
                            connection.smartService.writeCharacteristic(
                                26014,
                                BtSmartService.REMOTE_SERVICE,
                                BtSmartService.DATA_ACCESS_CHARACTERISTIC,
                                connection.transferHandler.nextPacket(),
                                this,
                                connection.gatt
                            )
                            Log.d("BLEConnection", "Start : REQUEST_DATA_ACCESS_WRITE")
                        }
                    }
                }

                // Same state machine as the "finishRequest" option, but with no progress-range
                // check.
                if (characteristicUuid.compareTo(BtSmartService.IR_CODE_LIST_CHARACTERISTIC) == 0) {
                    CommandQueue.dispatcher.refreshTimeout()
                    // Batch transfers end by writing activeDevice here, whereas the DATA_BODY path
                    // writes irIndex.
                    if (OtaTransferHandler.STATE_FINISH == connection.transferHandler.updateState() || connection.transferHandler.updateState() == OtaTransferHandler.STATE_IDLE) {
                        Log.d("status", "download success")
                        if (requestId == 2603) {
                            CommandQueue.dispatcher.refreshTimeout()
                            connection.sendIrDataRequest(
                                26,
                                "1",
                                connection.irCodeId
                            )
                        } else {
                            connection.sendActiveDevice(
                                26014,
                                connection.activeDevice
                            )
                            CommandQueue.dispatcher.finishRequest()
                        }
                    } else if (OtaTransferHandler.STATE_SET_CODE == connection.transferHandler.updateState()) {
                        connection.smartService.writeCharacteristic(
                            requestId, BtSmartService.REMOTE_SERVICE,
                            BtSmartService.IR_CODE_LIST_CHARACTERISTIC,
                            connection.transferHandler.nextPacket(),
                            connection.connectionHandler,
                            connection.gatt
                        )

                    } else if (OtaTransferHandler.STATE_HEAD == connection.transferHandler.updateState()) {
                        connection.smartService.writeCharacteristic(
                            requestId,
                            BtSmartService.REMOTE_SERVICE,
                            BtSmartService.DATA_ACCESS_CHARACTERISTIC,
                            connection.transferHandler.nextPacket(),
                            connection.connectionHandler,
                            connection.gatt
                        )
                        connection.transferHandler.start()
                        Log.d("status", "Head")
                        val b = Bundle()
                        b.putInt("progress", connection.transferHandler.transferProgress)
                        val msg = Message()
                        msg.what = 260141
                        msg.data = b
                        if (requestId == 26014)
                            connection.serviceHandler.sendMessage(msg)
                    } else {
                        connection.smartService.writeCharacteristic(
                            requestId,
                            BtSmartService.REMOTE_SERVICE,
                            BtSmartService.DATA_BODY_CHARACTERISTIC,
                            connection.transferHandler.nextPacket(),
                            this,
                            connection.gatt
                        )
                        Log.d("status", "Body")
                    }
                }

                // A body completion either ends the transfer, pauses it or sends the next body
                // packet.
                if (characteristicUuid.compareTo(BtSmartService.DATA_BODY_CHARACTERISTIC) == 0) {
                    CommandQueue.dispatcher.refreshTimeout()
                    // The single-key chain (2603) ends with a key press on irCodeId. Other
                    // transfers write irIndex as the active device and release the queue.
                    if (OtaTransferHandler.STATE_FINISH == connection.transferHandler.updateState() || connection.transferHandler.updateState() == OtaTransferHandler.STATE_IDLE) {
                        Log.d("status", "download success")
                        if (requestId == 2603) {
                            CommandQueue.dispatcher.refreshTimeout()
                            connection.sendIrDataRequest(
                                26,
                                "1",
                                connection.irCodeId
                            )
                        } else {
                            connection.sendActiveDevice(
                                26014,
                                connection.irIndex
                            )
                            CommandQueue.dispatcher.finishRequest()
                        }
                    } else if (OtaTransferHandler.STATE_SET_CODE == connection.transferHandler.updateState()) {
                        // In SET_CODE and HEAD nothing is written here: the ID is stored, and the
                        // transfer waits for the status notification [2, 0] or the "finishRequest"
                        // option.
                        connection.pendingRequestId = requestId
                    } else if (OtaTransferHandler.STATE_HEAD == connection.transferHandler.updateState()) {
                        connection.pendingRequestId = requestId
                        val b = Bundle()
                        b.putInt("progress", connection.transferHandler.transferProgress)
                        val msg = Message()
                        msg.what = 260141
                        msg.data = b
                        if (requestId == 26014)
                            connection.serviceHandler.sendMessage(msg)
                    } else {
                        Handler()
                        connection.smartService.writeCharacteristic(
                            requestId,
                            BtSmartService.REMOTE_SERVICE,
                            BtSmartService.DATA_BODY_CHARACTERISTIC,
                            connection.transferHandler.nextPacket(),
                            this,
                            connection.gatt
                        )
                    }
                }

            } else if (serviceUuid.compareTo(BtSmartService.StandardUuid.IMMEDIATE_ALERT.uuid) == 0) {
                // Alert Level completions report whichever alert ID was used and release the
                // queue.
                if (characteristicUuid.compareTo(BtSmartService.StandardUuid.ALERT_LEVEL.uuid) == 0) {
                    if (requestId == 1224)
                        connection.serviceHandler.sendEmptyMessage(1224)
                    else if (requestId == 12241)
                        connection.serviceHandler.sendEmptyMessage(12241)
                    CommandQueue.dispatcher.finishRequest()
                }
            } else if (serviceUuid.compareTo(BtSmartService.OTA_ENTER_SERVICE) == 0) {
                // Completion of the OTA enter write reports 860020 and releases the queue.
                if (characteristicUuid.compareTo(BtSmartService.OTA_ENTER_CHARACTERISTIC) == 0) {
                    Log.d("jdoe", "ota command w comp")
                    connection.serviceHandler.sendEmptyMessage(860020)
                    CommandQueue.dispatcher.finishRequest()
                }
            } else if (serviceUuid.compareTo(BtSmartService.OTA_SERVICE) == 0) {
                // Every OTA service write refreshes the queue timeout. Control-write IDs without a
                // branch only get that refresh.
                CommandQueue.dispatcher.refreshTimeout()
                if (characteristicUuid.compareTo(BtSmartService.OTA_CONTROL_CHARACTERISTIC) == 0) {
                    when (requestId) {
                        860025 -> {
                            connection.uploadFirmwareImage()
                        }
                        860022 -> {
                            connection.sendImageInfoRequest()
                        }
                        860028 -> {
                            val b = Bundle()
                            val msg = Message()
                            b.putString("version", connection.transferHandler.versionText)
                            msg.what = 860031
                            msg.data = b
                            connection.serviceHandler.sendMessage(msg)
                            CommandQueue.dispatcher.finishRequest()
                        }
                    }
                } else if (characteristicUuid.compareTo(BtSmartService.OTA_IMAGE_CHARACTERISTIC) == 0) {
                    // Reports the current otaProgress as text under 860030, then sends the next
                    // chunk.
                    if (requestId == 860029) {
                        val progress = connection.transferHandler.otaProgress
                        Log.d("OTAdebug", progress.toString())
                        val msg = Message()
                        val b = Bundle()
                        b.putString("progress", progress.toString())
                        msg.data = b
                        msg.what = 860030
                        connection.serviceHandler.sendMessage(msg)
                        connection.uploadFirmwareImage()
                    }
                }
            }

        }

        /**
         * Handles status characteristic values. The three transfer read IDs continue their chains;
         * any other ID is decoded from the first bytes of the value.
         */
        private fun handleReadResponse(
            connection: BleRemoteConnection,
            value: ByteArray,
            requestId: Int
        ) {
            when (requestId) {
                // Single-key chain: the status read leads to deleting irCodeId under 2602.
                2601 -> {
                    CommandQueue.dispatcher.refreshTimeout()
                    connection.sendDeleteDevice(2602, connection.irCodeId)
                }

                26012 -> {
                    CommandQueue.dispatcher.refreshTimeout()
                    connection.sendDeleteDevice(26013, connection.irIndex)
                }

                // Each pass removes one slot from removeList and deletes it under 260132. An empty
                // list moves on to the header write instead.
                260122 -> {
                    CommandQueue.dispatcher.refreshTimeout()
                    if (connection.removeList.isEmpty()) {
                        Log.d(connection.logTag, "remove list is empty");
                        connection.smartService.writeCharacteristic(
                            26014,
                            BtSmartService.REMOTE_SERVICE,
                            BtSmartService.DATA_ACCESS_CHARACTERISTIC,
                            connection.transferHandler.nextPacket(),
                            this,
                            connection.gatt
                        )
                    } else {
                        Log.d(connection.logTag, "remove list not empty");
                        // The removed slot is kept in irIndex, which is why the DATA_BODY
                        // completion later writes the last deleted slot as the active device.
                        connection.irIndex = connection.removeList.get(0)
                        connection.removeList.removeAt(0)
                        connection.sendDeleteDevice(260132, connection.irIndex)
                    }
                }

                else -> {
                    when {
                        // [2, 0] resumes a paused transfer under pendingRequestId. In HEAD state
                        // progress is reported for every transfer, not only 26014.
                        value[0].toInt() == 2 && value[1].toInt() == 0 -> {
                            if (OtaTransferHandler.STATE_SET_CODE == connection.transferHandler.updateState()) {
                                Handler()
                                connection.smartService.writeCharacteristic(
                                    connection.pendingRequestId,
                                    BtSmartService.REMOTE_SERVICE,
                                    BtSmartService.IR_CODE_LIST_CHARACTERISTIC,
                                    connection.transferHandler.nextPacket(),
                                    connection.connectionHandler,
                                    connection.gatt
                                )
                            } else if (OtaTransferHandler.STATE_HEAD == connection.transferHandler.updateState()) {
                                Handler()
                                connection.smartService.writeCharacteristic(
                                    connection.pendingRequestId,
                                    BtSmartService.REMOTE_SERVICE,
                                    BtSmartService.DATA_ACCESS_CHARACTERISTIC,
                                    connection.transferHandler.nextPacket(),
                                    connection.connectionHandler,
                                    connection.gatt
                                )
                                connection.transferHandler.start()
                                Log.d("status", "Head")

                                val b = Bundle()
                                b.putInt("progress", connection.transferHandler.transferProgress)
                                val msg = Message()
                                msg.what = 260141
                                msg.data = b
                                connection.serviceHandler.sendMessage(msg)
                            }
                        }
                        // Bytes are signed, so -1 is 0xFF and reports the dock flag true, and -16
                        // below is 0xF0 and reports false, both as 11294.
                        value[0].toInt() == -1 -> {
                            val b = Bundle()
                            b.putBoolean("dockNotification", true)
                            val msg = Message()
                            msg.what = 11294
                            msg.data = b
                            connection.serviceHandler.sendMessage(msg)
                        }

                        value[0].toInt() == -16 -> {
                            val b = Bundle()
                            b.putBoolean("dockNotification", false)
                            val msg = Message()
                            msg.what = 11294
                            msg.data = b
                            connection.serviceHandler.sendMessage(msg)
                        }

                        // [0, 11] is forwarded as 12241 without releasing the queue.
                        value[0].toInt() == 0 && value[1].toInt() == 11 -> {
                            connection.serviceHandler.sendEmptyMessage(12241)
                        }
                    }
                }
            }
        }

        // Clears the cached GATT services through the hidden BluetoothGatt.refresh method
        private fun refreshGatt(gatt: BluetoothGatt): Boolean {
            // Any reflection failure is swallowed and false is returned; handleConnected ignores
            // the result.
            try {
                val localMethod: Method? = gatt.javaClass.getMethod("refresh")
                if (localMethod != null) return localMethod.invoke(gatt, *arrayOfNulls(0)) as Boolean
            } catch (e: Exception) {
            }
            return false
        }

        /**
         * Reports model number or firmware revision; other characteristics of this service are
         * ignored and do not release the queue.
         */
        private fun handleDeviceInfo(uuid: UUID, connection: BleRemoteConnection, value: ByteArray) {
            if (uuid.compareTo(BtSmartService.StandardUuid.MODEL_NUMBER.uuid) == 0) {
                val b = Bundle()
                val msg = Message()
                var model = ""
                // Zero bytes are removed and every other byte becomes a char by its numeric value.
                for (x in value) {
                    if (x.toInt() != 0) model += x.toInt().toChar()
                }
                b.putString("remoteModel", model)
                msg.what = 10261
                msg.data = b
                connection.serviceHandler.sendMessage(msg)
                CommandQueue.dispatcher.finishRequest()
            } else if (uuid.compareTo(BtSmartService.StandardUuid.FIRMWARE_REVISION.uuid) == 0) {
                // Zero bytes are kept here. The bundle key is spelled "firewareVersion", so
                // receivers must use that exact key.
                val firmwareVersion = String(value, Charsets.UTF_8);
                val b = Bundle()
                val msg = Message()
                b.putString("firewareVersion", firmwareVersion)
                msg.what = 1131
                msg.data = b
                connection.serviceHandler.sendMessage(msg)
                CommandQueue.dispatcher.finishRequest()
            }
        }

    }

    /**
     * Hex and binary helpers used by both the connection and its handler.
     */
    companion object HexHelper {
        /**
         * Masks to 0 to 255, left-pads to two digits and upper-cases: -1 gives "FF" and 5 gives
         * "05".
         */
        private fun toHexByte(buffer: ByteArray, position: Int): String {
            var inStr = java.lang.Integer.toHexString(0xFF and buffer[position].toInt())
            var i = inStr.length
            if (i < 2) {
                val stringBuffer = StringBuffer(inStr)
                while (i < 2) {
                    stringBuffer.insert(0, "0")
                    i = stringBuffer.length
                }
                inStr = stringBuffer.toString()
            }
            return inStr.uppercase()
        }

        /**
         * Every two characters become one byte, high digit first: "1A2B" gives [0x1A, 0x2B].
         */
        private fun parseHex(value: String): ByteArray {
            val sz = value.length
            val ret = ByteArray(sz / 2)
            var i = 0
            var j = 0
            // Two characters are read on each pass.
            while (j < sz) {
                ret[i++] = ((Character.digit(
                    value[j++],
                    16
                ) shl 4) + Character.digit(value[j++], 16)).toByte()
            }
            return ret
        }

        /**
         * Left-pads the unsigned binary form to 8 digits: 5 gives "101", then "00000101". The
         * result is also logged.
         */
        fun byteToBinary(value: Byte): String {
            return String.format(
                "%8s",
                Integer.toBinaryString(value.toInt() and 0xFF)
            ).replace(' ', '0')
                .also { Log.d("twoByteToString", it) }
        }

    }

}
