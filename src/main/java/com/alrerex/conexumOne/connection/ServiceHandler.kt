/*
 * Relays a connection's messages to the most recently registered Handler for it, and closes the
 * connection when message 902 arrives.
 */
package com.alrerex.conexumOne.connection

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import java.lang.ref.WeakReference

@SuppressLint("HandlerLeak")
class ServiceHandler(service: DeviceConnectionService, private val connectAddress: String) : Handler() {
    /**
     * Held weakly so this handler does not keep the service alive; messages are ignored once the
     * service is collected.
     */
    private val serviceRef: WeakReference<DeviceConnectionService> = WeakReference(service)

    override fun handleMessage(msg: Message) {
        if (serviceRef.get() != null) {
            // A fresh Message is needed because msg is still being dispatched and cannot be sent
            // again; only what and data are copied.
            val message = obtainMessage()
            message.what = msg.what
            message.data = msg.data
            val queue = DeviceConnectionService.ConnectionRegistry.handlers[this]

            if (queue != null && queue.size > 0) {
                queue[queue.size - 1].sendMessage(message)
            }

            if (msg.what != 902) {
                super.handleMessage(msg)
            } else {
                DeviceConnectionService.ConnectionRegistry.closeConnection(connectAddress)
            }
        }
    }
}
