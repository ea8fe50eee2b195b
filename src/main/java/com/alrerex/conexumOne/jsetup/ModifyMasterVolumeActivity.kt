/*
 * Runs a device setup screen that plays a model-specific animation, binds to
 * DeviceConnectionService and, once bound, asks it for a connection tied to this screen's handler.
 * Results from that connection arrive as messages on ActivityHandler. Depending on the message, it
 * shows or hides the loading dialog, offers a retry dialog, warns about low battery or opens
 * JCongratulationActivity. One button sends a command through the connection. The other opens
 * SelectMasterVolDeviceActivity only when the database lists devices for the current hardware's
 * MAC address. The handler is created in onCreate before binding, and onDestroy hands the
 * connection and handler back to the service before unbinding.
 */
package com.alrerex.conexumOne.jsetup

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.initAlertDialog
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.ConnectionFailDialogCaller
import com.alrerex.conexumOne.view.LoadingDialog
import java.lang.ref.WeakReference

class ModifyMasterVolumeActivity : AppCompatActivity() {
    /**
     * A single listener instance, so the same object is given to bindService and later to
     * unbindService.
     */
    private val serviceConnection = ConnectionListener()

    private var loadingView: LoadingDialog? = null //progress dialog
    /**
     * Both stay null until onServiceConnected runs, so a button tap before binding finishes does
     * nothing, because every use goes through ?.
     */
    var connectionService: DeviceConnectionService? = null
    var deviceConnection: DeviceConnection? = null
    /**
     * Set in onCreate before bindService, so the service callback and onDestroy only read it after
     * it has been assigned.
     */
    private lateinit var handler: Handler;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_j_modify_mv)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val id = DeviceHelper.getAnimationRes(getCurrentHardwareInfo(this).modelNumber)
        val image = findViewById<ImageView>(ViewIds.imageView)
        image.setImageDrawable(ContextCompat.getDrawable(this, id))
        // The drawable returned for the model is cast to AnimationDrawable, so any other drawable
        // type would throw ClassCastException here.
        val frameAnimation = image.drawable as AnimationDrawable
        frameAnimation.start()

        handler = ActivityHandler(this)

        findViewById<Button>(ViewIds.disableMasterVolButton).setOnClickListener {
            AnalyticsLogger(this, getCurrentHardwareInfo(this)).logMasterVolume(false)
            // A later message with what 112131 in ActivityHandler opens the congratulation screen.
            deviceConnection?.sendCommand(112131)
        }

        findViewById<Button>(ViewIds.setMasterVolButton).setOnClickListener {
            val db = AppDatabase.getDatabase(this)
            // A null database, a null list and an empty list all show the same toast instead of
            // opening the selection screen.
            val devices = db?.deviceDao?.getDevices(getCurrentHardwareInfo(this).macAddress)
            if(devices == null || devices.isEmpty()) {
                Toast.makeText(this, "No available Master Volume devices", Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(this, SelectMasterVolDeviceActivity::class.java))
            }
        }

        //Bind to the device connection service
        bindService(
            Intent(this, DeviceConnectionService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        );
    }

    override fun onDestroy() {
        try {
            // Closes the loading dialog, releases this screen's connection and handler while the
            // service is still bound, then unbinds; a failure in any is only logged so
            // super.onDestroy always runs.
            loadingView?.dismiss()
            connectionService?.discardConnection(deviceConnection, handler)
            unbindService(serviceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Called from the handler on message 902. It hides the loading dialog, then offers a retry: OK
     * shows loading again and replaces deviceConnection with a fresh connection, while No leaves
     * the screen as Back would.
     */
    private fun showConnectDialog() {
        try {
            runOnUiThread {
                updateLoadingView(false)
                val failDialog = ConnectionFailDialog().newInstance(object : ConnectionFailDialogCaller {
                    override fun onOkClicked() {
                        updateLoadingView(true)
                        deviceConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@ModifyMasterVolumeActivity), handler)
                    }

                    override fun onNoClicked() {
                        onBackPressed()
                    }
                })
                failDialog.show(supportFragmentManager)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateLoadingView(show: Boolean) {
        // Posting to the UI thread lets handler callbacks and dialog callbacks call this safely
        // from any thread.
        runOnUiThread {
            if (show) {
                loadingView?.dismiss()
                // Each show replaces the previous dialog rather than stacking, and the new one is
                // created even when the activity is finishing, though it is shown only when it is
                // not.
                loadingView = LoadingDialog(this)
                if (!this.isDestroyed && !this.isFinishing) { // don't show a dialog on a closing activity
                    loadingView?.show()
                }
            } else {
                loadingView?.dismiss()
            }
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it in memory, and messages that
     * arrive after it is collected or destroyed are dropped.
     */
    public class ActivityHandler(activity: ModifyMasterVolumeActivity) : Handler() {
        private val activityRef : WeakReference<ModifyMasterVolumeActivity>

        init {
            activityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() ?: return
            if (activity.isDestroyed) {
                return
            }
            // Only the 1016 branch reads this bundle.
            val data: Bundle? = msg.data
            when (msg.what) {
                901 -> {
                    //request the battery level
                    activity.deviceConnection?.sendCommand(1016);
                }

                902 -> {
                    activity.showConnectDialog()
                }

                903 -> {
                    activity.updateLoadingView(true)
                }

                1016 -> {

                    // The level arrives as a string under "battery". For example, "25" gives 25,
                    // which is at most 30, so the alert appears, while "45" only hides the loading
                    // dialog.
                    val battery: Int? = data?.getString("battery")?.toInt()
                    activity.updateLoadingView(false)
                    // show alert at 30 per cent or less
                    if (battery != null && battery <= 30) {
                        activity.showBatteryAlert(battery)
                    }
                }

                11213 -> {
                    // Both success branches open the same screen without calling finish, so this
                    // activity stays on the back stack.
                    activity.startActivity(Intent(activity, JCongratulationActivity::class.java))
                    print("set master vol success")
                }

                112131 -> {
                    activity.startActivity(Intent(activity, JCongratulationActivity::class.java))
                    print("disable master vol success")
                }
            }
        }
    }

    /**
     * Levels 11 to 30 get the low-battery message and OK only closes the dialog, while 10 or below
     * gets the no-battery message and OK finishes the activity. The dialog cannot be cancelled, so
     * OK is the only way out.
     */
    fun showBatteryAlert(level: Int){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.alert_title_notice)
        builder.setCancelable(false)

        builder.setMessage(if (level > 10) R.string.alert_msg_lowBattery else R.string.alert_msg_noBattery)
        builder.setPositiveButton(getString(R.string.OK)) { _: DialogInterface?, _: Int ->
            //with almost no battery left the activity will finish
            if (level <= 10) {
                finish()
            }
        }
        val dialog = builder.create()
        dialog.show()
        try {
            // Styling runs after show, and a failure here is only logged, leaving the dialog on
            // screen.
            initAlertDialog(this, dialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow leaves this screen the same way the system Back does.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private inner class ConnectionListener : ServiceConnection {

        /**
         * Runs on the main thread once binding succeeds. It casts the binder to the service's own
         * ServiceBinder, shows loading and requests a connection that will post its results to
         * this screen's handler.
         */
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            connectionService = (service as DeviceConnectionService.ServiceBinder).service

            updateLoadingView(true)
            deviceConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@ModifyMasterVolumeActivity), handler)
        }

        /**
         * Nothing is reset on an unexpected disconnect, so connectionService and deviceConnection
         * keep their last values.
         */
        override fun onServiceDisconnected(className: ComponentName) {}
    }
}
