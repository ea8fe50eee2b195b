package com.alrerex.conexumOne.sync

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alrerex.conexumOne.deviceConnectionFailDialogBuilder

/**
 * Registered for BluetoothAdapter.ACTION_STATE_CHANGED while a screen talks to the remote: when
 * Bluetooth is switched off, the screen shows the connection-failed dialog.
 */
class ConnectionReceiver(private val activity: Activity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            deviceConnectionFailDialogBuilder(activity).create().show()
        }
    }
}
