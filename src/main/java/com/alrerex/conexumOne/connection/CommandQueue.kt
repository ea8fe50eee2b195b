/*
 * Gates commands to device connections behind a busy flag. enqueueRequest either makes a request
 * current and marks the queue busy, returning false, or appends it to the queue and returns true.
 * finishRequest runs when called directly or when a three-second main-thread timeout fires. It
 * clears busy and passes the oldest queued request to its connection's sendCommand, with the
 * request's bytes turned into an uppercase hex string. refreshTimeout restarts that window, and
 * all state lives in the companion object, guarded by its monitor and by the queue list.
 */
package com.alrerex.conexumOne.connection

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alrerex.conexumOne.connection.bluetoothutil.CommandRequest
import com.alrerex.conexumOne.model.DeviceRecord

class CommandQueue {
    companion object dispatcher {
        @Synchronized
        private fun processNextRequest() {
            // 可以執行，拿出request procee
            Log.d(logTag, "processNextRequest not processing")
            synchronized(requestQueue) {
                if (requestQueue.isNotEmpty()) {
                    Log.d(logTag, "request queue size: ${requestQueue.size}")
                    // The queue is first in, first out: the oldest request is taken first.
                    val request = requestQueue.removeAt(0)
                    var payload = ""

                    // 把指令上的每個byte轉成hex寫進payload
                    request.bytes?.forEachIndexed { index, _ ->
                        payload += byteToHex(request.bytes, index)
                    }
                    val deviceConnection = request.deviceConnection
                    // A request without a connection is dropped, and finishRequest moves on to the
                    // next queued one.
                    if (deviceConnection == null) {
                        finishRequest()
                    } else {
                        deviceConnection.sendCommand(
                            command = request.command,
                            data = payload,
                            extra = request.extra,
                            headers = request.headers,
                            params = request.params,
                            keyType = request.tag,
                            post_data = request.payload
                        )
                    }
                } else {
                    setCurrentRequest(request = null)
                    Log.d(logTag, "requeue empty")
                }
            }
        }

        @Synchronized
        fun enqueueRequest(
            deviceConnection: DeviceConnection,
            command: Int,
            bytes: ByteArray?,
            extra: Int,
            headers: java.util.HashMap<String, String>?,
            params: java.util.HashMap<String, java.util.ArrayList<DeviceRecord>>?,
            tag: String?,
            payload: ByteArray?
        ): Boolean {
            synchronized(requestQueue) {
                // When idle, the request becomes current instead of being queued, and false tells
                // the caller it was not queued; the timeout starts here so finishRequest still
                // runs if no one calls it.
                if (!busy) {
                    Log.d(logTag, "data execute")
                    setCurrentRequest(
                        CommandRequest(
                            deviceConnection,
                            command,
                            bytes,
                            extra,
                            headers,
                            params,
                            tag,
                            payload
                        )
                    )

                    busy = true
                    handler.postDelayed(timeoutRunnable, 3000)
                    return false
                }
                // While busy, the request waits here until finishRequest takes it out.
                requestQueue.add(
                    CommandRequest(
                        deviceConnection,
                        command,
                        bytes,
                        extra,
                        headers,
                        params,
                        tag,
                        payload
                    )
                )
                Log.d(logTag, "data add queue")
            }
            return true
        }

        @Synchronized
        fun finishRequest() {
            Log.d(logTag, "finishRequest")
            // Removing the pending timeout stops it from firing a second finishRequest for the
            // request just finished.
            handler.removeCallbacks(timeoutRunnable)

            setCurrentRequest(request = null)

            busy = false

            processNextRequest()
        }

        @Synchronized
        fun refreshTimeout() {
            // Removing first keeps a single timeout posted, and the three-second window restarts
            // from this call.
            handler.removeCallbacks(timeoutRunnable)
            Log.d(logTag, "refreshTimeout")
            handler.postDelayed(timeoutRunnable, 3000)
        }

        @Synchronized
        private fun byteToHex(bytes: ByteArray, index: Int): String {
            // Masking with 0xFF maps negative bytes to 0..255, e.g. -1 becomes 255 and then "ff";
            // values below 16 give one digit, e.g. 10 gives "a", which is padded below to "0A".
            var byte = (bytes[index].toInt() and 0xFF).toString(16)

            if (byte.length < 2) {
                val sb = StringBuilder(byte)
                while (sb.length < 2) {
                    sb.insert(0, "0")
                }
                byte = sb.toString()
            }

            return byte.uppercase()
        }

        private var busy = false
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Runs on the main looper, so the queue advances even when finishRequest is never called
         * for the current request.
         */
        private val timeoutRunnable = Runnable {
            Log.d("sendCommandTimeout", "sendCommandTimeoutRunnable")
            finishRequest()
        }
        private val requestQueue: ArrayList<CommandRequest> = ArrayList()
        private var logTag = "queue debug"

        fun setCurrentRequest(request: CommandRequest?) {}
    }
}
