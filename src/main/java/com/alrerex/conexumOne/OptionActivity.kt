/*
 * Shows the main options screen for a paired remote and drives its exchanges with that remote
 * through a bound DeviceConnectionService. Once the service binds, a startup sync fetches the
 * hardware configuration. A connection fed to ServiceHandler then walks the 901, 1131, 11291
 * request chain before handleStartupRoute picks either the firmware update screen or a second
 * connection fed to ActivityHandler. User actions such as find my remote, factory reset and remote
 * code settings store a code in pendingAction and connect with activityHandler; handleDeviceAction
 * runs them after the battery reply is checked. The same reply code can be handled differently by
 * the two handlers, so the handler passed to getConnection decides what follows.
 */
package com.alrerex.conexumOne

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.extender.ExtenderModeActivity
import com.alrerex.conexumOne.jsetup.ModifyMasterVolumeActivity
import com.alrerex.conexumOne.model.Option
import com.alrerex.conexumOne.model.RemoteIRData
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.pairing.SelectRemoteActivity
import com.alrerex.conexumOne.sync.HardwareSync
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.ConnectionFailDialogCaller
import java.lang.ref.WeakReference

class OptionActivity : AppCompatActivity() {
    /**
     * Time of the last accepted grid tap, from SystemClock.elapsedRealtime; taps within 700 ms of
     * it are ignored.
     */
    private var lastClickTime: Long = 0

    /**
     * Set before a connection is requested and read when the 901 and 1016 replies arrive;
     * handleDeviceAction resets it to 0 except for find my remote.
     */
    private var pendingAction: Int = 0 // 0: none, 3: find my remote, 8: factory reset, 9: remote code setting

    /**
     * Only one loading dialog is tracked: showLoadingDialog dismisses the previous one before
     * showing a new one, and hiding dismisses only this instance.
     */
    var loadingDialog: AlertDialog? = null
    /**
     * Bound to the thread that builds the activity and used only for dock animation timing;
     * playDockAnimation clears it to cancel an earlier scheduled hide.
     */
    private val handler = android.os.Handler()
    /**
     * Posted on activityHandler, not on handler, by the find my remote dialog. After 60 s it sends
     * 12241 and closes the dialog. The 12241 reply clears activityHandler's queue, so when a
     * Cancel tap gets its reply first, this runnable is dropped as well.
     */
    private val timeoutRunnable = java.lang.Runnable {
        remoteConnection?.sendCommand(12241)
        showLoadingDialog(false)
    }
    /**
     * Holds the device menu dialog so that onResume can close it after a setup completes.
     */
    var dialog: AlertDialog? = null

    /**
     * Both handlers are created in onCreate and later passed with !!, so they must exist before
     * any connection is requested.
     */
    var activityHandler: ActivityHandler? = null
    var serviceHandler:ServiceHandler? = null
    private lateinit var analyticsManager: AnalyticsLogger

    // Connection service and the current remote connection
    var connectionService: DeviceConnectionService? = null
    /**
     * Replaced by each getConnection call; commands, and the discards in onDestroy, go to
     * whichever connection was requested last.
     */
    private var remoteConnection: DeviceConnection? = null


    /**
     * Casts the binder to the service's ConnectionBinder and starts the startup sync, so
     * loadRemoteInfo runs each time the binding connects.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val serviceBinder = binder as DeviceConnectionService.ConnectionBinder
            connectionService = serviceBinder.getService()
            loadRemoteInfo()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Service crashed or was killed unexpectedly
        }
    }

    /**
     * Shown after a connection timeout. requestKeyValue marks a failed startup sync, so OK
     * reconnects with serviceHandler and the 901 chain starts over. Any other code is written back
     * into pendingAction before reconnecting with activityHandler, so the action resumes after the
     * 901 and 1016 replies. No drops the action. The try only covers posting the work to the UI
     * thread.
     */
    private fun showConfirmFragment(requestCode: Int) {
        try {
            runOnUiThread {
                showLoadingDialog(false)
                val confirmFragment = ConnectionFailDialog().newInstance(object : ConnectionFailDialogCaller{
                    override fun onOkClicked() {
                        Log.d("caller","Ok")
                        if (requestCode == requestKeyValue) {
                            showLoadingDialog(true)
                            remoteConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OptionActivity),serviceHandler!!)
                        } else {
                            pendingAction = requestCode
                            showLoadingDialog(true)
                            remoteConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OptionActivity),activityHandler!!)
                        }
                    }

                    override fun onNoClicked() {
                        Log.d("caller","No")
                        pendingAction = 0
                    }
                })
                confirmFragment.show(supportFragmentManager)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used for find my remote timeouts in place of the confirm fragment. Retry restores the passed
     * code before reconnecting, because the 902 handler has already reset pendingAction to 0.
     */
    private fun showConnectionTimeoutDialog(requestCode: Int){
        runOnUiThread {
            showLoadingDialog(false)
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setMessage("Bluetooth connection timeout")
            builder.setPositiveButton(getString(R.string.Retry)) { _, _ ->
                Log.d("caller", "Ok")
                pendingAction = requestCode
                showLoadingDialog(true)
                remoteConnection =
                    connectionService?.getConnection(getCurrentHardwareInfo(this), activityHandler!!)

            }.setNegativeButton(getString(R.string.Cancel)) { _, _ ->
                Log.d("caller", "No")
                pendingAction = 0
            }
            val alert = builder.create()
            alert.show()
            try {
                initAlertDialog(this, alert)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shown by the 1016 reply when the level is 30 or below; 10 or below uses the no-battery text.
     * OK still runs find my remote. For other actions it drops the activityHandler connection at
     * 10 or below and runs the action from 11 to 30. Example: level 25 with pendingAction 8 runs
     * the factory reset, while level 8 with pendingAction 8 discards the connection.
     */
    fun showLowBatteryDialog(code:Int) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage(if (code <= 10) R.string.alert_msg_noBattery else R.string.alert_msg_lowBattery)
        builder.setPositiveButton(getString(R.string.OK)) { _, _ ->
            when {
                pendingAction == 3 -> {
                    handleDeviceAction()
                }
                code <= 10 -> {
                    connectionService?.discardConnection(remoteConnection, activityHandler!!)
                }
                else -> {
                    handleDeviceAction()
                }
            }
        }
        val alert = builder.create()
        alert.show()
        try {
            initAlertDialog(this, alert)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("InflateParams")
    private fun showLoadingDialog(isShow: Boolean,messageCode:Int = 0) {
        runOnUiThread {
            if (isShow) {
                // The earlier dialog is dismissed first; otherwise its window would stay on screen
                // with no reference left to close it.
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    loadingDialog!!.dismiss()
                }
                val dialogView = layoutInflater.inflate(R.layout.dialog_loading, null)
                val builder = AlertDialog.Builder(this)
                builder.setView(dialogView)
                val message: TextView = dialogView.findViewById(R.id.tvMessage)
                var msg:String = ""
                builder.setCancelable(false)
                when (messageCode) {
                    0 -> {
                        builder.setCancelable(false)
                        msg = getString(R.string.Connecting)
                    }
                    1 -> {
                        activityHandler?.postDelayed(timeoutRunnable, 60000)
                        builder.setCancelable(false)
                        msg = getString(R.string.find_my_remote_message)
                        builder.setNegativeButton(getString(R.string.Cancel)) { _, _ ->
                            remoteConnection?.sendCommand(12241)
                        }
                    }
                }
                message.text = msg

                loadingDialog = builder.create()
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

    /**
     * Startup sync: fetch the hardware config, save devices and scenes, show the remote name, then
     * connect with serviceHandler to start the 901, 1131, 11291 chain. On a failed fetch nothing
     * is saved and the connection goes to activityHandler (on the UI thread, where its handler is
     * made), which with no pending action reads the battery and closes the dialog.
     */
    private fun loadRemoteInfo() {
        AsyncTask.execute {
            showLoadingDialog(true)
            val configHardwareProfile = getCurrentHardwareInfo(this@OptionActivity)

            // This block runs on a background thread from AsyncTask.execute, so the network fetch
            // stays off the UI thread; view and connection work below is posted back with
            // runOnUiThread.
            val remoteSyncResponse = ConexumApi(this@OptionActivity).fetchHardwareConfig(configHardwareProfile)
            if (!remoteSyncResponse.isSuccess) {
                showLoadingDialog(false)
                runOnUiThread {
                    remoteConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OptionActivity),activityHandler!!)
                }
                return@execute
            }

            val deviceList = remoteSyncResponse.deviceList
            val sceneList = remoteSyncResponse.sceneList
            HardwareSync.Operations.saveHardwareSync(configHardwareProfile, this@OptionActivity, deviceList, sceneList)
            runOnUiThread {
                val configHardwareProfile = getCurrentHardwareInfo(this@OptionActivity)
                findViewById<TextView>(ViewIds.tvRemoteName).text = configHardwareProfile.displayName
            }

            // Use the service to get or establish the connection
            runOnUiThread {

                remoteConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OptionActivity),serviceHandler!!)
            }
        }
    }


    // Sends the current device count of the remote, then continues with the startup route
    private fun checkRemoteCountAsync() {
        // The count is the size of the device location list for the current model number. A failed
        // update also closes the dialog, but both outcomes continue with handleStartupRoute.
        AsyncTask.execute {
            val configHardwareProfile = getCurrentHardwareInfo(this@OptionActivity)
            val modelID = configHardwareProfile.modelNumber
            val devices = DeviceHelper.instance.getDeviceLocations(modelID)
            val deviceCount = devices.size
            val remoteSyncResponse = ConexumApi(this@OptionActivity).updateDevices(configHardwareProfile, deviceCount)
            if (!remoteSyncResponse.isSuccess){
                showLoadingDialog(false)
                handleStartupRoute()
                return@execute
            }
            handleStartupRoute()
        }

    }

    /**
     * A remote that isUpdateAvailable reports goes to AlertOTAUpdateActivity and gets no connection
     * here. Otherwise it connects with activityHandler. When the database holds no devices for
     * this MAC address, device selection opens with activityFrom 1; a null result opens nothing.
     */
    private fun handleStartupRoute() {
        runOnUiThread {
            showLoadingDialog(false)

            val configHardwareProfile = getCurrentHardwareInfo(this@OptionActivity)
            val firmwareVersion = configHardwareProfile.hardwareVersion
            val modelNo = configHardwareProfile.modelNumber
            if (DeviceHelper.instance.isUpdateAvailable(firmwareVersion,modelNo)){
                startActivity(Intent(this, AlertOTAUpdateActivity::class.java))
            } else {
                val remoteProfile = getCurrentHardwareInfo(this@OptionActivity)
                remoteConnection = connectionService?.getConnection(remoteProfile, activityHandler!!)
                getCurrentHardwareInfo(this@OptionActivity).apply {
                    val db = AppDatabase.getDatabase(this@OptionActivity)?.deviceDao
                    val configuredDevices = db?.getDevices(configHardwareProfile.macAddress)
                    if (configuredDevices != null && configuredDevices.isEmpty()){
                        startActivity(Intent(this@OptionActivity, SelectRemoteActivity::class.java).putExtra("activityFrom", 1))
                    }
                }

            }
        }

    }

    /**
     * Runs the stored action on the open activityHandler connection. Code 8 shows a loading dialog
     * and sends 73, whose reply clears the remote. Code 9 sends 11291, whose reply on
     * ActivityHandler opens the code list. Code 3 sends 1224. A code of 0, or any other value,
     * only resets pendingAction.
     */
    fun handleDeviceAction(){
        when (pendingAction) {
            8 -> {
                showLoadingDialog(true,2)
                remoteConnection?.sendCommand(73)
            }
            9 -> {
                remoteConnection?.sendCommand(11291)
            }
            3 -> {
                analyticsManager.logSupportAction("FindMyRemote")
                remoteConnection?.sendCommand(1224)
                // Find my remote keeps its pending action
                return
            }
        }
        pendingAction = 0
    }

    // Handles the connection messages of the startup sync
    class ServiceHandler(activity: OptionActivity) : Handler() {
        /**
         * Held weakly so queued messages do not keep a finished activity alive; handleMessage
         * returns early once the activity is gone, finishing or destroyed.
         */
        private val activityRef = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            val data: Bundle? = msg.data

            when (msg.what) {
                112941 -> {
                    val isCharging = data!!.getBoolean("dockNotification")
                    activity.setChargingVisible(isCharging)
                }

                // A startup timeout offers a retry with requestKeyValue, which showConfirmFragment
                // routes back to serviceHandler.
                902 -> {
                    // CONNECTION_TIMEOUT
                    activity.showConfirmFragment(requestKeyValue)
                }

                // Connected: the startup chain continues by requesting 1131.
                901 -> {
                    activity.remoteConnection?.sendCommand(1131)
                }

                // The version is written into the stored hardware profile before 11291 is
                // requested. handleStartupRoute later passes hardwareVersion to isUpdateAvailable.
                1131 -> {
                    val firmwareVersion = data?.getString("firewareVersion")
                    val hardWareProfile = getCurrentHardwareInfo(activity)
                    hardWareProfile.hardwareVersion = firmwareVersion
                    AppDatabase.getDatabase(activity)?.settingDao?.insertSetting(hardWareProfile)
                    activity.remoteConnection?.sendCommand(11291)
                }

                11291 -> {
                    val irCodeNo = data?.getSerializable("irCodeNo") as ArrayList<RemoteIRData>
                    // The startup connection is discarded as soon as the code list arrives.
                    // deleteCl5Devices then reports whether a device count update is needed, which
                    // decides between sending the new count first and routing straight away.
                    activity.connectionService?.discardConnection(
                        activity.remoteConnection,
                        activity.serviceHandler!!
                    )
                    val needRemoteCountUpdation = HardwareSync.Operations.deleteCl5Devices(
                        getCurrentHardwareInfo(activity),
                        activity,
                        irCodeNo
                    )
                    if (needRemoteCountUpdation) {
                        activity.checkRemoteCountAsync()
                    } else {
                        activity.handleStartupRoute()
                    }
                }

                // On this handler, a 1224 reply also opens the find my remote dialog and schedules
                // its 60 s timeout.
                1224 -> {
                    activity.showLoadingDialog(true,1)
                }

                // Battery reading for display only; a missing value is shown as 0%.
                10161 -> {
                    val mBattery = data?.getString("battery")
                    val batLevel = mBattery?.let {
                        Integer.parseInt(it)
                    }
                    activity.updateBatteryView(batLevel ?: 0)
                }
            }
        }
    }


    // Handles the connection messages of the actions started from this screen
    class ActivityHandler(activity: OptionActivity) : Handler() {
        /**
         * Uses the same weak reference and finishing checks as ServiceHandler.
         */
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() ?: return
            if (activity.isFinishing || activity.isDestroyed) return

            val data = msg.data

            when (msg.what) {
                // Connected. The charging state (112941) is always requested. With an action
                // pending, the battery (1016) is checked before the action runs; otherwise the
                // battery is read for the view (10161) and the connecting dialog just closes.
                901 -> {
                    activity.remoteConnection?.sendCommand(112941)
                    activity.setBatteryViewsVisible(true)
                    if (activity.pendingAction != 0) {
                        activity.remoteConnection?.sendCommand(1016)
                    } else {
                        activity.remoteConnection?.sendCommand(10161)
                        activity.showLoadingDialog(false)
                    }
                }

                // The current pendingAction is passed to the dialog before it is reset, and the
                // dialog restores it if the user retries. With no pending action the confirm
                // fragment gets 0, so OK reconnects with no action and only reads the battery.
                902 -> {
                    // CONNECTION_TIMEOUT
                    activity.setBatteryViewsVisible(false)
                    activity.showLoadingDialog(false)
                    if (activity.pendingAction == 3) {
                        activity.showConnectionTimeoutDialog(activity.pendingAction)
                    } else {
                        activity.showConfirmFragment(activity.pendingAction)
                    }
                    activity.pendingAction = 0
                }

                // Dock change: toggles the charging icons and plays the dock-in or dock-out
                // animation; a missing bundle counts as not charging.
                11294 -> {
                    val isCharging = data?.getBoolean("dockNotification") == true
                    activity.playDockAnimation(isCharging)
                }

                // Reply to the 112941 request that each 901 sends.
                112941 -> {
                    val isCharging = data!!.getBoolean("dockNotification")
                    activity.setChargingVisible(isCharging)
                }

                10161 -> {
                    val mBattery = data?.getString("battery")
                    val batteryPercentage = mBattery?.let {
                        Integer.parseInt(it)
                    }
                    activity.updateBatteryView(batteryPercentage ?: 0)
                }

                // Battery check before an action. Example: "25" becomes 25, so the low battery
                // dialog opens and this branch returns, leaving the action to its OK button; "80"
                // runs the action at once. A missing value shows as 0, but because it is null it
                // skips the dialog and the action runs.
                1016 -> {
                    val mBattery = data?.getString("battery")
                    var batLevel: Int?
                    if (data != null && mBattery != null) {
                        batLevel = Integer.parseInt(mBattery)
                    } else {
                        batLevel = null
                    }
                    activity.updateBatteryView(batLevel ?: 0)
                    activity.showLoadingDialog(false)
                    if (batLevel != null && batLevel <= 30) {
                        activity.showLowBatteryDialog(batLevel)
                        return
                    }
                    activity.handleDeviceAction()
                }

                // Reply to the 11291 sent by handleDeviceAction for remote code settings; showing
                // the list completes the action.
                11291 -> {
                    val irCodeNo = data?.getSerializable("irCodeNo") as ArrayList<RemoteIRData>?
                    activity.showRemoteCodeSettings(irCodeNo!!)

                    activity.pendingAction = 0
                    activity.showLoadingDialog(false)

                }

                // Reply to 12241. Clearing this handler's queue also drops timeoutRunnable, which
                // showLoadingDialog posted here.
                12241 -> {
                    removeCallbacksAndMessages(null)
                    activity.showLoadingDialog(false)
                    activity.pendingAction = 0
                }

                // Factory reset finished. The connection is forgotten, and clearAndSyncDevices is
                // called on a background thread with the model's device count. Back on the UI
                // thread, the current remote is cleared, pending closes run, and the app restarts
                // at SlashActivity in a cleared task while this screen finishes.
                73 -> {
                    activity.connectionService?.forgetConnection(activity.remoteConnection, activity.activityHandler)
                    AsyncTask.execute {
                        val remoteProfile = getCurrentHardwareInfo(activity)
                        val macAddress = remoteProfile.macAddress
                        val devices = DeviceHelper.instance.getDeviceLocations(remoteProfile.modelNumber)
                        val deviceCount = devices.size
                        ConexumApi(activity).clearAndSyncDevices(remoteProfile, deviceCount)
                        activity.runOnUiThread {
                            activity.showLoadingDialog(false)
                            LocalPrefs(activity).setCurrentRemoteAddress("")
                            DeviceConnectionService.ConnectionRegistry.instance.runPendingCloses()
                            val intent = Intent(activity, SlashActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            activity.startActivity(intent)
                            activity.finish()
                        }
                    }
                }

                1224 -> {
                    activity.showLoadingDialog(true,1)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_option)

        // Bind to the connection service
        val intent = android.content.Intent(this, DeviceConnectionService::class.java)
        // onServiceConnected is delivered on the main thread after onCreate returns, so the
        // handlers created below exist by the time loadRemoteInfo uses them.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        activityHandler = ActivityHandler(this)
        analyticsManager = AnalyticsLogger(this, getCurrentHardwareInfo(this@OptionActivity))

        val notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(applicationContext, notificationSoundUri)

        serviceHandler = ServiceHandler(this)

        val gv_options = findViewById<GridView>(ViewIds.lvOption)
        gv_options.adapter = OptionAdapter(DeviceHelper.instance.getMenuOptions())
        // Taps within 700 ms of the last accepted tap are ignored. The tapped option is looked up
        // by position in getMenuOptions and dispatched on its id, not on its position.
        gv_options.setOnItemClickListener { _, _, position, _ ->
            if (SystemClock.elapsedRealtime() - lastClickTime < 700) {
                return@setOnItemClickListener
            }
            lastClickTime = SystemClock.elapsedRealtime()
            when (DeviceHelper.instance.getMenuOptions()[position].id) {
                // Scenes need at least one device stored for this remote's MAC address; otherwise
                // a toast is shown and nothing opens.
                7 -> {
                    val db = AppDatabase.getDatabase(this)
                    val deviceCount = db!!.deviceDao.getDevices(getCurrentHardwareInfo(this).macAddress)
                    if (deviceCount.isEmpty()){
                        Toast.makeText(this,"Please add at least one device!!",Toast.LENGTH_SHORT).show()
                        return@setOnItemClickListener
                    }
                    startActivity(Intent(this, SceneActivity::class.java))
                }
                1 -> showSwitchRemoteDialog()
                2 -> showDeviceMenu()
                3 -> startActivity(
                    Intent(this, ExtenderModeActivity::class.java)
                        .putExtra("isExtenderMode",true)
                )
                6 -> startActivity(Intent(this, OTAUpdateActivity::class.java))
                4 -> startActivity(Intent(this, ContactActivity::class.java))
                // Find my remote: if no remote settings are stored, the user is sent to remote
                // selection with activityFrom 3. Otherwise pendingAction 3 runs after the 901 and
                // 1016 replies.
                5 -> {
                    val dbSetting = AppDatabase.getDatabase(this)
                    val settings = dbSetting?.settingDao?.allSettings
                    if (settings != null && settings.isEmpty()){
                        startActivity(
                            Intent(this, SelectRemoteActivity::class.java)
                                .putExtra("activityFrom", 3)
                        )
                        return@setOnItemClickListener
                    } else {
                        pendingAction = 3
                        showLoadingDialog(true)
                        remoteConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OptionActivity), activityHandler!!)
                    }
                }
                9 -> startActivity(Intent(this, DeviceTimerActivity::class.java))
                else -> {
                    Toast.makeText(this@OptionActivity, "Coming soon...", Toast.LENGTH_SHORT).show()
                }
            }
        }

        val ivBatteryIcon = findViewById<ImageView>(ViewIds.ivChargingbd)
        val colorId = R.color.white
        val whiteColor = ContextCompat.getColor(this, colorId)
        // The white filter is applied once here; setChargingVisible only changes visibility.
        ivBatteryIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_ATOP)
        // The startup sync starts once the service is bound. Battery and charging views stay
        // hidden until replies arrive.
        setBatteryViewsVisible(false)
        setChargingVisible(false)
    }


    /**
     * On Yes the current remote is cleared, pending closes run, and the app restarts at
     * SlashActivity with its task cleared, finishing this screen; No does nothing.
     */
    private fun showSwitchRemoteDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.alert_msg_configOtherRemote))
        builder.setCancelable(false)
            .setPositiveButton(getString(R.string.Yes)) { _, _ ->
                runOnUiThread {
                    showLoadingDialog(false)
                    LocalPrefs(this).setCurrentRemoteAddress("")
                    DeviceConnectionService.ConnectionRegistry.instance.runPendingCloses()
                    val intent = Intent(this, SlashActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
            }
            .setNegativeButton(getString(R.string.No)) { _, _ -> }
        val alert = builder.create()
        alert.show()
        try {
            initAlertDialog(this, alert)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Yes stores pendingAction 8 and connects with activityHandler. The reset command is sent only
     * after the 901 and 1016 replies pass the battery check.
     */
    private fun showResetFactoryDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.alert_msg_resetFactory))
        builder.setCancelable(false)
            .setPositiveButton(getString(R.string.Yes)) { _, _ ->
                showLoadingDialog(true)
                pendingAction = 8
                remoteConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OptionActivity), activityHandler!!)
            }
            .setNegativeButton(
                getString(R.string.No)
            ) { dialog, _ -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
        try {
            initAlertDialog(this, alert)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Options are dispatched by comparing the tapped label string, so a label changed in the list
     * must also be changed in its matching branch.
     */
    fun showDeviceMenu() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_device, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val lv_items: ListView = dialogView.findViewById(R.id.lvDeviceSetting)
        builder.setCancelable(true)
            .setNegativeButton(
                resources.getString(R.string.Cancel)
            ) { dialog, _ -> dialog.cancel() }
        dialog = builder.create()
        val options = arrayListOf(getString(R.string.Add_Device), getString(R.string.Delete_Device), getString(R.string.alert_title_renameDevice), "Troubleshoot Device", getString(R.string.master_volume), getString(R.string.menu_text_resetFactory), "Remote Code Setting", "Remote Version Upgrade", "Switch Other Remote", "Rename Remote", "Buzzer Volume", "About")
        val items: MutableList<Map<String, Any>> = ArrayList()
        for (option in options) items.addTextItem(option)
        // SimpleAdapter binds the "text" entry of each map to tv_ccd in item_dialog_device.
        val sa = SimpleAdapter(this, items, R.layout.item_dialog_device, arrayOf("text"), intArrayOf(R.id.tv_ccd))
        lv_items.adapter = sa
        lv_items.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val selectedFromList = options[position]
            if (selectedFromList == getString(R.string.Add_Device)){
                startActivity(
                    Intent(this, SelectRemoteActivity::class.java)
                        .putExtra("activityFrom",1)
                        .putExtra("mode",102)
                )
            } else if (selectedFromList == "Troubleshoot Device"){
                startActivity(
                    Intent(this, SelectRemoteActivity::class.java)
                        .putExtra("activityFrom",1)
                        .putExtra("mode",107)
                )
            } else if (selectedFromList == getString(R.string.Delete_Device)) {
                startActivity(
                    Intent(this, SelectRemoteActivity::class.java)
                        .putExtra("activityFrom", 2)
                        .putExtra("action",deleteDeviceAction)
                )
            } else if (selectedFromList == getString(R.string.alert_title_renameDevice)) {
                startActivity(
                    Intent(this, SelectRemoteActivity::class.java)
                        .putExtra("activityFrom",2)
                        .putExtra("action", renameDeviceAction)
                )
            } else if (selectedFromList == getString(R.string.master_volume)){
                val intent = Intent(this, ModifyMasterVolumeActivity::class.java)
                startActivity(intent)
            } else if (selectedFromList == getString(R.string.menu_text_resetFactory)) {
                // Reset, and likewise remote code setting below, need a stored remote setting. An
                // empty settings table sends the user to remote selection with activityFrom 3; a
                // null database skips the check and proceeds.
                val dbSetting = AppDatabase.getDatabase(this)
                val settings = dbSetting?.settingDao?.allSettings
                if (settings != null && settings.isEmpty()){
                    startActivity(
                        Intent(this, SelectRemoteActivity::class.java)
                            .putExtra("activityFrom", 3)
                    )
                } else{
                    showResetFactoryDialog()
                }
            }  else if (selectedFromList == "Remote Version Upgrade") {

                startActivity(Intent(this, OTAUpdateActivity::class.java))
            } else if (selectedFromList == "Switch Other Remote") {

                showSwitchRemoteDialog()
            }  else if (selectedFromList == "Rename Remote") {

                startActivity(Intent(this, RenameRemoteActivity::class.java))
            } else if (selectedFromList == "Remote Code Setting") {
                val dbSetting = AppDatabase.getDatabase(this)
                val settings = dbSetting?.settingDao?.allSettings
                if (settings != null && settings.isEmpty()){
                    startActivity(
                        Intent(this, SelectRemoteActivity::class.java)
                            .putExtra("activityFrom", 3)
                    )
                } else{
                    // handleDeviceAction picks up pendingAction 9 after the battery check and
                    // sends 11291.
                    pendingAction = 9
                    showLoadingDialog(true)
                    remoteConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OptionActivity), activityHandler!!)
                }

            } else if (selectedFromList == "Buzzer Volume") {
                startActivity(Intent(this, BuzzerVolumeActivity::class.java))
            } else if (selectedFromList == "About") {
                startActivity(Intent(this, SettingActivity::class.java))
            }
        }
        dialog?.show()
        try {
            initAlertDialog(this, dialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Drawable levels run from 0 to 10000, so the percentage is scaled by 100: 45 becomes 4500.
     * The text shows the raw value, for example 45%.
     */
    private fun updateBatteryView(mBatteryLevel: Int) {
        val ivBatteryLevel = findViewById<ImageView>(ViewIds.ivFont)
        val batLevel = 10000 * (mBatteryLevel / 100.0)
        val mDrawable: Drawable? = ivBatteryLevel.drawable
        mDrawable?.level = batLevel.toInt()

        val tvBatteryLevel = findViewById<TextView>(ViewIds.tvBattery)
        tvBatteryLevel.text = "$mBatteryLevel%"
    }

    /**
     * Grid adapter for the main menu. getItemId returns 0 for every row, so click handling reads
     * the option at the tapped position instead.
     */
    private inner class OptionAdapter(private val mOptions: ArrayList<Option>?) : BaseAdapter() {
        private inner class ViewHolder {
            var titleView: TextView? = null
            var iconView: ImageView? = null
        }

        override fun getCount(): Int {
            return mOptions?.size ?: 0
        }

        override fun getItem(position: Int): Option {
            return mOptions!![position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Rows are recycled through the ViewHolder stored in the view's tag; each call rebinds the
         * name, the icon and the primary colour tint.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var tempView: View? = convertView
            val viewHolder: ViewHolder
            if (tempView == null) {
                viewHolder = ViewHolder()
                tempView = layoutInflater.inflate(R.layout.item_option, parent, false)
                viewHolder.titleView = tempView.findViewById(R.id.tvName)
                viewHolder.iconView = tempView.findViewById(R.id.ivIcon)
                tempView.tag = viewHolder
            } else {
                viewHolder = convertView?.tag as ViewHolder
            }
            val option = mOptions!![position]
            viewHolder.titleView!!.text = option.name
            val colorId = R.color.colorPrimary
            viewHolder.iconView?.setColorFilter(
                ContextCompat.getColor(
                    this@OptionActivity,
                    colorId
                ), PorterDuff.Mode.SRC_ATOP
            )
            // The tint is applied again after the new drawable is set, so the displayed icon
            // carries the primary colour.
            viewHolder.iconView?.setImageDrawable(getDrawable(option.icon))
            viewHolder.iconView?.setColorFilter(
                ContextCompat.getColor(
                    this@OptionActivity,
                    colorId
                ), PorterDuff.Mode.SRC_ATOP
            )
            return tempView!!
        }
    }

    /**
     * Queued messages are cleared first so no handler acts on a dying activity, and both handlers
     * are detached from the current connection before the service is unbound. Exceptions are only
     * logged, so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            activityHandler?.removeCallbacksAndMessages(null)
            handler.removeCallbacksAndMessages(null)
            // Detach both handlers from the connection before unbinding
            remoteConnection?.let {
                connectionService?.discardConnection(it, activityHandler!!)
                connectionService?.discardConnection(it, serviceHandler!!)
            }
            unbindService(serviceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * REQUEST_KEY marks a startup sync retry in showConfirmFragment and differs from the
     * pendingAction codes 0, 3, 8 and 9. The delete and rename getters are passed as the action
     * extra to SelectRemoteActivity.
     */
    companion object{
        // modes
        private val MODE_DEVICE_CONFIG:Int = 2
        private val MODE_DELETE_DEVICE:Int = 3
        private val MODE_RENAME_DEVICE:Int = 4
        private val MODE_DEVICE_SETUP:Int = 5
        private val REQUEST_KEY: Int = 530230

        val requestKeyValue: Int get() = REQUEST_KEY
        val deleteDeviceAction: Int get() = MODE_DELETE_DEVICE
        val renameDeviceAction: Int get() = MODE_RENAME_DEVICE
        val deviceConfigAction: Int get() = MODE_DEVICE_CONFIG
        val deviceSetupAction: Int get() = MODE_DEVICE_SETUP
    }

    /**
     * Builds the code list shown after remote code settings. virtualDeviceId is a 1-based index
     * into the model's device locations: with four locations, id "2" maps to index 1. Ids past the
     * end of the list, or ones that name an empty location, are left out. A header row is inserted
     * at position 0, which the adapter draws as column titles.
     */
    fun showRemoteCodeSettings(inputData: ArrayList<RemoteIRData>){
        val ir_codes = ArrayList<RemoteIRData>()
        for (i in 0 until inputData.size) {
            val modelID = getCurrentHardwareInfo(this@OptionActivity).modelNumber
            val devices = DeviceHelper.instance.getDeviceLocations(modelID)
            if (inputData[i].virtualDeviceId.toInt() -1 < devices.size) {
                val name = devices[inputData[i].virtualDeviceId.toInt() -1]
                if (name.isNotEmpty()) ir_codes.add(inputData[i])
            }
        }
        ir_codes.add(0,RemoteIRData("0","CL5","1000"))
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_code_setting, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val lv_code: ListView = dialogView.findViewById(R.id.lv_dialog)
        val adapter = RemoteSettingsAdapter(ir_codes)
        lv_code.adapter = adapter
        adapter.notifyDataSetChanged()
        builder.setCancelable(false).setPositiveButton(getString(R.string.OK)) { _, _ -> }
        val alert = builder.create()
        alert.show()
        try {
            initAlertDialog(this, alert)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private inner class RemoteSettingsAdapter(private val mRemoteSettings:ArrayList<RemoteIRData>?) : BaseAdapter() {
        private inner class ViewHolder {
            var tvLocation:TextView? = null
            var tvCodeNum:TextView? = null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Position 0 is always the header, drawn bold with fixed titles. Other rows show the
         * location name looked up from virtualDeviceId, or the raw id if the lookup throws, plus
         * the code type and its number padded to four digits.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var tempView: View? = convertView
            val viewHolder: ViewHolder


            if (tempView == null) {
                viewHolder = ViewHolder()
                tempView = layoutInflater.inflate(R.layout.item_code_setting, parent, false)
                viewHolder.tvLocation = tempView.findViewById(R.id.tvLocation)
                viewHolder.tvCodeNum = tempView.findViewById(R.id.tvCodeNum)
                tempView.tag = viewHolder
            } else {
                viewHolder = convertView?.tag as ViewHolder
            }

            val remote = mRemoteSettings!![position]
            if (position == 0){
                viewHolder.tvLocation?.setTypeface(null, Typeface.BOLD)
                viewHolder.tvCodeNum?.setTypeface(null, Typeface.BOLD)
                viewHolder.tvLocation?.setText("Device")
                viewHolder.tvCodeNum?.setText("CodeNum")
            } else {
                // The typeface is reset because a recycled row may earlier have been the bold
                // header.
                viewHolder.tvLocation?.setTypeface(null, Typeface.NORMAL)
                viewHolder.tvCodeNum?.setTypeface(null, Typeface.NORMAL)
                viewHolder.tvLocation?.setText(remote.virtualDeviceId)
                viewHolder.tvCodeNum?.setText(remote.codeType + ": " + padToFourDigits(remote.codeNum))
                try {
                    val modelID = getCurrentHardwareInfo(this@OptionActivity).modelNumber
                    val devices = DeviceHelper.instance.getDeviceLocations(modelID)
                    viewHolder.tvLocation?.setText(devices[remote.virtualDeviceId.toInt() -1])
                } catch (ex:Exception){
                    ex.printStackTrace()
                }
            }
            return tempView!!

        }

        override fun getItem(position: Int): RemoteIRData {
            return mRemoteSettings!![position]
        }

        override fun getCount(): Int {
            return mRemoteSettings?.size ?: 0
        }

    }

    /**
     * Left-pads with zeros up to length four: "7" becomes "0007", while "12345" is returned
     * unchanged.
     */
    fun padToFourDigits(input: String): String {
        var result = input
        while (result.length < 4) {
            result = "0$result"
        }
        return result
    }

    /**
     * Shows or hides the charging icon and its connector together; GONE also removes them from the
     * layout.
     */
    private fun setChargingVisible(visible: Boolean) {
        if (visible) {
            val iv_charging = findViewById<ImageView>(ViewIds.ivCharging)
            iv_charging.visibility = View.VISIBLE
            val iv_charging_connector = findViewById<ImageView>(ViewIds.ivChargingbd)
            iv_charging_connector.visibility = View.VISIBLE
        } else {
            val iv_charging = findViewById<ImageView>(ViewIds.ivCharging)
            iv_charging.visibility = View.GONE
            val iv_charging_connector = findViewById<ImageView>(ViewIds.ivChargingbd)
            iv_charging_connector.visibility = View.GONE

        }
    }

    /**
     * Calls can overlap. Clearing handler drops an earlier scheduled fade-out, and clearing the
     * card's animator listener keeps an earlier fade-out's end callback from hiding the card.
     * Sequence: a 300 ms fade-in while the frame animation plays, then after 1200 ms the frames
     * stop and a 300 ms fade-out ends with the card GONE.
     */
    private fun playDockAnimation(isDockIn: Boolean) {
        setChargingVisible(isDockIn)
        ViewIds.cvDockAnim.let { id ->
            findViewById<CardView>(id).animate().setListener(null)
        }
        handler.removeCallbacksAndMessages(null)
        val mAnimation = if (isDockIn) R.drawable.anim_ge_remote_dock_in
        else R.drawable.anim_ge_remote_dock_out
        findViewById<ImageView>(ViewIds.ivDockAnim).let { imageView ->
            imageView.setImageResource(mAnimation)
        }
        val remoteDockAnimation = findViewById<ImageView>(ViewIds.ivDockAnim)
        val drawable = remoteDockAnimation?.drawable
        val frameAnimation = drawable as AnimationDrawable?

        // 1. Make the card visible, starting transparent if it was hidden
        if (findViewById<CardView>(ViewIds.cvDockAnim).visibility != View.VISIBLE) {
            findViewById<CardView>(ViewIds.cvDockAnim).alpha = 0f
        }
        findViewById<CardView>(ViewIds.cvDockAnim).visibility = View.VISIBLE


        // Fade in to full opacity
        findViewById<CardView>(ViewIds.cvDockAnim).animate()
            .alpha(1f)
            .setDuration(300)
            .setListener(null)
        // 2. Start the frame animation
        frameAnimation?.start()


        // 3. Handle the End of the Animation
        handler.postDelayed({
            // Stop the frame animation
            frameAnimation?.stop()

            // Fade out to 0 and set Visibility GONE
            findViewById<CardView>(ViewIds.cvDockAnim).alpha = 1f
            findViewById<CardView>(ViewIds.cvDockAnim).animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        super.onAnimationEnd(animation)
                        findViewById<CardView>(ViewIds.cvDockAnim).visibility = View.GONE
                    }
                })
        }, 1200)
    }

    /**
     * Toggles the percentage text and the battery layout together; both stay hidden on a timeout
     * and until a 901 reply arrives.
     */
    private fun setBatteryViewsVisible(isVisible:Boolean) {
        val batteryPercentageView = findViewById<TextView>(ViewIds.tvBattery)
        batteryPercentageView.visibility = if (isVisible) View.VISIBLE else View.GONE
        val batteryLevelView = findViewById<ConstraintLayout>(ViewIds.layoutBattery)
        batteryLevelView.visibility = if (isVisible) View.VISIBLE else View.GONE

    }

    /**
     * Refreshes the remote name each time the screen resumes. When another screen has set the
     * setup complete flag, the flag is cleared and the device menu is closed.
     */
    override fun onResume() {
        super.onResume()
        runOnUiThread{
            val hardWareProfile = getCurrentHardwareInfo(this@OptionActivity)
            findViewById<TextView>(ViewIds.tvRemoteName).text = hardWareProfile.displayName
            if (LocalPrefs(this@OptionActivity).isSetupComplete) {
                LocalPrefs(this@OptionActivity).setSetupComplete(false)
                dialog?.dismiss()
            }
        }

    }
}
