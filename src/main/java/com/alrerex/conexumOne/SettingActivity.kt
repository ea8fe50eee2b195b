/*
 * Shows the settings list and runs the action tied to each row: a web page, a feedback email, the
 * terms text, a hidden tap counter that turns on testing mode, and device reset flows. The
 * activity binds to DeviceConnectionService in onCreate, and connectionService stays null until
 * that bind completes. A factory reset starts from a confirmation dialog and opens a device
 * connection that carries activityHandler. It then moves forward through handler messages until a
 * background task syncs with the cloud and restarts the app at OptionActivity in a fresh task.
 * onDestroy drops pending callbacks, forgets the connection and unbinds.
 */
package com.alrerex.conexumOne

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.KeyCommand
import com.alrerex.conexumOne.network.ConexumApi

import android.widget.ListView

import java.lang.ref.WeakReference

class SettingActivity : AppCompatActivity() {

    private lateinit var prefs: LocalPrefs
    /**
     * Set in onServiceConnected and read both here and by ActivityHandler.
     */
    var connectionService: DeviceConnectionService? = null
    /**
     * Connection opened by the reset confirmation; ActivityHandler sends the reset command over
     * it, and onDestroy forgets it if it is set.
     */
    private var deviceSession: DeviceConnection? = null
    /**
     * Only one loading dialog is tracked; setLoading dismisses a showing one before it builds the
     * next.
     */
    private var loadingDialog: AlertDialog? = null
    private var activityHandler: ActivityHandler? = null
    private var adapter: SettingAdapter? = null
    /**
     * The adapter and the click listener share this list, so a row's position here decides which
     * action a tap runs.
     */
    private var settings: ArrayList<KeyCommand> = ArrayList()
    /**
     * delayHandler sets this back to 0 three seconds after the last tap.
     */
    private var tapCount = 0  // Track number of taps
    /**
     * Carries only the tap-counter reset; it is cleared on every tap and in onDestroy.
     */
    private val delayHandler = Handler()

    /**
     * Message codes for activityHandler; RESET_FACTORY (73) is also the command value sent to the
     * device.
     */
    sealed class ActivityHandlerConstants {
        companion object {
            const val LOADED_DEVICE_DIALOG = 902
            const val RESET_FACTORY = 73
            const val SYNC_DEVICE_TO_CLOUD = 901
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // The cast expects the service's ConnectionBinder; any other IBinder would throw
            // ClassCastException.
            val binder: DeviceConnectionService.ConnectionBinder = service as DeviceConnectionService.ConnectionBinder
            connectionService = binder.getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val lvSetting = findViewById<ListView>(R.id.lvSetting)

        (supportActionBar)?.setDisplayHomeAsUpEnabled(true)
        (supportActionBar)?.setDisplayShowHomeEnabled(true)

        prefs = LocalPrefs(this)

        val serviceIntent = Intent(this, DeviceConnectionService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. connectionService is null until
        // onServiceConnected, and every use goes through ?.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        // Must exist before the reset dialog can run, since that dialog passes it to getConnection
        // with !!.
        activityHandler = ActivityHandler(this)
        // The adapter wraps this same list instance, and it is set up before populateSettings so
        // that notifyDataSetChanged reaches it.
        adapter = SettingAdapter(settings)
        lvSetting.adapter = adapter


        populateSettings()

        lvSetting.setOnItemClickListener { _, _, index, _ ->
            val type = settings[index].id
            when (type) {
                KeyCommand.CONSTANTS.typeStandard -> {
                    val i = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://support.example/support")
                    )
                    startActivity(i)
                }

                KeyCommand.CONSTANTS.typeExtended -> {
                    // The hardware's MAC address goes into the email subject as the device number.
                    val serialNumber: String = getCurrentHardwareInfo(this).macAddress
                    // Send Feedback
                    val mClient = Intent(
                        Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "info@support.example", null)
                    )
                    mClient.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "[Android] [" + this.getString(com.wang.avi.R.string.app_name) + "] [Device no:" + serialNumber + "] enquiry"
                    )
                    mClient.putExtra(Intent.EXTRA_TEXT, "")
                    startActivity(Intent.createChooser(mClient, "Send email..."))
                }

                KeyCommand.CONSTANTS.typeAdvanced -> {
                    // Logika ketuk 10 kali untuk aktifkan debug mode
                    if (prefs.isDebugMode) {
                        // Sudah dalam debug mode, tampilkan informasi
                        Toast.makeText(this, "Testing mode has already been turned on!", Toast.LENGTH_SHORT).show()
                    } else {
                        onVersionTapped()
                    }
                }

                KeyCommand.CONSTANTS.typeSimple -> {
                    showTermsDialog()
                }

                KeyCommand.CONSTANTS.typeCustom -> {
                    showResetFactoryDialog()
                }

                KeyCommand.CONSTANTS.typeAlt -> {
                    val i = Intent(this, OTAUpdateActivity::class.java)
                    startActivity(i)
                }

                KeyCommand.CONSTANTS.typeMax -> {
                    showConfigRemoteDialog()
                }

                else -> {}
            }
        }
    }

    override fun onDestroy() {
        try {
            // Queued messages and the tap reset are dropped first. The session is then forgotten
            // with the same handler it was opened with. Any exception is printed so that
            // super.onDestroy still runs.
            activityHandler?.removeCallbacksAndMessages(null)
            delayHandler.removeCallbacksAndMessages(null)
            deviceSession?.let { session ->
                connectionService?.forgetConnection(session, activityHandler!!)
            }
            unbindService(serviceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed(); return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showLoadedDialog() {
        runOnUiThread {
            // Clears any loading dialog before it shows the connection-failure dialog.
            setLoading(false)
            deviceConnectionFailDialogBuilder(this).create().show()
        }
    }

    private fun populateSettings() {
        // Clearing first keeps repeated calls from adding duplicate rows.
        settings.clear()
        settings.add(KeyCommand(KeyCommand.CONSTANTS.typeStandard, getString(R.string.menu_text_aboutUs), 1))
        settings.add(KeyCommand(KeyCommand.CONSTANTS.typeSimple, getString(R.string.alert_title_terms), 1))
        settings.add(KeyCommand(KeyCommand.CONSTANTS.typeExtended, getString(R.string.menu_text_sendFeedback), 1))
        // Level 0 rows show a value (here the version string) and no arrow; level 1 rows show only
        // an arrow.
        settings.add(KeyCommand(KeyCommand.CONSTANTS.typeAdvanced, getString(R.string.menu_text_appVersion), 0, "1.1"))
        settings.add(KeyCommand(KeyCommand.CONSTANTS.typeLegacy, getString(R.string.menu_text_hardwareVersion), 0, getCurrentHardwareInfo(this).hardwareVersion))
        adapter?.notifyDataSetChanged()
    }

    private fun showConfigRemoteDialog() {
        val builder = AlertDialog.Builder(this)
            .setMessage(this.resources.getString(R.string.alert_msg_configOtherRemote))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.Yes)
            ) { _: DialogInterface?, _: Int ->
                AppDatabase.getDatabase(this)?.deviceDao?.deleteByKey(getCurrentHardwareInfo(this).macAddress)
                AppDatabase.getDatabase(this)?.settingDao?.deleteSetting(getCurrentHardwareInfo(this))
                runOnUiThread {
                    setLoading(false)
                    // Pending connection closes run before the task is replaced.
                    DeviceConnectionService.ConnectionRegistry.runPendingCloses()
                    startActivity(
                        Intent(this, OptionActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                }
            }
            .setNegativeButton(getString(R.string.No)) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        try {
            // initAlertDialog runs after show(); any exception it throws is printed and the dialog
            // stays on screen.
            initAlertDialog(this, dialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showTermsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(
            this.assets.open("termsOfUse.txt").bufferedReader().use { it.readText() }
        )
        builder.setTitle(getString(R.string.alert_title_terms))
        builder.setNegativeButton(
            this.resources.getString(R.string.OK)
        ) { _, _ -> }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
        try {
            initAlertDialog(this, dialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("InflateParams")
    fun setLoading(isLoading: Boolean, type: Int = 0) {
        runOnUiThread {
            if (isLoading) {
                // A dialog that is already showing is dismissed so loading dialogs never stack.
                if (loadingDialog?.isShowing == true) loadingDialog?.dismiss()
                val view = layoutInflater.inflate(R.layout.dialog_loading, null)
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setView(view)
                // The text is always the Deleting string.
                val message = getString(R.string.Deleting)
                view.findViewById<TextView>(R.id.tvMessage).apply {
                    alertDialogBuilder.setCancelable(false)
                    text = message
                }
                loadingDialog = alertDialogBuilder.create()
                loadingDialog?.show()
                try {
                    initAlertDialog(this, loadingDialog)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                loadingDialog?.dismiss()
            }
        }
    }

    private fun showResetFactoryDialog() {
        val builder = AlertDialog.Builder(this)
            .setMessage(this.resources.getString(R.string.alert_msg_resetFactory))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.Yes)
            ) { _: DialogInterface?, _: Int ->
                setLoading(true)
                // Yes shows the loading dialog and opens a connection that carries
                // activityHandler; the session is kept so the handler can send commands over it.
                deviceSession = connectionService?.getConnection(
                    getCurrentHardwareInfo(
                        this
                    ), activityHandler!!
                )
            }
            .setNegativeButton(getString(R.string.No)) { dialog, id ->
                dialog.cancel()
            }
        val dialog = builder.create()
        dialog.show()
        try {
            initAlertDialog(this, dialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The reset runs as a chain of messages here: SYNC_DEVICE_TO_CLOUD sends the reset command,
     * and RESET_FACTORY forgets the connection and starts the cloud sync. LOADED_DEVICE_DIALOG
     * shows the failure dialog.
     */
    class ActivityHandler(activity: SettingActivity) : Handler() {
        private val activityRef = WeakReference(activity)

        /**
         * Runs on AsyncTask's background executor, so the blocking cloud call stays off the main
         * thread; the UI steps are posted back with runOnUiThread.
         */
        private class ResetRunnable(private val activity: SettingActivity) : Runnable {
            override fun run() {
                // The sync receives the hardware info and the number of locations for its model
                // number.
                ConexumApi(activity).clearAndSyncDevices(
                    getCurrentHardwareInfo(activity),
                    DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(activity).modelNumber).size
                )
                activity.runOnUiThread {
                    activity.setLoading(false)
                    DeviceConnectionService.ConnectionRegistry.runPendingCloses()
                    activity.startActivity(
                        Intent(activity, OptionActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                    // The finished activity is removed along with the cleared task.
                    activity.finish()
                }
            }
        }

        override fun handleMessage(msg: Message) {
            // The weak reference keeps queued messages from holding the activity. Messages for a
            // collected, finishing or destroyed activity are ignored.
            val activity = activityRef.get() ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            when (msg.what) {
                ActivityHandlerConstants.SYNC_DEVICE_TO_CLOUD -> {
                    activity.setLoading(true, 2)
                    activity.deviceSession?.sendCommand(ActivityHandlerConstants.RESET_FACTORY)
                }

                ActivityHandlerConstants.LOADED_DEVICE_DIALOG -> {
                    activity.setLoading(false)
                    activity.showLoadedDialog()
                }

                ActivityHandlerConstants.RESET_FACTORY -> {
                    activity.connectionService?.forgetConnection(
                        activity.deviceSession,
                        activity.activityHandler
                    )
                    // forgetConnection runs before the background sync starts, so the session is
                    // released before the activity restarts.
                    AsyncTask.execute(ResetRunnable(activity))
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private inner class SettingAdapter(private val settings: ArrayList<KeyCommand>?) :
        BaseAdapter() {

        /**
         * Reuses recycled rows: the ViewHolder stored in the view's tag saves a fresh findViewById
         * on each bind.
         */
        override fun getView(index: Int, pView: View?, parent: ViewGroup): View {
            var view = pView
            val holder: ViewHolder
            if (view == null) {
                holder = ViewHolder()
                val inflater = layoutInflater
                view = inflater.inflate(R.layout.item_setting, parent, false)
                holder.titleView = view!!.findViewById(R.id.tvTitle)
                holder.valueView = view.findViewById(R.id.tvValue)
                holder.arrowView = view.findViewById(R.id.ivRight)
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val setting: KeyCommand = settings!![index]
            holder.titleView?.text = setting.name
            holder.valueView?.text = setting.label
            // level 0 gives a visible value and a hidden arrow; any other level hides the value
            // and shows the arrow.
            holder.valueView?.visibility = if (setting.level == 0) View.VISIBLE else View.GONE
            holder.arrowView?.visibility = if (setting.level == 0) View.GONE else View.VISIBLE
            return view
        }

        override fun getCount(): Int {
            // A null list gives an empty list view.
            return settings?.size ?: 0
        }

        override fun getItem(index: Int): KeyCommand {
            return settings!![index]
        }

        /**
         * Every row reports id 0; the click listener looks rows up by position instead.
         */
        override fun getItemId(index: Int): Long {
            return 0
        }

        private inner class ViewHolder {
            var titleView: TextView? = null
            var valueView: TextView? = null
            var arrowView: ImageView? = null
        }
    }

    /**
     * Tracing from 0: taps one to five count silently up to 5. Taps six to nine raise the count to
     * 6 through 9 and show 4, 3, 2 and 1 steps left. The tenth tap, with the count at 9, turns
     * debug mode on. Each tap cancels the pending reset and schedules a new one.
     */
    fun onVersionTapped() {
        delayHandler.removeCallbacksAndMessages(null)
        if (tapCount < 5) {
            tapCount++
        } else if (tapCount in 5..8) {
            tapCount++
            Toast.makeText(
                this,
                "You are now ${10 - tapCount} step away from being a tester.",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // The count is not raised here; it stays at 9 until the delayed reset runs.
            Toast.makeText(this, "Testing mode has been turned on!", Toast.LENGTH_SHORT).show()
            prefs.setDebugMode(true)  // Aktifkan debug mode
        }

        // Reset counter jika tidak ada aktivitas selama 3 detik
        delayHandler.postDelayed({ tapCount = 0 }, 3000)
    }
}
