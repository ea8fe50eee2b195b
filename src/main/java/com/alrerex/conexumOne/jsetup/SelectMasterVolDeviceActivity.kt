/*
 * Shows the devices saved for the current hardware's MAC address in a grid, lets the user pick
 * one, and sends command 11213 with that device's virtual id to make it the master volume.
 * Creating the activity binds DeviceConnectionService, and once bound it opens a connection that
 * reports back through ActivityHandler. The message codes drive the rest of the flow: 901 requests
 * the battery level, 1016 returns it, 902 offers a retry, and 11213 or 112131 moves on to the next
 * screen. selectedIndex is shared by the grid click listener, the Next button and the adapter,
 * which uses it to repaint the chosen cell. onDestroy clears pending messages, discards the
 * connection and unbinds the service.
 */
package com.alrerex.conexumOne.jsetup

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.SceneActivity
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.initAlertDialog
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.ConnectionFailDialogCaller
import com.alrerex.conexumOne.view.LoadingDialog
import java.lang.ref.WeakReference

class SelectMasterVolDeviceActivity : AppCompatActivity() {
    /**
     * The adapter holds this same list instance, so any change made here shows in the grid after
     * notifyDataSetChanged.
     */
    private val deviceList = ArrayList<Device>()
    private lateinit var deviceAdapter: DeviceAdapter
    /**
     * Grid position of the chosen device, or -1 while nothing is chosen; Next ignores taps until
     * it is set.
     */
    private var selectedIndex = -1

    /**
     * At most one loading dialog is kept, because updateLoading dismisses the old one before
     * creating a new one.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Several callbacks below use handler!!, so this must be assigned in onCreate before
     * bindService can trigger onServiceConnected.
     */
    private var handler: Handler? = null

    /**
     * Taken from the "isSetup" extra, default false; when true, a successful master-volume reply
     * leads to the scene-control prompt instead of going straight to the congratulation screen.
     */
    var isSetup = false
        private set
    /**
     * Null until the service connects and is replaced on every retry; commands sent through the
     * safe call while it is null are simply not sent.
     */
    var deviceConnection: DeviceConnection? = null
    var connectionService: DeviceConnectionService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_j_select_device)
        isSetup = intent.getBooleanExtra("isSetup", false)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Handler() with no looper attaches to the thread that creates it, here the main thread,
        // so handleMessage runs on the UI thread.
        handler = ActivityHandler(this)

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "Please select the device you wish to be Master Volume"

        deviceList.clear()
        val appDatabase = AppDatabase.getDatabase(this)
        val devices =
            appDatabase?.deviceDao?.getDevices(getCurrentHardwareInfo(this).macAddress)
        // If the database or its dao is null, devices is null and the !! throws here.
        deviceList.addAll(devices!!)
        deviceAdapter = DeviceAdapter(deviceList)
        findViewById<GridView>(R.id.gvCategory).adapter = deviceAdapter
        // With no devices, the dialog marks setup complete and closes the activity, because
        // nothing can be chosen.
        if (deviceList.isEmpty())
            showNoDevicesDialog()
        findViewById<GridView>(R.id.gvCategory).onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, position, id ->
                selectedIndex = position
                // Only the position is stored; getView compares every cell with selectedIndex, so
                // a full redraw moves the highlight.
                deviceAdapter.notifyDataSetChanged()
            }

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            if (selectedIndex == -1)
                return@setOnClickListener

            activateSelectedDevice()
        }

        // Binding is asynchronous, so deviceConnection stays null until onServiceConnected runs
        // after onCreate returns.
        bindService(
            Intent(this, DeviceConnectionService::class.java),
            serviceConnection, Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Requires selectedIndex to be a valid index into deviceList. Confirmation arrives later as
     * message 11213 in ActivityHandler, while the analytics event is logged right after the send
     * call without waiting for that reply.
     */
    fun activateSelectedDevice() {
        val selectedDevice = deviceList[selectedIndex]
        deviceConnection?.sendCommand(11213, null, selectedDevice.virtualDeviceId.toInt())

        val analytics = AnalyticsLogger(this, getCurrentHardwareInfo(this))
        analytics.logMasterVolume(true, selectedDevice)
    }

    /**
     * Called for levels at or below 30. A level of 10 or less uses the no-battery text, and OK
     * then drops the connection and closes the activity; for example 8 closes, while 25 shows the
     * low-battery text and OK only dismisses the dialog.
     */
    fun showBatteryWarning(level: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage(if (level <= 10) R.string.alert_msg_noBattery else R.string.alert_msg_lowBattery)
            .setPositiveButton(getString(R.string.OK)) { _, _ ->
                if (level <= 10) {
                    connectionService?.discardConnection(deviceConnection, handler!!)
                    finish()
                }
            }
        val dialog = builder.create()
        dialog.show()
        try {
            // Styling errors are printed and swallowed, so the dialog that is already showing
            // stays up.
            initAlertDialog(this, dialog)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is Yes, which still marks setup complete
     * and finishes.
     */
    fun showNoDevicesDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Oops")
        builder.setCancelable(false)
        builder.setMessage("There are no any existing devices.\nPlease add a device first.")
            .setPositiveButton(R.string.`Yes`) {
                    dialog, id ->
                LocalPrefs(this).setSetupComplete(true)
                this.finish()
            }

        val dialog = builder.create()
        dialog.show()
        try {
            initAlertDialog(this, dialog)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun updateLoading(show: Boolean) {
        // Posting to the UI thread lets callers on any thread use this method.
        runOnUiThread {
            if (show) {
                loadingDialog?.dismiss()
                loadingDialog = LoadingDialog(this)
                // Showing a dialog on a finishing or destroyed activity would fail, so the new
                // dialog is only shown while the activity is alive.
                if (!this.isDestroyed && !this.isFinishing)
                    loadingDialog?.show()
            } else
                loadingDialog?.dismiss()
        }
    }

    private val serviceConnection = object : ServiceConnection {
        // Left empty, so connectionService keeps its last value after an unexpected disconnect.
        override fun onServiceDisconnected(name: ComponentName?) {}
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast throws if the service returns a different binder type.
            val binder = service as DeviceConnectionService.ConnectionBinder
            connectionService = binder.getService()

            // The loading dialog stays up until a 1016 battery reply or a 902 failure hides it.
            updateLoading(true)
            deviceConnection =
                connectionService?.getConnection(getCurrentHardwareInfo(this@SelectMasterVolDeviceActivity), handler!!)
        }
    }

    @SuppressLint("InflateParams")
    fun showSceneControlDialog() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Scene Control")
            .setMessage("Scene Control allows you to set up commands to run multiple home entertainment devices with the touch of a button. Would you like to set up scene control?")
            .setCancelable(true)
            .setNegativeButton(
                R.string.`No`

            ) { _, _ ->
                startActivity(Intent(this, JCongratulationActivity::class.java))
            }
            .setPositiveButton(
                R.string.`Yes`

            ) { _, _ ->
                startActivity(Intent(this, JCongratulationActivity::class.java))
                startActivity(Intent(this, SceneActivity::class.java))
            }
        val dialog = builder.create()
        dialog.show()
        try {
            initAlertDialog(this, dialog)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    /**
     * The weak reference keeps queued messages from holding a finished activity in memory;
     * messages that arrive after it is gone or destroyed are dropped.
     */
    class ActivityHandler(activity: SelectMasterVolDeviceActivity) : Handler() {
        private val activityRef: WeakReference<SelectMasterVolDeviceActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() ?: return
            if (activity.isDestroyed) return
            val data = msg.data
            when (msg.what) {
                // connection failed: offer to retry
                902 -> {
                    activity.showConnectPrompt()
                }
                // request the battery level
                901 -> activity.deviceConnection?.sendCommand(1016)
                // battery level reply
                1016 -> {
                    val battery = data?.getString("battery")
                    // A missing key gives null and skips the warning; a non-numeric string makes
                    // toInt throw. For example "25" shows the low-battery warning, while "45" only
                    // hides the loading dialog.
                    val batteryValue = battery?.toInt()
                    activity.updateLoading(false)
                    if (batteryValue != null) {
                        if (batteryValue <= 30) {
                            activity.showBatteryWarning(batteryValue)
                        }

                    }
                }
                // master volume set
                11213 -> {
                    if (activity.isSetup)
                        activity.showSceneControlDialog()
                    else {
                        activity.startActivity(
                            Intent(
                                activity,
                                JCongratulationActivity::class.java
                            )
                        )
                        // print writes to standard output, not to the Android log.
                        print("set master vol success")
                    }
                }
                // master volume disabled
                112131 -> {
                    if (activity.isSetup)
                        activity.showSceneControlDialog()
                    else {
                        activity.startActivity(
                            Intent(
                                activity,
                                JCongratulationActivity::class.java
                            )
                        )
                        print("disable master vol success")
                    }
                }
                903 -> activity.updateLoading(true)
            }
        }
    }

    /**
     * Hides the loading dialog before offering a retry. OK reconnects through the same service and
     * handler, and No behaves like the back button. The try only covers posting the runnable, not
     * exceptions thrown inside it later.
     */
    private fun showConnectPrompt() {
        try {
            runOnUiThread {
                updateLoading(false)
                val dialog = ConnectionFailDialog().newInstance(object : ConnectionFailDialogCaller {
                    override fun onOkClicked() {
                        updateLoading(true)
                        deviceConnection =
                            connectionService?.getConnection(
                                getCurrentHardwareInfo(this@SelectMasterVolDeviceActivity),
                                handler!!
                            )
                    }

                    override fun onNoClicked() {
                        this@SelectMasterVolDeviceActivity.onBackPressed()
                    }
                })
                dialog.show(supportFragmentManager)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        try {
            // Pending messages are cleared first so no handler callback can run against an
            // activity that is tearing down.
            handler?.removeCallbacksAndMessages(null)
            // The connection is discarded only when both the service and the connection exist, so
            // closing before binding completes skips this step.
            if (connectionService != null && deviceConnection != null) {
                connectionService?.discardConnection(deviceConnection!!, handler!!)
            }
            // unbindService throws if the service was never bound; the catch keeps super.onDestroy
            // reachable.
            unbindService(serviceConnection)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        super.onDestroy()
    }

    /**
     * The action-bar up arrow enabled in onCreate is routed to back navigation.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    private inner class DeviceAdapter(private var devices: ArrayList<Device>?) : BaseAdapter() {
        override fun getCount(): Int {
            // A null list counts as empty, so the grid shows no cells.
            return if (devices != null) devices!!.size else 0
        }

        override fun getItem(position: Int): Device {
            return devices!![position]
        }

        override fun getItemId(position: Int): Long {
            // Every item has id 0, so clicks are identified only by position.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            // Recycled cells keep their ViewHolder in the view tag, which saves repeating the
            // findViewById lookups.
            if (convertView == null) {
                holder = ViewHolder()
                view = layoutInflater.inflate(R.layout.item_j_select_device, parent, false)

                // A nullable cast is used, so a layout without one of these ids leaves that field
                // null and the apply blocks below skip it.
                holder.nameView = view.findViewById(R.id.tvName) as TextView?
                holder.customNameView = view.findViewById(R.id.tvCusName) as TextView?
                holder.iconView = view.findViewById(R.id.ivIcon) as ImageView?
                holder.rightSpaceView = view.findViewById(R.id.tvRightSp) as TextView?

                view.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                view = convertView
            }

            val device = getItem(position)
            holder.nameView?.apply {
                val longName = DeviceHelper.getCategoryName(this@SelectMasterVolDeviceActivity, device.categoryId)
                this.text = longName
            }

            holder.iconView?.apply {
                val resId = DeviceHelper.getCategoryIcon(1, device.categoryId)
                this.setImageResource(resId)

            }

            holder.rightSpaceView?.apply {
                // every second item (odd positions) hides its right-side view
                this.visibility = if ((position + 1) % 2 == 0) View.GONE else View.VISIBLE
            }

            holder.customNameView?.apply {
                this.text = device.name
            }

            // Both branches set every color because recycled views keep the colors of their
            // previous position; without the else branch, old highlights would reappear on other
            // cells.
            if (selectedIndex == position) {
                holder.iconView?.apply {
                    this.setColorFilter(
                        ContextCompat.getColor(
                            this@SelectMasterVolDeviceActivity,
                            R.color.white
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
                holder.nameView?.apply {
                    this.setTextColor(
                        ContextCompat.getColor(
                            this@SelectMasterVolDeviceActivity,
                            R.color.white
                        )
                    )
                }
                holder.customNameView?.apply {
                    this.setTextColor(
                        ContextCompat.getColor(
                            this@SelectMasterVolDeviceActivity,
                            R.color.white
                        )
                    )
                }
                view.apply {
                    this.setBackgroundColor(
                        ContextCompat.getColor(
                            this@SelectMasterVolDeviceActivity,
                            R.color.colorPrimary
                        )
                    )
                }

            }
            else {
                holder.iconView?.apply {
                    this.setColorFilter(
                        ContextCompat.getColor(
                            this@SelectMasterVolDeviceActivity,
                            R.color.colorPrimary
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
                holder.nameView?.apply {
                    this.setTextColor(
                        ContextCompat.getColor(
                            this@SelectMasterVolDeviceActivity,
                            R.color.colorPrimary
                        )
                    )
                }
                holder.customNameView?.apply {
                    this.setTextColor(
                        ContextCompat.getColor(
                            this@SelectMasterVolDeviceActivity,
                            R.color.colorPrimary
                        )
                    )
                }
                view.apply {
                    // Resets the background set by the selected branch when this view is reused
                    // for an unselected position.
                    this.setBackgroundResource(R.drawable.transparent)
                }

            }

            return view
        }

        private inner class ViewHolder {
            var nameView: TextView? = null
            var customNameView: TextView? = null
            var rightSpaceView: TextView? = null
            var iconView: ImageView? = null
        }
    }
}
