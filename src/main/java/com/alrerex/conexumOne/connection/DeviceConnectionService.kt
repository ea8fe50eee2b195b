/*
 * A bound Android service that hands out shared device connections keyed by MAC address and tracks
 * which Handlers listen to each one. getConnection reuses a connection or creates a
 * BleRemoteConnection through the bound BtSmartService, then moves the caller's Handler to the end
 * of that connection's list, where ServiceHandler forwards messages. discardConnection and
 * forgetConnection remove a Handler. Once a list is empty, the first closes the connection after
 * 45 seconds and the second closes it at once, and a later getConnection for the same address
 * cancels a pending delayed close. ConnectionRegistry is a process-wide object, so its maps are
 * shared by every service instance.
 */
package com.alrerex.conexumOne.connection

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.alrerex.conexumOne.connection.bluetoothutil.BtSmartService
import com.alrerex.conexumOne.model.RemoteProfile

class DeviceConnectionService : Service() {
    private val binder = ConnectionBinder()
    /**
     * Set asynchronously once the bind started in onCreate completes; it is null until then and
     * after a disconnection.
     */
    private var bluetoothService: BtSmartService? = null

    override fun onBind(intent: Intent?): IBinder = binder

    // 創建 serviceConnection
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            bluetoothService = (service as BtSmartService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(classname: ComponentName) {
            bluetoothService = null
        }
    }

    object ConnectionRegistry {
        /**
         * Maps each MAC address to its live connection.
         */
        val connections = HashMap<String, DeviceConnection>()
        /**
         * Holds a Handler list per connection; the last entry is the one ServiceHandler forwards
         * to.
         */
        val handlers = HashMap<ServiceHandler, ArrayList<Handler>>()
        val pendingCloses = ArrayList<PendingClose>()
        /**
         * The no-argument Handler binds to the Looper of the thread that first initializes this
         * object.
         */
        private val handler = Handler()
        val instance get() = this

        /**
         * Each call posts its own runnable; when that runnable runs, it closes the connection and
         * clears every pending entry for it.
         */
        fun scheduleClose(deviceConnection: DeviceConnection) {
            val runnable = Runnable {
                Log.d("DisconnectQueue", "close connection")
                removeConnection(deviceConnection)
                pendingCloses.removeAll { it.deviceConnection === deviceConnection }
            }
            pendingCloses.add(PendingClose(runnable, deviceConnection))
            handler.postDelayed(runnable, 45000)
        }

        fun cancelClose(address: String) {
            pendingCloses
                .filter {
                    it.deviceConnection.connectAddress == address
                }
                .forEach {
                    // This drops only the posted callbacks and entries that match the address.
                    handler.removeCallbacks(it.runnable)
                    pendingCloses.remove(it)
                }
        }

        // 主動執行待關閉的task
        fun runPendingCloses() {
            // The list is copied because each runnable removes entries from pendingCloses during
            // this loop; callbacks are removed first so none of them runs again later.
            pendingCloses.toList().forEach {
                handler.removeCallbacks(it.runnable)
                it.runnable.run()
            }
        }

        /**
         * Disconnects, then drops both registry entries, so a later getConnection for this address
         * creates a new connection.
         */
        fun removeConnection(deviceConnection: DeviceConnection) {
            deviceConnection.disconnect()
            connections.remove(deviceConnection.connectAddress)
            handlers.remove(deviceConnection.serviceHandler)
        }

        /**
         * Does the same cleanup as removeConnection but looks the connection up by address;
         * unknown addresses are ignored.
         */
        fun closeConnection(address: String) {
            if (connections.containsKey(address)) {
                val deviceConnection = connections[address]
                deviceConnection?.disconnect()
                connections.remove(deviceConnection?.connectAddress)
                handlers.remove(deviceConnection!!.serviceHandler)
            }
        }
    }

    fun discardConnection(deviceConnection: DeviceConnection?, handler: Handler?) {
        if (deviceConnection == null) {
            return
        }

        val serviceHandler = deviceConnection.serviceHandler
        val handlerQueue = ConnectionRegistry.handlers[serviceHandler]

        handlerQueue?.remove(handler)

        Log.d("discardConnection", handlerQueue?.size.toString())

        // Only the last Handler leaving triggers a close; stopSending is configured first, and the
        // close waits 45 seconds, during which getConnection can still cancel it and reuse the
        // connection.
        if (handlerQueue != null && handlerQueue.size == 0) {
            deviceConnection.configConnection(name = "stopSending")
            ConnectionRegistry.scheduleClose(deviceConnection)
        }
    }


    fun forgetConnection(deviceConnection: DeviceConnection?, handler: Handler?) {
        if (deviceConnection == null) {
            return
        }

        val serviceHandler = deviceConnection.serviceHandler
        val handlerQueue = ConnectionRegistry.handlers[serviceHandler]
        handlerQueue?.remove(handler)

        Log.d("forgetConnection", handlerQueue?.size.toString())

        // Unlike discardConnection, this removes the connection immediately and skips the
        // stopSending step.
        if (handlerQueue != null && handlerQueue.size == 0) {
            ConnectionRegistry.removeConnection(deviceConnection)
        }
    }

    fun getConnection(hardwareInfo: RemoteProfile, handler: Handler): DeviceConnection? {
        Log.d("getConnection", "getConnection")

        val address = hardwareInfo.macAddress
        // Cancelling first keeps a connection that is waiting to close from being closed under the
        // new caller.
        ConnectionRegistry.cancelClose(address)

        val connections = ConnectionRegistry.connections
        val deviceConnection: DeviceConnection
        // Used only for a new connection; an existing one keeps its stored ServiceHandler, so the
        // key in the handlers map stays the same.
        var serviceHandler = ServiceHandler(this, address)

        if (connections.containsKey(address)) {
            // 如果deviceConnection存在
            deviceConnection = connections[address]!!
            serviceHandler = deviceConnection.serviceHandler
            // A reused connection already in state 901 reports that state to the new Handler right
            // away.
            if (deviceConnection.state == 901) {
                handler.sendEmptyMessage(901)
            }
        } else {
            // 不然創建deviceConnection
            val bluetoothService = bluetoothService
            // Until the BtSmartService bind completes, no connection can be created; the caller
            // gets message 902 and a null result.
            if (bluetoothService == null) {
                handler.sendEmptyMessage(902)
                return null
            }

            deviceConnection = BleRemoteConnection(this, hardwareInfo, serviceHandler, bluetoothService)
            deviceConnection.connect()
        }
        connections[address] = deviceConnection

        val handlerQueue = ConnectionRegistry.handlers[serviceHandler] ?: ArrayList()

        // Removing and then re-adding moves a repeated Handler to the end, e.g. list [A, B] with A
        // again becomes [B, A], so A receives the forwarded messages.
        if (handlerQueue?.contains(handler) == true) {
            handlerQueue.remove(handler)
        }

        handlerQueue.add(handler)
        ConnectionRegistry.handlers[serviceHandler] = handlerQueue

        return deviceConnection
    }

    override fun onCreate() {
        Log.d("onCreate", "onCreate")

        // 綁定 BluetoothService
        val bindIntent = Intent(applicationContext, BtSmartService::class.java)
        // BIND_AUTO_CREATE starts BtSmartService if needed; the result only says whether binding
        // began.
        val bindResult = applicationContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        Log.d("onCreate", "bind result:$bindResult")
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        try {
            // Connections waiting on a delayed close are closed now, and their delayed posts
            // dropped. Any exception is ignored so super.onDestroy still runs.
            ConnectionRegistry.runPendingCloses()
            applicationContext.unbindService(serviceConnection)
        } catch (e: Exception) {
        }

        super.onDestroy()
    }

    open inner class ServiceBinder : Binder() {
        fun getService(): DeviceConnectionService = this@DeviceConnectionService
        val service: DeviceConnectionService @JvmName("service") get() = this@DeviceConnectionService
    }

    inner class ConnectionBinder : ServiceBinder()
}
