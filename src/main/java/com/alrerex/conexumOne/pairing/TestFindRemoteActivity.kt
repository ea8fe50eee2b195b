/*
 * Runs a buzzer-level test for a paired remote and saves the chosen level before sending the user
 * to the rename screen. At creation it binds to DeviceConnectionService, and serviceConnection
 * stores the service; both paths then ask that service for a connection tied to one of two
 * handlers. On the test path, MessageHandler runs a chain: message 901 sends command 1016, the
 * 1016 reply checks the battery and sends 11293 with the level, the 11293 reply sends 1224, and
 * the 1224 reply shows a cancellable prompt with a 60-second timeout that sends 12241. On the save
 * path, SaveHandler sends 11293 on 901, and on its reply or on 902 it removes the bond and opens
 * RenameRemoteActivity. The deviceConnection field is overwritten by whichever path ran last, and
 * both paths share the single dialog slot used by showLoading.
 */
package com.alrerex.conexumOne.pairing

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.RenameRemoteActivity
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.initAlertDialog
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.view.VerticalSeekBar

import java.lang.ref.WeakReference

class TestFindRemoteActivity : AppCompatActivity() {

    // Services
    var deviceService: DeviceConnectionService? = null
    /**
     * Holds the connection from the last save click or connectToDevice call. Both handlers reach
     * it through the activity, and onDestroy releases it from both handlers because it may belong
     * to either path.
     */
    private var deviceConnection: DeviceConnection? = null

    /**
     * Time from SystemClock.elapsedRealtime of the last accepted start-test click, used by the 700
     * ms debounce.
     */
    private var lastClickTime: Long = 0

    // Handlers
    private lateinit var handler: MessageHandler
    /**
     * Receives replies on the save path, while handler receives replies on the test path; both
     * hold the activity only through a WeakReference.
     */
    private lateinit var saveHandler: SaveHandler

    // Logger
    private lateinit var firebaseAnalyticsManager: AnalyticsLogger

    // Dialog box
    var alertDialog: AlertDialog? = null

    // Timeout routine to wait for a response (60 seconds)
    private var timeoutRunnable: Runnable = object : Runnable {
        // Posted on handler with a 60-second delay when the mode-1 prompt appears. When it fires,
        // it sends 12241 and hides the prompt, and the 12241 reply then clears the handler queue.
        override fun run() {
            deviceConnection?.sendCommand(12241)
            showLoading(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_find_it)

        // Initialize Handlers
        handler = MessageHandler(this)
        // Both handlers are created before the bind request, so they already exist when a click
        // asks for a connection.
        saveHandler = SaveHandler(this)

        // Initialize analytics
        firebaseAnalyticsManager = AnalyticsLogger(this, getCurrentHardwareInfo(this))

        // Bind to Service
        val serviceIntent = Intent(applicationContext, DeviceConnectionService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives
        // asynchronously in serviceConnection, and until then deviceService is null, so
        // getConnection yields null and every ?. call on the connection is skipped.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        // Save button
        findViewById<Button>(ViewIds.btnSave).setOnClickListener {
            // setLevel maps levels 1, 2 and 3 to progress 0, 1 and 2, so progress + 1 is the
            // level. Level 2, the starting value, is not logged; for example, progress 2 logs
            // level 3.
            if (findViewById<VerticalSeekBar>(ViewIds.seekBar).progress + 1 != 2) {
                firebaseAnalyticsManager.logBuzzerVolume(findViewById<VerticalSeekBar>(ViewIds.seekBar).progress + 1)
            }
            showLoading(true)

            // This button attempts to save data
            deviceConnection = deviceService?.getConnection(getCurrentHardwareInfo(this), saveHandler)
            // Because this connection is tied to saveHandler, its 901 reply sends 11293 with the
            // level, and the 11293 reply or a 902 leads to unbonding and the rename screen.
            deviceConnection?.configConnection("requestNotification", true)

            // This button always force connection
            deviceConnection?.configConnection("allowRetry", true)
        }

        // Start the find-remote test
        findViewById<ConstraintLayout>(ViewIds.layoutStartTest).setOnClickListener {
            // Button Debounce
            if (SystemClock.elapsedRealtime() - lastClickTime < 700) {
                return@setOnClickListener
            }
            // Clicks less than 700 ms after the last accepted one are dropped. For example,
            // accepted at 1000 ms and tapped again at 1500 ms gives 500 < 700, so the second is
            // ignored. Only accepted clicks move lastClickTime.
            lastClickTime = SystemClock.elapsedRealtime()

            connectToDevice()
        }

        findViewById<VerticalSeekBar>(ViewIds.seekBar).setOnSeekBarChangeListener(object :  SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                setLevel(progress+1)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { }
        })

        // Starts at the middle level: progress 1, with the middle label and icon highlighted.
        setLevel(2)
    }

    override fun onDestroy() {
        try {
            // Clearing both queues also removes a pending timeoutRunnable. Any exception, such as
            // from unbinding, is printed, and super.onDestroy still runs.
            saveHandler.removeCallbacksAndMessages(null)
            handler.removeCallbacksAndMessages(null)
            deviceConnection?.let {
                deviceService?.forgetConnection(it, saveHandler)
                deviceService?.forgetConnection(it, handler)
            }
            unbindService(serviceConnection)
        } catch (e: Exception) { e.printStackTrace() }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Handle back button in toolbar
        if (menuItem.itemId == android.R.id.home) {
            this.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    private fun showTimeoutDialog() {
        // Runs on the UI thread so it can be called from any thread. Retry calls connectToDevice,
        // which requests a new connection tied to handler.
        runOnUiThread {
            showLoading(false)
            val builder = AlertDialog.Builder(this@TestFindRemoteActivity)
            builder.setCancelable(false)
            builder.setMessage("Bluetooth connection timeout")
            builder.setPositiveButton(getString(R.string.Retry), DialogInterface.OnClickListener { _, _ ->
                connectToDevice()
            })
                    .setNegativeButton(getString(R.string.Cancel)) { _, _ -> }
            // This local dialog is not stored in the alertDialog field, so showLoading(false) does
            // not dismiss it.
            val alertDialog = builder.create()
            alertDialog.show()
            try {
                initAlertDialog(this, alertDialog)
            } catch(e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Keeps at most one loading dialog in the alertDialog field. Mode 0 shows the connecting text.
     * Mode 1 shows the find prompt with Cancel and starts the 60-second timeout. Any other mode
     * shows an empty message. Passing false only dismisses the current dialog.
     */
    @SuppressLint("InflateParams")
    private fun showLoading(show: Boolean, mode:Int = 0) {
        runOnUiThread {
            if (show) {
                // Dismissing the current dialog first stops dialogs from stacking, since the field
                // is about to be replaced.
                if (alertDialog?.isShowing == true) {
                    alertDialog?.dismiss()
                }
                val dialogView = layoutInflater.inflate(R.layout.dialog_loading, null)
                val alertDialogBuilder = AlertDialog.Builder(this@TestFindRemoteActivity)
                alertDialogBuilder.setView(dialogView)
                val messageField = dialogView.findViewById<TextView>(R.id.tvMessage)
                alertDialogBuilder.setCancelable(false)
                val message: String = when (mode) {
                    /* Connecting */
                    0 -> {
                        alertDialogBuilder.setCancelable(false)
                        getString(R.string.Connecting)
                    }
                    /* Enabling */
                    1 -> {
                        // Start the 60 second countdown
                        handler.postDelayed(timeoutRunnable, 60 * 1000L)
                        alertDialogBuilder.setCancelable(false)
                        // Cancel sends 12241, and the AlertDialog button closes the dialog. The
                        // 12241 reply in MessageHandler clears that handler's queue, which also
                        // removes the pending timeoutRunnable.
                        alertDialogBuilder.setNegativeButton(getString(R.string.Cancel)) { _, _ ->
                            deviceConnection?.sendCommand(12241)
                        }
                        getString(R.string.find_my_remote_message)
                    }
                    /* Default */
                    else -> ""
                }
                messageField.text = message
                // Storing the new dialog in the field lets a later showLoading(false) or a new
                // showLoading(true) dismiss it.
                alertDialog = alertDialogBuilder.create()
                alertDialog?.show()
                try { initAlertDialog(this, alertDialog) } catch(e: Exception) { e.printStackTrace()}
            } else {
                alertDialog?.dismiss()
            }
        }
    }

    /**
     * Looks up the device by address and calls BluetoothDevice.removeBond through reflection,
     * because that method is not in the public API. A null manager or a null or empty address does
     * nothing. Any exception from the lookup or the call is printed and ignored.
     */
    private fun removeBond(address: String?) {
        val manager = this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        if (manager != null) {
            address?.let {
                if (it != "") {
                    try {
                        val device = manager.adapter.getRemoteDevice(it)
                        val removeBondMethod = device.javaClass.getMethod("removeBond")
                        removeBondMethod.invoke(device)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * A TextView gets black or grey text. An ImageView gets a primary or grey SRC_ATOP color
     * filter. Any other type is left unchanged.
     */
    private fun applyHighlight(view: Any, shouldHighlight: Boolean) {
        if (view is TextView) {
            val tint= if (shouldHighlight) ContextCompat.getColor(this, R.color.black) else ContextCompat.getColor(this, R.color.button_grey)
            view.setTextColor(tint)
        } else if (view is ImageView) {
            val tint= if (shouldHighlight) ContextCompat.getColor(this, R.color.colorPrimary) else ContextCompat.getColor(this, R.color.button_grey)
            view.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP)
        }
    }
    /**
     * Maps level 1, 2 or 3 to progress 0, 1 or 2 and calls refresh. It swaps the speaker icon
     * using DeviceHelper with the model number and level, then highlights only the matching label
     * and icon pair. For example, level 3 gives progress 2 with high highlighted and the others
     * grey. Any other level leaves the bar where it is and highlights nothing.
     */
    private fun setLevel(level: Int) {

        // Set the seekbar position for the level
        when (level)
        {
            /* low */
            1 -> {
                findViewById<VerticalSeekBar>(ViewIds.seekBar).progress=0
                findViewById<VerticalSeekBar>(ViewIds.seekBar).refresh()
            }
            /* med */
            2 -> {
                findViewById<VerticalSeekBar>(ViewIds.seekBar).progress=1
                findViewById<VerticalSeekBar>(ViewIds.seekBar).refresh()
            }
            /* high */
            3 -> {
                findViewById<VerticalSeekBar>(ViewIds.seekBar).progress=2
                findViewById<VerticalSeekBar>(ViewIds.seekBar).refresh()
            }
        }

        // Change speaker icon
        findViewById<ImageView>(ViewIds.ivSpeaker).setImageResource(getCurrentHardwareInfo(this).let { DeviceHelper.getVolumeImage(it.modelNumber, level) })

        val hTv = findViewById<TextView>(ViewIds.tvHigh)
        val hIv = findViewById<ImageView>(ViewIds.ivHigh)
        // Each pair is highlighted only when level equals its value, so at most one pair is
        // highlighted.
        applyHighlight(hTv, level==3)
        applyHighlight(hIv, level==3)

        val mTv = findViewById<TextView>(ViewIds.tvMed)
        val mIv = findViewById<ImageView>(ViewIds.ivMed)
        applyHighlight(mTv, level==2)
        applyHighlight(mIv, level==2)

        val lTv = findViewById<TextView>(ViewIds.tvLow)
        val lIv = findViewById<ImageView>(ViewIds.ivLow)
        applyHighlight(lTv, level==1)
        applyHighlight(lIv, level==1)
    }

    /**
     * A battery of 10 or less shows the no-battery message; anything higher shows the low-battery
     * message, and the only caller passes values up to 30. For example, 25 shows the low-battery
     * text. OK sends 11293 with the current level, so the test continues after the warning.
     */
    fun showBatteryWarning(battery: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage(
                when {
                    /* Battery <= 10: No battery */
                    battery <= 10 -> R.string.alert_msg_noBattery
                    /* Default */
                    else -> R.string.alert_msg_lowBattery
                }
        )
        builder.setPositiveButton(getString(R.string.OK), DialogInterface.OnClickListener { _, _ ->
            deviceConnection?.sendCommand(11293, null, extra = (findViewById<VerticalSeekBar>(ViewIds.seekBar).progress+1))   // Send set buzzer level command
        })
        val alertDialog = builder.create()
        alertDialog.show()
        try {
            initAlertDialog(this, alertDialog)
        } catch(e: Exception) { e.printStackTrace() }
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds it, here the one running
     * onCreate. The WeakReference lets queued messages outlive the activity without keeping it
     * alive, and messages that arrive after finish or destroy are dropped.
     */
    class MessageHandler(activity: TestFindRemoteActivity) : Handler() {
        private val mActivity = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = mActivity.get() ?: return
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }

            val data = msg.data
            when (msg.what) {
                901 -> {
                    activity.deviceConnection?.sendCommand(1016)
                }

                1016 -> {
                    activity.showLoading(false)

                    val battery = data?.getString("battery")?.toInt()

                    // For example, "25" shows the warning, and the level is sent after OK. "80",
                    // or a missing battery key (null), sends 11293 right away.
                    if (battery != null && battery <= 30) {
                        activity.showBatteryWarning(battery)
                    } else {
                        activity.deviceConnection?.sendCommand(11293, null, extra = (activity.findViewById<VerticalSeekBar>(ViewIds.seekBar).progress+1))   // Send set buzzer level command
                    }
                }

                902 -> {
                    activity.showTimeoutDialog()
                }

                1224 -> {   // show the find-my-remote prompt
                    // Mode 1 starts the 60-second timeout and offers Cancel.
                    activity.showLoading(true, 1)
                }

                12241 -> {   // action cancelled

                    // Clearing the queue also drops timeoutRunnable, so a Cancel press is not
                    // followed later by a second 12241.
                    removeCallbacksAndMessages(null)  // Remove all pending callbacks/messages
                    activity.showLoading(false)
                    activity.deviceService?.discardConnection(activity.deviceConnection,
                            activity.handler)
                }

                11293 -> {
                    activity.deviceConnection?.sendCommand(1224)   // now start action
                }
            }
        }
    }

    /**
     * Both the 11293 reply and 902 end the same way: hide the dialog, unbond the current remote,
     * open RenameRemoteActivity with isPairingRename true, and finish this activity so it leaves
     * the back stack.
     */
    class SaveHandler(activity: TestFindRemoteActivity) : Handler() {
        private val mActivity = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = mActivity.get() ?: return
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }

            val data = msg.data
            when (msg.what) {
                11293 -> {
                    activity.showLoading(false)
                    // Unpair the remote
                    activity.removeBond(getCurrentHardwareInfo(activity).macAddress)
                    // Send user to the rename screen
                    val rIntent = Intent(activity, RenameRemoteActivity::class.java)
                            .putExtra("isPairingRename", true)
                    activity.startActivity(rIntent)
                    activity.finish()
                }

                902 -> {   // connection timed out
                    activity.showLoading(false)

                    // Unpair the remote
                    activity.removeBond(getCurrentHardwareInfo(activity).macAddress)
                    // Send user to the rename screen
                    val rIntent = Intent(activity, RenameRemoteActivity::class.java)
                            .putExtra("isPairingRename", true)
                    activity.startActivity(rIntent)
                    activity.finish()
                }

                901 -> {
                    // Sends the current level, progress + 1, once message 901 arrives on the save
                    // path.
                    activity.deviceConnection?.sendCommand(11293, null, extra = (activity.findViewById<VerticalSeekBar>(ViewIds.seekBar).progress+1))   // Send set buzzer level command
                }
            }
        }
    }

    /**
     * Shows the connecting dialog and requests a connection tied to handler, so replies follow the
     * test chain. It sets requestNotification and allowRetry to true, just as the save button
     * does.
     */
    fun connectToDevice() {
        showLoading(true)
        deviceConnection = deviceService?.getConnection(getCurrentHardwareInfo(this), handler)
        deviceConnection?.configConnection("requestNotification", true)
        deviceConnection?.configConnection("allowRetry", true)
    }

    /**
     * The binder is cast to ConnectionBinder and its service is stored for later getConnection
     * calls. onServiceDisconnected leaves deviceService unchanged.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, ibinder: IBinder?) {
            val binder = ibinder as DeviceConnectionService.ConnectionBinder
            deviceService = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }
}
