/*
 * Shows the stored devices of the current hardware in a grid and applies the option passed in the
 * "action" extra (rename, configure, set up or delete) to the one the user taps. A tap sets
 * selectedDevice and a numeric pendingAction. It then either opens a dialog or asks the bound
 * DeviceConnectionService for a connection through fetchConnection. Replies from that connection
 * arrive as messages at ActivityHandler, which moves the flow on: usually a battery check, then
 * runPendingAction, which sends a command or opens JAddDeviceActivity and clears pendingAction. A
 * delete goes on to a server call and may replay stored scenes, one per reply, before the list is
 * reloaded.
 */
package com.alrerex.conexumOne.dashboard

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.OptionActivity
import com.alrerex.conexumOne.SettingActivity
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.initAlertDialog
import com.alrerex.conexumOne.jsetup.JAddDeviceActivity
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.SceneKey
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.sync.ConnectionReceiver
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.ConnectionFailDialogCaller

import java.lang.ref.WeakReference

/**
 * The service field is filled only once the bind started in onCreate completes; until then every
 * service?. call does nothing and connection stays null.
 */
class ListDeviceActivity : AppCompatActivity() {

    /**
     * The same list object is given to DeviceAdapter, and loadDevices refills it in place, so the
     * adapter never needs a new reference.
     */
    private val devices = ArrayList<Device>()
    private var adapter: DeviceAdapter? = null

    private var selectedDevice: Device? = null
    /**
     * -1 means no row has been tapped yet, and onDeviceSelected returns early on it.
     */
    private var selectedIndex = -1

    private var dialog: android.app.AlertDialog? = null
    private lateinit var broadcastReceiver: ConnectionReceiver

    /**
     * The step to run once a connection answers: onDeviceSelected sets 1 for delete, 4 for rename,
     * 5 for configure and 6 for setup, and the find-remote menu item sets 3; 0 means nothing is
     * pending. runPendingAction clears it back to 0.
     */
    private var pendingAction = 0
    /**
     * Read from the "action" intent extra in onCreate and matched against OptionActivity's action
     * constants.
     */
    private var action = 0

    var service: DeviceConnectionService? = null
    private var connection: DeviceConnection? = null
    /**
     * Created in onCreate and handed to every getConnection and discardConnection call, so the
     * connection's replies come back as messages to this handler.
     */
    private var handler: ActivityHandler? = null

    /**
     * Scene names still to be replayed after a delete; sendSceneCommands takes them from the
     * front, one per 2605 reply.
     */
    private var sceneList = ArrayList<String>()

    /**
     * Left-pads with a single "0" when the length is odd, then upper-cases: "a" becomes "0A",
     * "1f4" becomes "01F4", and "ff" stays "FF" apart from case.
     */
    private fun toPaddedHexUpper(hex: String): String {
        var finalHex = hex
        if (finalHex.length % 2 != 0) {
            val sb = StringBuilder(finalHex)
            while (finalHex.length % 2 != 0) {
                sb.insert(0, "0")
                finalHex = sb.toString()
            }
        }
        return finalHex.uppercase()
    }

    /**
     * The weak reference lets pending messages outlive the activity without keeping it alive.
     * Because the handler is built in onCreate, its messages are handled on the main thread.
     */
    class ActivityHandler(activity: ListDeviceActivity) :
        Handler() {
        private val activityRef: WeakReference<ListDeviceActivity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            // Messages that arrive after the activity is finishing are dropped, so no dialog is
            // shown on a dead window.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return
            }
            val data = msg.data
            when (msg.what) {
                401 -> {
                    // The delete request runs off the main thread. showLoading posts itself back to
                    // the UI thread, and the list is reloaded there.
                    AsyncTask.execute {
                        val api = ConexumApi(activity)
                        val deleteResult = api.deleteDevice(
                            activity.selectedDevice?.virtualDeviceId,
                            getCurrentHardwareInfo(activity),
                            DeviceHelper.getDeviceLocations(
                                getCurrentHardwareInfo(activity).modelNumber
                            ).size
                        )
                        // A non-empty fix list starts the scene replay and keeps the connection
                        // open; later 2605 replies drive it until the list runs out.
                        if (deleteResult.isSuccess) {
                            if (deleteResult.fixSceneControlList.isNotEmpty()) {
                                activity.sceneList = deleteResult.fixSceneControlList
                                activity.sendSceneCommands()
                            } else {
                                activity.service?.discardConnection(
                                    activity.connection, activity.handler!!
                                )
                                activity.showLoading(false)
                                activity.runOnUiThread { activity.loadDevices() }
                            }
                        } else {
                            // On failure only the loading dialog is hidden; the list stays as it
                            // was.
                            activity.showLoading(false)
                            activity.runEmptyUiTask()
                        }
                    }
                }
                1016 -> {
                    // The level comes as a string under "battery"; when it is missing, the pending
                    // action runs without any battery check.
                    val batteryValue = data?.getString("battery")?.toInt()
                    activity.showLoading(false)
                    // For example, 25 shows the low-battery dialog, 8 shows the no-battery one,
                    // and 31 runs the pending action at once.
                    if (batteryValue != null && batteryValue <= 30) {
                        activity.showLowBatteryDialog(batteryValue)
                    } else {
                        activity.runPendingAction()
                    }
                }
                1224 -> {
                    Log.d("debug-dana", "remote found")
                    // Mode 1 swaps the Connecting dialog for the find-remote dialog and starts its
                    // 60-second timeout.
                    activity.showLoading(true, 1)
                }
                2605 -> {
                    // Each 2605 reply either sends the next queued scene or, when the queue is
                    // empty, closes the connection and reloads the list.
                    if (activity.sceneList.isEmpty()) {
                        activity.service?.discardConnection(
                            activity.connection, activity.handler!!
                        )
                        activity.showLoading(false)
                        activity.loadDevices()
                    } else {
                        activity.sendSceneCommands()
                    }
                }
                12241 -> {
                    // Clearing the handler also cancels timeoutRunnable, which showLoading mode 1
                    // posted, so it cannot fire after this reply.
                    activity.handler?.removeCallbacksAndMessages(null)
                    activity.showLoading(false)
                    activity.service?.discardConnection(
                        activity.connection, activity.handler!!
                    )
                }
                901 -> {
                    // Find remote goes straight to 1224 without the battery check. Every other
                    // non-zero action first sends 1016, and the reply to 1016 leads to
                    // runPendingAction.
                    if (activity.pendingAction == 3) {
                        activity.connection?.sendCommand(1224)
                    } else {
                        if (activity.pendingAction != 0) {
                            activity.connection?.sendCommand(1016)
                        }
                    }
                }
                902 -> {
                    activity.showLoading(false)
                    // Since the handler runs on the main thread, the dialog is built right away.
                    // Its callback holds its own copy of the code, so pressing OK restores the
                    // action that is cleared on the next line.
                    activity.showConnectionFailDialog(activity.pendingAction)
                    activity.pendingAction = 0
                }
            }
        }

    }

    private fun runEmptyUiTask() {
        runOnUiThread { }
    }

    /**
     * Offers a retry: OK puts the action code back and requests a new connection with the
     * Connecting dialog; No leaves nothing pending.
     */
    private fun showConnectionFailDialog(actionCode: Int) {
        try {
            runOnUiThread {
                showLoading(false)
                val connectionFailDialog =
                    ConnectionFailDialog().newInstance(object : ConnectionFailDialogCaller {
                        override fun onOkClicked() {
                            pendingAction = actionCode
                            showLoading(true)
                            connection = service?.getConnection(
                                getCurrentHardwareInfo(this@ListDeviceActivity), handler!!
                            )
                        }

                        override fun onNoClicked() {
                            pendingAction = 0
                        }
                    })
                connectionFailDialog.show(supportFragmentManager)
            }
        } catch (e: Exception) {
        }
    }

    //perform action based on the pendingAction value
    fun runPendingAction() {
        // Code 1 sends 401 with the selected device's virtualDeviceId, and the reply to 401 starts
        // the server delete; code 3 sends 1224. Codes 2, 5, 6 and 7 close the connection and open
        // JAddDeviceActivity with mode 103, mode 104, no mode and mode 102; all except 7 also pass
        // the selected device.
        when (pendingAction) {
            1 -> {
                connection?.sendCommand(
                    401, null, selectedDevice?.virtualDeviceId
                        ?.toInt()
                )
            }
            2 -> {
                showLoading(false)
                service?.discardConnection(connection, handler!!)
                startActivity(
                    Intent(this, JAddDeviceActivity::class.java).putExtra(
                        "mode", 103
                    ).putExtra("device", selectedDevice)
                )
            }
            3 -> connection?.sendCommand(1224)
            5 -> {
                showLoading(false)
                service?.discardConnection(connection, handler!!)
                startActivity(
                    Intent(this, JAddDeviceActivity::class.java).putExtra(
                        "mode", 104
                    ).putExtra("device", selectedDevice)
                )
            }
            6 -> {
                showLoading(false)
                service?.discardConnection(connection, handler!!)
                startActivity(
                    Intent(this, JAddDeviceActivity::class.java).putExtra(
                        "device", selectedDevice
                    )
                )
            }
            7 -> {
                startActivity(
                    Intent(this, JAddDeviceActivity::class.java).putExtra(
                        "mode", 102
                    )
                )
                service?.discardConnection(connection, handler!!)
            }
        }

        // Cleared whatever the code was, so later replies send nothing until a new action is set.
        pendingAction = 0
    }

    /**
     * Shows the Connecting dialog and asks the service for a connection whose replies reach
     * handler. It is posted to the UI thread so it can also be called from other threads.
     */
    fun fetchConnection() {
        runOnUiThread {
            showLoading(true)
            connection = service?.getConnection(
                getCurrentHardwareInfo(this@ListDeviceActivity), handler!!
            )
        }
    }

    /**
     * Keeps only devices with a category whose virtualDeviceId fits the hardware's location count.
     * With 4 locations, id "4" gives 3 < 4 and stays, while id "5" gives 4 and is dropped.
     */
    private fun loadDevices() {
        devices.clear()
        val dao = AppDatabase.getDatabase(this)?.deviceDao
        val list = dao?.getDevices(
            getCurrentHardwareInfo(this).macAddress
        )?.filter { device -> !device.isCategoryUnset() &&
                ((device.virtualDeviceId.toInt() - 1) <
                        DeviceHelper.getDeviceLocations(
                            getCurrentHardwareInfo(this).modelNumber
                        ).size) }
        devices.addAll(list!!)
        // The grid is told to redraw on the UI thread, where it reads the list.
        runOnUiThread { adapter?.notifyDataSetChanged() }
        // The dialog shown for an empty list has a single button, which marks setup as complete
        // and closes this screen.
        if (devices.isEmpty()) {
            showNoDevicesDialog()
        }
    }

    /**
     * getCount reads the list passed in, but getView reads the activity's devices directly;
     * onCreate passes that same list, so both match.
     */
    private inner class DeviceAdapter(
        private var devices: ArrayList<Device>?
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return if (devices == null) 0 else devices!!.size
        }

        override fun getItem(position: Int): Device {
            return devices!![position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val viewItem: View
            // A new row inflates the layout and caches its views in a ViewHolder tag; a recycled
            // row reuses that holder.
            if (view == null) {
                holder = ViewHolder()
                viewItem =
                    layoutInflater.inflate(R.layout.item_j_select_device, parent, false)
                holder.name = viewItem.findViewById(R.id.tvName)
                holder.customName = viewItem.findViewById(R.id.tvCusName)
                holder.icon = viewItem.findViewById(R.id.ivIcon)
                holder.rightSpinner = viewItem.findViewById(R.id.tvRightSp)
                viewItem.tag = holder
            } else {
                viewItem = view
                holder = viewItem.tag as ViewHolder
            }
            val item = this@ListDeviceActivity.devices[position]
            holder.name?.text = DeviceHelper.getCategoryName(
                this@ListDeviceActivity, item.categoryId
            )
            holder.icon?.setImageResource(DeviceHelper.getCategoryIcon(1, item.categoryId))
            // Hidden on every second row: positions 0 and 2 show it, positions 1 and 3 do not.
            holder.rightSpinner?.visibility = if (
                (position + 1) % 2 == 0
            ) View.GONE else View.VISIBLE
            holder.customName?.text = item.name
            // Icon and both texts are tinted with colorPrimary, whatever the category.
            holder.icon?.setColorFilter(
                ContextCompat.getColor(this@ListDeviceActivity, R.color.colorPrimary),
                PorterDuff.Mode.SRC_ATOP
            )
            holder.name?.setTextColor(
                ContextCompat.getColor(this@ListDeviceActivity, R.color.colorPrimary)
            )
            holder.customName?.setTextColor(
                ContextCompat.getColor(this@ListDeviceActivity, R.color.colorPrimary)
            )
            viewItem.setBackgroundResource(R.drawable.transparent)
            return viewItem
        }

        private inner class ViewHolder {
            var icon: ImageView? = null
            var name: TextView? = null
            var customName: TextView? = null
            var rightSpinner: TextView? = null
        }
    }

    /**
     * Safe to call from any thread since all work is posted to the UI thread. Showing a dialog
     * first dismisses the current one, so only one loading dialog is kept in dialog. Mode 0 shows
     * Connecting, mode 1 shows find-remote, and any other mode shows an empty message.
     */
    @SuppressLint("InflateParams")
    fun showLoading(loading: Boolean, mode: Int = 0) {
        runOnUiThread {
            if (loading) {
                if (dialog != null && dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
                val dialogView =
                    layoutInflater.inflate(R.layout.dialog_loading, null)
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setView(dialogView)
                val msgTv = dialogView.findViewById<TextView>(R.id.tvMessage)
                dialogBuilder.setCancelable(false)
                val msg: String = when (mode) {
                    0 -> {
                        dialogBuilder.setCancelable(false)
                        getString(R.string.Connecting)
                    }
                    1 -> {
                        // After 60000 ms timeoutRunnable sends 12241 and hides the dialog. Cancel
                        // sends the same command, and the reply to 12241 closes the connection.
                        handler?.postDelayed(timeoutRunnable, 60000L)
                        dialogBuilder.setCancelable(false)
                        dialogBuilder.setTitle(getString(R.string.alert_title_findMyRemote))
                        val tmpMsg = getString(R.string.find_my_remote_message)
                        dialogBuilder.setNegativeButton(getString(R.string.Cancel)) { _, _ ->
                            connection?.sendCommand(12241)
                        }
                        tmpMsg
                    }
                    else -> {
                        ""
                    }
                }
                msgTv.text = msg
                dialog = dialogBuilder.create()
                // The new dialog is already stored but stays unshown when the activity is going
                // away; a later dismiss on it has no visible effect.
                if (isDestroyed || isFinishing) {
                    return@runOnUiThread
                }
                dialog?.show()
                try {
                    initAlertDialog(this@ListDeviceActivity, dialog)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Dismisses whichever dialog is current, including the find-remote one.
                dialog?.dismiss()
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showRenameDialog(device: Device) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
        val dialogBuilder = AlertDialog.Builder(this@ListDeviceActivity)
        dialogBuilder.setView(dialogView)
        val etName = dialogView.findViewById<EditText>(R.id.etName)
        etName.setText(device.name)
        dialogBuilder.setMessage(R.string.alert_msg_renameDevice).setCancelable(false)
            .setPositiveButton(getString(R.string.Save)) { _, _ ->
                if (etName.text.toString() == "") {
                    Toast.makeText(
                        this@ListDeviceActivity,
                        R.string.alert_msg_deviceNameEmpty,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    showLoading(true)
                    // selectedDevice is the same object as the tapped list item, so the list's
                    // copy takes the new name before the request finishes; a refused rename
                    // reloads the stored name.
                    selectedDevice?.name = etName.text.toString()
                    AsyncTask.execute {
                        val api = ConexumApi(this@ListDeviceActivity)
                        if (api.updateDeviceName(
                                selectedDevice!!, getCurrentHardwareInfo(
                                    this@ListDeviceActivity
                                ), DeviceHelper.getDeviceLocations(
                                    getCurrentHardwareInfo(this@ListDeviceActivity).modelNumber
                                ).size
                            ).isSuccess
                        ) {
                            // This runs on the AsyncTask thread, so the list is reloaded on the UI
                            // thread, where the grid reads it.
                            runOnUiThread { loadDevices() }
                            showLoading(false)
                        } else {
                            showLoading(false)
                            runOnUiThread { loadDevices() }
                            runEmptyUiTask()
                        }
                    }
                }
            }.setNegativeButton(getString(R.string.Cancel)) { _, _ -> }
        val alert = dialogBuilder.create()
        if (isFinishing || isDestroyed) return
        alert.show()
        try {
            initAlertDialog(this, alert)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every branch stores the tapped device before acting. Rename opens its dialog, delete asks
     * for confirmation, and configure connects at once. Setup connects only after the check below.
     */
    fun onDeviceSelected() {
        if (selectedIndex == -1) return
        val selected = devices[selectedIndex]
        when (action) {
            OptionActivity.renameDeviceAction -> {
                selectedDevice = selected
                pendingAction = 4
                showRenameDialog(selected)
            }
            OptionActivity.deviceConfigAction -> {
                selectedDevice = selected
                pendingAction = 5
                fetchConnection()
            }
            OptionActivity.deviceSetupAction -> {
                selectedDevice = selected
                pendingAction = 6
                // Starts at the location count N and loses one for each slot that does not count.
                // For example, with N = 4, slot 2 selected, slot 1 holding a master volume device
                // and slots 3 and 4 empty, it ends at 4 - 3 = 1 and setup goes ahead.
                var cmdCount =
                    DeviceHelper.getDeviceLocations(
                        getCurrentHardwareInfo(this).modelNumber
                    ).size
                // only other stored devices of a master volume category keep their slot counted
                for (i in 1..DeviceHelper.getDeviceLocations(
                        getCurrentHardwareInfo(this).modelNumber
                    ).size) {
                    val dao =
                        AppDatabase.getDatabase(this)?.deviceDao
                    val cachedDevice = dao?.getDevice(
                        getCurrentHardwareInfo(this).macAddress, i.toString()
                    )
                    if (selectedDevice?.virtualDeviceId == cachedDevice?.virtualDeviceId ||
                        cachedDevice == null ||
                        cachedDevice.isCategoryUnset() ||
                        !DeviceHelper.getMasterVolumeCategories().contains(cachedDevice.categoryId)
                    ) {
                        cmdCount--
                    }
                }
                // With zero counted slots only the warning is shown and no connection is opened,
                // although pendingAction stays at 6.
                if (cmdCount == 0) {
                    showMasterVolumeWarning()
                } else {
                    fetchConnection()
                }
            }
            OptionActivity.deleteDeviceAction -> {
                selectedDevice = selected
                pendingAction = 1
                confirmDelete()
            }
        }
    }

    /**
     * send scene control set of commands for the next scene in the list
     */
    fun sendSceneCommands() {
        // removeAt(0) needs a non-empty queue; both callers check for this before calling.
        val sceneName = sceneList.removeAt(0)
        val groupKeys: List<SceneKey> = AppDatabase.getDatabase(this)
            ?.favoriteDao?.getSceneKeys(
                getCurrentHardwareInfo(this).macAddress, sceneName
            )!!
        // "0" + scene name + key count, then one hex block per key
        var scene = "0$sceneName"
        scene += toPaddedHexUpper(groupKeys.size.toString(16))
        for (i in groupKeys.indices) {
            val key = groupKeys[i]
            // Keys of any other deviceType add no block, but they are still included in the count
            // written above.
            when (key.deviceType) {
                1 -> {
                    val id: String = toPaddedHexUpper(key.virtualDeviceId.toInt().toString(16))
                    val rxKey: String =
                        toPaddedHexUpper(key.keyId.toInt().toString(16))
                    scene += id + rxKey + "0064"
                }
                2 -> {
                    val rxTemp = key.keyId.toDouble()
                    val temperature: String = toPaddedHexUpper(
                        (rxTemp * 1000).toInt().toString(16)
                    )
                    scene += "0000$temperature"
                }
            }
        }
        Log.d("data", scene)
        connection?.sendCommand(2605, scene)
    }

    /**
     * Levels 10 and below get the no-battery message, and OK closes the connection without running
     * the action. Levels 11 to 30 get the low-battery message, and OK carries on with the pending
     * action.
     */
    fun showLowBatteryDialog(batteryLevel: Int) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setMessage(
            if (batteryLevel <= 10) {
                R.string.alert_msg_noBattery
            } else {
                R.string.alert_msg_lowBattery
            }
        ).setPositiveButton(getString(R.string.OK)) { _, _ ->
            if (batteryLevel <= 10) {
                service?.discardConnection(connection, handler!!)
            } else {
                runPendingAction()
            }
        }
        val alert = dialogBuilder.create()
        alert.show()
        try {
            initAlertDialog(this, alert)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * pendingAction is already 1 when this opens, so Yes only needs a connection; the reply chain
     * then reaches the 401 command.
     */
    fun confirmDelete() {
        val dialogBuilder = AlertDialog.Builder(this)
        val msg = getString(R.string.delete_device_msg)
        dialogBuilder.setMessage(msg).setPositiveButton(R.string.Yes) { _, _ ->
            fetchConnection()
        }.setNegativeButton(R.string.No) { _, _ -> }
        val alert = dialogBuilder.create()
        alert.show()
        try {
            initAlertDialog(this, alert)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shown instead of connecting when the setup check finds no other master volume device; OK
     * only closes it.
     */
    fun showMasterVolumeWarning() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(
            getString(R.string.alert_msg_notAllowMasterVolume))
        dialogBuilder.setNegativeButton(R.string.OK) { _, _ -> }
        val alert = dialogBuilder.create()
        alert.show()
        try {
            initAlertDialog(this, alert)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Not cancellable: the only way out is Yes, which records setup as complete and finishes the
     * activity.
     */
    fun showNoDevicesDialog() {
        runOnUiThread {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setCancelable(false)
            dialogBuilder.setMessage(
                "There are no any existing devices.\nPlease add a device first."
            ).setPositiveButton(R.string.Yes) { _, _ ->
                LocalPrefs(this).setSetupComplete(true)
                finish()
            }
            val alert = dialogBuilder.create()
            alert.show()
            try {
                initAlertDialog(this, alert)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fires 60 seconds after the find-remote dialog opens, unless the reply to 12241 has already
     * cleared the handler's callbacks.
     */
    private var timeoutRunnable: Runnable = Runnable {
        connection?.sendCommand(12241)
        showLoading(false)
    }

    /**
     * The bind completes later, so service stays null for a short time. The handler and receiver
     * are created before any tap can use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_device)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        bindService(
            Intent(this, DeviceConnectionService::class.java),
            serviceConnection, BIND_AUTO_CREATE
        )
        action = intent.getIntExtra("action", 0)
        handler = ActivityHandler(this)
        broadcastReceiver = ConnectionReceiver(this)
        registerReceiver(broadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        adapter = DeviceAdapter(devices)
        findViewById<GridView>(ViewIds.lvDevice).setAdapter(adapter)
        // Only the delete action gets delete wording; every other action, configure and setup
        // included, is titled as rename.
        title = if (
            action == OptionActivity.deleteDeviceAction
        ) "Delete Device" else "Rename Device"
        findViewById<TextView>(ViewIds.tvTitle).text = if (
            action == OptionActivity.deleteDeviceAction
        )
            "Please select target device you would like to delete."
        else
            "Please select target device you would like to rename."
        // A tap records the position, then dispatches on the current action.
        findViewById<GridView>(ViewIds.lvDevice)
            .onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position: Int, _ ->
                selectedIndex = position
                onDeviceSelected()
            }
    }

    /**
     * Stores the service from the binder. A disconnect leaves the old reference in place.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as DeviceConnectionService.ConnectionBinder
            this@ListDeviceActivity.service = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_list_device, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingActivity::class.java))
                true
            }
            R.id.action_findRemote -> {
                // Pending code 3 makes the reply to 901 send 1224 directly, skipping the battery
                // check.
                pendingAction = 3
                fetchConnection()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        // Reloads on every resume, so changes made in JAddDeviceActivity show on return.
        loadDevices()
        super.onResume()
    }

    override fun onDestroy() {
        // Callbacks are removed first so timeoutRunnable cannot run after teardown. Any exception
        // is printed, so super.onDestroy still runs.
        try {
            handler?.removeCallbacksAndMessages(null)
            if (connection != null && service != null) {
                service?.discardConnection(connection, handler!!)
            }
            unbindService(serviceConnection)
            unregisterReceiver(broadcastReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onDestroy()
    }

}
