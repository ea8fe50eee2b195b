/*
 * Lets the user choose a remote's buzzer level from 1 to 3 and start a find-remote beep, talking
 * to the device through a DeviceConnection taken from a bound DeviceConnectionService. onCreate
 * binds the service, and once it is bound, connectToDevice shows a Connecting dialog and registers
 * BuzzerVolumeActivityHandler. The handler receives each reply as a Message whose what is a
 * command number, and each reply sends the next request: 901 leads to 1016, which leads to 11292,
 * whose answer sets the seek bar. The confirm button and the find-remote row both send 11293 with
 * the chosen level. The closing flag decides whether that acknowledgement finishes the screen or
 * starts find remote with 1224. All loading dialogs go through showLoadingDialog, which keeps the
 * latest one in dialog.
 */
package com.alrerex.conexumOne

import android.annotation.SuppressLint
import android.app.AlertDialog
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
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.ConnectionFailDialogCaller
import com.alrerex.conexumOne.view.VerticalSeekBar
import java.lang.ref.WeakReference

class BuzzerVolumeActivity : AppCompatActivity() {
        /**
         * Assigned in onCreate before bindService, so it exists when onServiceConnected hands it
         * to getConnection. Device replies and the 60-second find-remote timer both run through
         * it.
         */
        private lateinit var handler: BuzzerVolumeActivityHandler
        /**
         * Set only by the confirm button. When the 11293 acknowledgement arrives, it chooses
         * between finishing the screen and sending 1224.
         */
        private var closing = false
        /**
         * Shared by the confirm button and the find-remote row, so a tap on either within 700 ms
         * of an accepted tap on the other is dropped too.
         */
        private var lastClickTime: Long = 0
        private var connection: DeviceConnection? = null
        var service: DeviceConnectionService? = null
        var dialog: AlertDialog? = null
        /**
         * Last level reported in an 11292 reply, and 0 until one arrives. Confirm compares against
         * it before logging analytics, and back press sends it.
         */
        private var buzzerLevel = 0
        private lateinit var firebaseAnalyticsManager: AnalyticsLogger

        /**
         * Posted with a 60000 ms delay when the mode 1 dialog opens. Unless a 12241 reply removes
         * it first, it sends 12241 itself and hides the dialog.
         */
        private val hideRunnable = Runnable {
            val c = connection
            if (c != null) {
                c.sendCommand(12241) // stop find remote
            }
            showLoadingDialog(false)
        }

        private val serviceConnection = object : ServiceConnection {
            // Binding finishes asynchronously after bindService in onCreate, and only then is
            // service set and the first connection attempt made.
            override fun onServiceConnected(className: ComponentName, binder: IBinder) {
                val serviceBinder = binder as DeviceConnectionService.ServiceBinder
                service = serviceBinder.service
                connectToDevice()
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }

        /**
         * Reached from handler message 902. It swaps the loading dialog for a
         * ConnectionFailDialog: OK shows Connecting again and asks the service for a new
         * connection, and No closes the screen.
         */
        private fun showFindRemoteDialog() {
            try {
                runOnUiThread {
                    showLoadingDialog(false)
                    val failDialog: ConnectionFailDialog = ConnectionFailDialog().newInstance(
                        object : ConnectionFailDialogCaller {
                            override fun onOkClicked() {
                                showLoadingDialog(true)
                                connectToDevice()
                            }

                            override fun onNoClicked() {
                                finish()
                            }
                        }
                    )
                    failDialog.show(supportFragmentManager)
                }
            } catch (e: Exception) {
                // Any exception reaching here is printed and dropped, and the screen stays open.
                e.printStackTrace()
            }
        }

        /**
         * Runs on the UI thread. With show true, it dismisses a dialog that is still showing and
         * builds a new non-cancelable one. Mode 0 reads Connecting, mode 1 is find remote with a
         * Cancel button and a 60-second auto stop, and any other mode has empty text. With show
         * false, it dismisses the last dialog created.
         */
        @SuppressLint("InflateParams")
        private fun showLoadingDialog(show: Boolean, mode: Int = 0) {
            runOnUiThread {
                if (show) {
                    // Dismissing first keeps the old dialog from staying on screen once dialog
                    // points to the new one.
                    if (dialog != null && (dialog?.isShowing == true)) dialog?.dismiss()

                    val mDialogView: View =
                        layoutInflater.inflate(R.layout.dialog_loading, null)
                    val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(
                        this@BuzzerVolumeActivity
                    )
                    dialogBuilder.setView(mDialogView)
                    val tvMessage = mDialogView.findViewById<TextView>(R.id.tvMessage)
                    dialogBuilder.setCancelable(false)
                    when (mode) {
                        0 -> {
                            dialogBuilder.setCancelable(false)
                            tvMessage.text = getString(R.string.Connecting)
                        }
                        1 -> {
                            // Starts the auto-stop timer. The 12241 handler case later calls
                            // removeCallbacksAndMessages, so the timer does not fire after a stop
                            // has already been handled.
                            handler.postDelayed(hideRunnable, 60000)
                            dialogBuilder.setCancelable(false)
                            tvMessage.text = getString(R.string.find_my_remote_message)
                            // Cancel only sends 12241. The button's default dismissal closes the
                            // dialog, and the 12241 reply then cancels the pending timer.
                            dialogBuilder.setNegativeButton(
                                getString(R.string.Cancel),
                                DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> connection?.sendCommand(12241) })
                        }
                        else -> tvMessage.text = ""
                    }
                    dialog = dialogBuilder.create()
                    dialog?.show()
                    try {
                        // initAlertDialog runs after show(), and a failure in it is printed while
                        // the dialog stays up as built.
                        initAlertDialog(
                            this@BuzzerVolumeActivity,
                            dialog
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else dialog?.dismiss() // hide the loading indicator
            }
        }

        /**
         * Updates text and image view color based on selected status button
         *
         * @param view   text or image to change color
         * @param active whether the view belongs to the selected level
         */
        private fun tintView(view: Any, active: Boolean) {
            //set the color based on the input
            if (view is TextView) view.setTextColor(
                if (active) ContextCompat.getColor(
                    this,
                    R.color.black
                ) else ContextCompat.getColor(this, R.color.button_grey)
            ) else if (view is ImageView) view.setColorFilter(
                if (active) ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                ) else ContextCompat.getColor(this, R.color.button_grey),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        /**
         * Updates volume level UI
         */
        private fun updateVolumeUi(volume: Int) {

            //updates seek bar
            when (volume) {
                // Levels 1 to 3 map to zero-based progress 0 to 2. Any other value leaves the seek
                // bar where it is but still updates the image and greys all three buttons.
                1 -> {
                    findViewById<VerticalSeekBar>(ViewIds.seekBar).progress = 0
                    findViewById<VerticalSeekBar>(ViewIds.seekBar).refresh()
                }

                2 -> {
                    findViewById<VerticalSeekBar>(ViewIds.seekBar).progress = 1
                    findViewById<VerticalSeekBar>(ViewIds.seekBar).refresh()
                }

                3 -> {
                    findViewById<VerticalSeekBar>(ViewIds.seekBar).progress = 2
                    findViewById<VerticalSeekBar>(ViewIds.seekBar).refresh()
                }
            }

            // The device image is chosen from both the current profile's model number and the
            // level.
            val currentDevice: RemoteProfile = getCurrentHardwareInfo(this)

            findViewById<ImageView>(ViewIds.ivDevice).setImageResource(
                DeviceHelper.getVolumeImage(
                    currentDevice.modelNumber,
                    volume
                )
            )

            //updates button ui
            tintView(findViewById<TextView>(ViewIds.tvHigh), active = volume == 3)
            // For volume 2, this view and ivMed are the active pair: tvMed turns black and ivMed
            // takes colorPrimary, while the High and Low views go grey.
            tintView(findViewById<TextView>(ViewIds.tvMed), active = volume == 2)
            tintView(findViewById<TextView>(ViewIds.tvLow), active = volume == 1)

            tintView(findViewById<ImageView>(ViewIds.ivHigh), active = volume == 3)
            tintView(findViewById<ImageView>(ViewIds.ivMed), active = volume == 2)
            tintView(findViewById<ImageView>(ViewIds.ivLow), active = volume == 1)
        }

        /**
         * Shows battery low or no battery alert
         */
        fun showBatteryAlert(batteryLevel: Int) {
            // The 1016 handler calls this only for levels of 30 or below. A level of 10 or less
            // picks the no-battery message, and 11 to 30 picks the low-battery one, so 25 shows
            // low battery and 8 shows no battery.
            val dialogBuilder: AlertDialog.Builder =
                AlertDialog.Builder(this)
            dialogBuilder.setCancelable(false)
            dialogBuilder.setMessage(if (batteryLevel <= 10) R.string.alert_msg_noBattery else R.string.alert_msg_lowBattery)
            // DismissClickListener does nothing itself, and the AlertDialog closes on the button
            // press.
            dialogBuilder.setPositiveButton(
                getString(R.string.OK),
                DismissClickListener
            )
            // The 1016 handler returns right after calling this, so the buzzer-level request that
            // would otherwise follow is sent here instead.
            connection?.sendCommand(11292) // request buzzer level
            val alert: AlertDialog = dialogBuilder.create()
            alert.show()
            try {
                initAlertDialog(
                    this,
                    alert
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Connects to the device.
         */
        fun connectToDevice() {
            // The Connecting dialog stays up until a later handler message hides or replaces it.
            showLoadingDialog(true)
            // Replies for this connection are delivered to handler. If service has not been set
            // yet, connection becomes null.
            connection =
                service?.getConnection(
                    getCurrentHardwareInfo(this),
                    handler
                )
        }

        /**
         * Returns to the previous screen and sends the last known buzzer level.
         */
        override fun onBackPressed() {
            // super starts finishing the screen, but the send below still uses the connection,
            // which onDestroy discards later. It carries buzzerLevel, the device's last reported
            // value, rather than the seek bar position.
            super.onBackPressed()
            connection?.sendCommand(11293, null, buzzerLevel)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            setContentView(R.layout.activity_buzzer_volume)
            // Must be assigned before bindService below, because onServiceConnected passes it to
            // getConnection.
            handler =
                BuzzerVolumeActivityHandler(this)
            firebaseAnalyticsManager =
                AnalyticsLogger(
                    this,
                    getCurrentHardwareInfo(this)
                )
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            // max 2 gives three positions, 0, 1 and 2, which are read as levels 1, 2 and 3.
            findViewById<VerticalSeekBar>(ViewIds.seekBar).max = 2

            // onServiceConnected fires later and opens the connection. Until then, taps send
            // nothing because connection is null.
            bindService(
                Intent(
                    applicationContext,
                    DeviceConnectionService::class.java
                ), serviceConnection, Context.BIND_AUTO_CREATE
            )


            findViewById<Button>(ViewIds.btnConfirm).setOnClickListener {
                // A second tap within 700 ms of the last accepted tap on either control is
                // ignored.
                if (SystemClock.elapsedRealtime() - lastClickTime < 700) {
                    return@setOnClickListener
                }
                lastClickTime = SystemClock.elapsedRealtime()
                // Makes the coming 11293 acknowledgement finish the screen instead of sending
                // 1224.
                closing = true
                //if setting has been changed track it
                if (findViewById<VerticalSeekBar>(ViewIds.seekBar).progress + 1 != buzzerLevel) firebaseAnalyticsManager.logBuzzerVolume(
                    level = findViewById<VerticalSeekBar>(ViewIds.seekBar).progress + 1
                )
                // Sends progress + 1, so progress 0 sends level 1. The analytics check above logs
                // only when this differs from buzzerLevel, so confirming the device's current
                // level logs nothing.
                connection?.sendCommand(
                    11293, null,
                    findViewById<VerticalSeekBar>(ViewIds.seekBar) // send buzzer level (progress is zero-based)
                        .progress + 1
                )
            }

            // Find remote first saves the chosen level with 11293. With closing still false, the
            // acknowledgement sends 1224, and the 1224 reply opens the cancelable find-remote
            // dialog.
            findViewById<ConstraintLayout>(ViewIds.layoutFindRemote).setOnClickListener {
                if (SystemClock.elapsedRealtime() - lastClickTime < 700) {
                    return@setOnClickListener
                }
                // The Connecting dialog covers the wait until the 1224 reply replaces it with the
                // mode 1 dialog.
                showLoadingDialog(true)
                lastClickTime = SystemClock.elapsedRealtime()
                connection?.sendCommand(
                    11293, null,
                    findViewById<VerticalSeekBar>(ViewIds.seekBar).progress + 1
                ) // set buzzer level
            }

            // update the UI while the seek bar moves
            findViewById<VerticalSeekBar>(ViewIds.seekBar).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}

                // Converts zero-based progress to a 1-based level, so dragging to position 2
                // redraws the screen as level 3.
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // update volume UI
                    updateVolumeUi(progress + 1)
                }
            })
            //Sets UI to defaults
            updateVolumeUi(2)
        }

        override fun onDestroy() {
            // Teardown errors, such as a failed unbind, are printed and skipped, so
            // super.onDestroy still runs.
            try {
                // Clearing callbacks and messages first keeps the 60-second hideRunnable and
                // queued replies from running against a destroyed screen.
                handler.removeCallbacksAndMessages(null)
                if (connection != null)
                    // Returns the connection together with the same handler it was opened with.
                    service?.discardConnection(
                        connection as DeviceConnection,
                        handler
                    )
                unbindService(serviceConnection)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            super.onDestroy()
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            // The toolbar Up arrow takes the back path, so it also sends buzzerLevel, and any
            // other item gets the default handling.
            if (item.itemId == android.R.id.home)
            // respond to menu item selection
                onBackPressed()
            else
                return super.onOptionsItemSelected(item)
            return true
        }

        /**
         * Handler for logic and UI changes
         */
        class BuzzerVolumeActivityHandler(activity: BuzzerVolumeActivity) :
            Handler() {
            /**
             * The weak reference keeps queued messages from holding the activity in memory.
             * Handler() with no looper attaches to the thread that creates it, which is onCreate's
             * main thread.
             */
            private val activityRef: WeakReference<BuzzerVolumeActivity> = WeakReference(activity)

            override fun handleMessage(msg: Message) {
                val activity = activityRef.get()
                //if activity is for whatever reason done (finishing or destroyed), skip execution
                if (activity == null || activity.isFinishing || activity.isDestroyed) return
                val data = msg.data
                // Each case reacts to one command number: 901, 1016 and 11292 make up the startup
                // chain, and 11293 followed by 1224 starts find remote.
                when (msg.what) {
                    901 -> {
                        activity.connection?.sendCommand(1016) // request battery
                    }
                    902 -> {
                        activity.showFindRemoteDialog()
                    }
                    903 -> {
                        activity.showLoadingDialog(true)
                    }
                    1016 -> {
                        activity.showLoadingDialog(false)
                        // The battery arrives as a string. If it is missing, the alert is skipped
                        // and the buzzer-level request is sent directly.
                        val battery = data?.getString("battery")
                            ?.toInt() // get the battery level from the message
                        if (battery != null && battery <= 30) {
                            activity.showBatteryAlert(battery) // low (<= 30) or no (<= 10) battery level has been detected
                            return
                        }
                        activity.connection?.sendCommand(11292) // request buzzer level
                    }
                    11292 -> { // receive buzzer level
                        // The received level is stored for the confirm comparison and the
                        // back-press send, and is also shown on the seek bar, image and buttons.
                        val level = data?.getInt("buzzerLevel")!!
                        activity.buzzerLevel = level
                        activity.runOnUiThread(
                            BuzzerLevelRunnable(
                                activity,
                                level
                            )
                        )
                    }
                    12241 -> { // stop find remote
                        // Removes every pending runnable and message on this handler, including
                        // hideRunnable, so the 60-second timer cannot fire after the stop.
                        removeCallbacksAndMessages(null)
                        activity.showLoadingDialog(false)
                    }
                    11293 -> { // buzzer level set
                        // Only the confirm button sets closing, so an acknowledgement from the
                        // find-remote row continues to 1224.
                        if (activity.closing) {
                            activity.finish()
                            return
                        }
                        activity.connection?.sendCommand(
                            1224
                        ) // start find remote
                    }
                    1224 -> { // find remote started
                        // Hides the Connecting dialog and opens the mode 1 dialog, which starts
                        // the 60-second timer.
                        activity.showLoadingDialog(false)
                        activity.showLoadingDialog(true, 1)
                    }
                }
            }

            /**
             * Delivers a buzzer level update to the activity's UI.
             */
            private class BuzzerLevelRunnable(
                private val activity: BuzzerVolumeActivity, private val level: Int
            ) : Runnable {

                /**
                 * Pushes the level from the 11292 reply into the seek bar, device image and button
                 * tints.
                 */
                override fun run() {
                    activity.updateVolumeUi(level)
                }
            }
        }

    }
