/*
 * Runs a firmware update for a remote over a bound DeviceConnectionService and then syncs the
 * remote's configuration with the server. Binding the service opens a connection that reports to
 * ActivityHandler, which asks for the firmware version, compares it with the target and then
 * checks the battery before the Start button can begin the transfer. A later message makes the
 * screen drop that connection and scan over BLE for the device; a match opens a new connection
 * that reports to UpdateProgressHandler, which sends the firmware bytes, shows progress and, on
 * completion, stores the new version and runs syncAfterFirmwareUpdate. The flags startRequested
 * and busy are shared by both handlers and the Start button, and they decide whether a drop shows
 * the reconnect dialog or whether a finished battery check starts the transfer by itself.
 */
package com.alrerex.conexumOne

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.pairing.PairCompleteActivity
import com.alrerex.conexumOne.sync.HardwareSync
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.ConnectionFailDialogCaller
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

class OTAUpdateActivity : AppCompatActivity() {


    /**
     * Created in onCreate and passed to the service for the first connection, which handles the
     * version and battery checks.
     */
    private var activityHandler: Handler? = null
    /**
     * Receives the messages of the connection opened after the BLE scan, which carries the
     * firmware transfer.
     */
    private var progressHandler: Handler? = null

    var connectionService: DeviceConnectionService? = null
    private var deviceConnection: DeviceConnection? = null
    private lateinit var hardwareInfo: RemoteProfile
    private var bleScanner: BluetoothLeScanner? = null

    /**
     * True when Start was pressed before a connection existed, so that the 1016 reply starts the
     * transfer itself; UpdateProgressHandler also shows the reconnect dialog on 902 only while it
     * is set.
     */
    private var startRequested = false
    /**
     * Set once the transfer command is sent, so that ActivityHandler ignores a 902 drop during the
     * transfer; setProgressVisible clears it.
     */
    private var busy = false
    private val timeoutHandler = Handler()
    private var currentVersion = ""

    var loadingDialog: AlertDialog? = null

    /**
     * Holds the activity weakly and ignores messages once the activity is finishing or destroyed,
     * so a late service message does not touch a dead screen.
     */
    class ActivityHandler(activity: OTAUpdateActivity) : Handler() {
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return
            }
            val bundle = msg.data
            when (msg.what) {
                1131 -> {
                    activity.showLoadingDialog(false)
                    // The bundle key is read exactly as spelled here; a missing value gives an
                    // empty version.
                    activity.currentVersion = bundle?.getString("firewareVersion") ?: ""
                    activity.refreshVersionViews()
                    // An available update leads on to the battery request, otherwise the
                    // already-installed dialog ends the flow.
                    if (DeviceHelper.isUpdateAvailable(activity.currentVersion, getCurrentHardwareInfo(activity).modelNumber)) {
                        activity.deviceConnection?.sendCommand(1016)
                    } else {
                        activity.showAlreadyInstalledDialog()
                    }
                }
                1016 -> {
                    // Null when the bundle has no battery value; a non-numeric string throws here.
                    val batteryLevel = bundle?.getString("battery")?.toInt()
                    activity.showLoadingDialog(false)
                    // The limit is inclusive: a level of 30 shows the low-battery dialog, while 31
                    // goes on.
                    if (batteryLevel != null && batteryLevel <= 30) {
                        activity.showLowBatteryDialog(batteryLevel)
                    } else if (activity.startRequested){
                        // Clicking reuses the Start handler; deviceConnection is now set, so it
                        // takes the branch that begins the transfer.
                        activity.findViewById<Button>(R.id.btnStart).performClick()
                    } else {
                        activity.setProgressVisible(false)
                    }
                }
                903 -> {
                    activity.showLoadingDialog(true)
                }
                902 -> {
                    // While busy is set a drop is expected, so no reconnect dialog is shown.
                    if (!activity.busy) {
                        activity.showLoadingDialog(false)
                        activity.showReconnectDialog()
                    }
                }
                901 -> {
                    activity.deviceConnection?.sendCommand(1131)
                }
                860020 -> {
                    // The activityHandler is detached from the connection before scanning, and the
                    // scan result opens a new connection with progressHandler instead.
                    if (activity.deviceConnection != null && activity.connectionService != null) {
                        activity.connectionService?.forgetConnection(
                            activity.deviceConnection!!,
                            activity.activityHandler!!
                        )
                    }
                    activity.startScanning()
                }
            }
        }

    }

    /**
     * Handles the transfer connection and, like ActivityHandler, does nothing once the activity is
     * finishing or destroyed.
     */
    class UpdateProgressHandler(activity: OTAUpdateActivity) : Handler() {
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {

            val activity = activityRef.get()
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return
            }

            val bundle = msg.data
            when (msg.what) {
                901 -> {
                    // The firmware bytes from loadFirmwareBytes go in the last argument, and the
                    // five arguments before it are null.
                    activity.deviceConnection?.sendCommand(
                        860027, null, null, null, null, null,
                        activity.loadFirmwareBytes()
                    )
                }
                860030 -> {
                    val progress = bundle?.getString("progress")
                    val progressPercentage = activity.findViewById<View>(
                        R.id.tvProgress) as TextView
                    // A progress of "45" shows "45%" and sets the bar to 45; a missing value
                    // throws on the next line.
                    progressPercentage.text = "$progress%"
                    val progressBar = activity.findViewById<View>(
                        R.id.progressBar) as ProgressBar
                    progressBar.progress = progress!!.toInt()
                }
                860031 -> {
                    if (activity.deviceConnection != null && activity.connectionService != null) {
                        activity.connectionService?.forgetConnection(
                            activity.deviceConnection!!,
                            activity.progressHandler!!
                        )
                    }
                    // Cleared so that the drop that may follow completion does not show the
                    // reconnect dialog through the 902 branch.
                    activity.startRequested = false
                    val statusTextView = activity.findViewById<View>(R.id.tvStatus) as TextView
                    statusTextView.text = "Updated"
                    val profile = getCurrentHardwareInfo(activity)
                    // The stored profile is given the target version and saved through settingDao,
                    // and the on-screen current version is set to match.
                    profile.hardwareVersion = activity.getTargetVersion()
                    val db = AppDatabase.getDatabase(activity)
                    db?.settingDao?.insertSettings(profile)
                    activity.currentVersion = activity.getTargetVersion()
                    activity.refreshVersionViews()
                    // Runs the server sync, which ends with the success dialog or an error dialog
                    // with Retry.
                    activity.syncAfterFirmwareUpdate()
                }
                902 -> {
                    if (activity.startRequested) {
                        activity.showLoadingDialog(false)
                        activity.startRequested = false
                        activity.showReconnectDialog()
                    }
                }
            }
        }
    }

    /**
     * On bind it keeps the service, shows the loading dialog and opens a connection right away, so
     * the version check begins without user input.
     */
    private val connectionListener: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?,
                                        binder: IBinder?) {
            connectionService = (binder as DeviceConnectionService.ConnectionBinder).getService()
            showLoadingDialog(true)
            deviceConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OTAUpdateActivity), activityHandler!!)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * Callable from a background thread because all UI work is posted; Retry reruns the whole
     * server sync, not the firmware transfer.
     */
    fun showUpdateError(statusCode: Int, message: String) {
        runOnUiThread {
            showLoadingDialog(false)
            connectionFailDialogBuilder(this, statusCode, message)
                .setPositiveButton(R.string.Retry,
                    DialogInterface.OnClickListener { dialog, which -> syncAfterFirmwareUpdate() })
                .create().show()
        }
    }

    /**
     * The pair-OTA flag is cleared on both paths; when it was set, the pairing-complete screen
     * opens before this one closes.
     */
    private fun finishOtaFlow() {
        runOnUiThread {
            if (LocalPrefs(this).isPairOta()) {
                LocalPrefs(this).setPairOta(false)
                startActivity(Intent(this, PairCompleteActivity::class.java))
                finish()
            } else {
                LocalPrefs(this).setPairOta(false)
                finish()
            }
        }
    }

    /**
     * Runs on a background thread: fetches the hardware config and saves it with HardwareSync,
     * then updates the devices with the number of locations for the model. Each failed step shows
     * an error and stops, so later steps never run after a failure.
     */
    private fun syncAfterFirmwareUpdate() {
        AsyncTask.execute {
            showLoadingDialog(true)
            val result = ConexumApi(this).fetchHardwareConfig(getCurrentHardwareInfo(this))
            if (!result.isSuccess) {
                showUpdateError(result.statusCode, result.message)
                return@execute
            }
            val deviceList = result.deviceList
            HardwareSync.saveHardwareSync(getCurrentHardwareInfo(this), this, deviceList, result.sceneList)

            val updateResult = ConexumApi(this).updateDevices(
                getCurrentHardwareInfo(this),
                DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this).modelNumber).size
            )
            if (!updateResult.isSuccess) {
                showUpdateError(updateResult.statusCode, updateResult.message)
                return@execute
            }

            showLoadingDialog(false)
            // The builder and dialog need the UI thread, so they are posted here rather than built
            // on the background thread.
            runOnUiThread {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setMessage(
                    "The Remote Control has now been installed with the latest firmware version."
                )
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setNegativeButton("OK"
                ) { dialog, which ->
                    LocalPrefs(this).setSetupComplete(true)
                    finishOtaFlow()
                }

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
                try {
                    initAlertDialog(this, alertDialog)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Resets the bar to zero and clears busy on every call, so a caller that needs busy must set
     * it afterwards.
     */
    private fun setProgressVisible(runProgress: Boolean) {
        runOnUiThread {
            val progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
            progressBar.progress = 0
            // Passing false also drops any pending start request, so a later 1016 reply only hides
            // the progress.
            startRequested = runProgress
            busy = false
            if (runProgress) {
                val button = findViewById<View>(R.id.btnStart) as Button
                button.visibility = View.GONE
                val statusTextView = findViewById<View>(R.id.tvProgress) as TextView
                statusTextView.visibility = View.VISIBLE
            } else {
                val button = findViewById<View>(R.id.btnStart) as Button
                button.visibility = View.VISIBLE
                val statusTextView = findViewById<View>(R.id.tvProgress) as TextView
                statusTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Picks a bundled asset from the model number, falling back to a default asset for unlisted
     * models, and reads it into one buffer sized by available(). Returns null if an asset cannot
     * be opened or read.
     */
    fun loadFirmwareBytes(): ByteArray? {
        try {
            val firmwareStream: InputStream
            firmwareStream = when (getCurrentHardwareInfo(this).modelNumber) {
                "BW8611" -> assets.open("bw8611_v1.1.0.44.bin")
                "GE 42192" -> assets.open("GE_URC_v40.bin")
                "Philips SRP4221B_27" -> assets.open("Philips_SRP4221B_v40.bin")
                "Philips SRP9020B_27" -> assets.open("Philips_SRP9020B_v40.bin")
                "Philips SRP8221S_27" -> assets.open("Philips_SRP8221S_27_v42.bin")
                "Philips SRP8821S_27" -> assets.open("Philips_SRP8221S_27_v42.bin")
                "GE 60339" -> assets.open("GE_60339_v40.bin")
                "Philips SRP2017B" -> assets.open("Philips_URC_v40.bin")

                else -> assets.open("GE_URC_v39.bin")
            }
            val size = firmwareStream.available()
            val buffer = ByteArray(size)
            firmwareStream.read(buffer)
            firmwareStream.close()
            return buffer
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The target version comes from DeviceHelper for the current model and is shown on screen and
     * stored after a completed update.
     */
    fun getTargetVersion(): String {
        return DeviceHelper.getLatestVersion(getCurrentHardwareInfo(this).modelNumber)
    }

    fun showLowBatteryDialog(batteryLevelValue: Int) {

        val builder = AlertDialog.Builder(this)
        // The connection is dropped and cleared, so the next Start press reconnects and runs the
        // version and battery checks again.
        connectionService?.forgetConnection(deviceConnection, activityHandler!!)
        deviceConnection = null
        builder.setCancelable(false)
        builder.setMessage("The remote battery level is lower than 30%, please use fresh battery for OTA upgrade.")
        builder.setPositiveButton(getString(R.string.OK)) { _, _ -> }

        val dialog = builder.create()
        dialog.show()

        try {
            initAlertDialog(this, dialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The service bind starts the connection, so the handlers must exist before bindService is
     * called.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_update)

        activityHandler = ActivityHandler(this)
        progressHandler = UpdateProgressHandler(this)

        bleScanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner

        val serviceIntent = Intent(this, DeviceConnectionService::class.java)
        bindService(serviceIntent, connectionListener, Context.BIND_AUTO_CREATE)

        // The stored profile must already have a hardware version, or this line throws.
        currentVersion = getCurrentHardwareInfo(this).hardwareVersion!!
        refreshVersionViews()

        val btnStart = findViewById<View>(R.id.btnStart) as Button
        btnStart.setOnClickListener {

            // Without a connection the press only connects and records the request; the transfer
            // starts after the version and battery replies arrive.
            if (deviceConnection == null) {
                showLoadingDialog(true)
                startRequested = true
                deviceConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OTAUpdateActivity), activityHandler!!)
            } else {
                // Must come before busy is set: setProgressVisible runs at once on this UI thread
                // and clears busy.
                setProgressVisible(true)
                busy = true
                val statusTextView = findViewById<View>(R.id.tvProgress) as TextView
                statusTextView.text = "Loading ..."
                // Retries are turned off on this connection before the transfer command is sent.
                deviceConnection?.configConnection("allowRetry", false)
                deviceConnection?.sendCommand(860021)
            }
        }
    }

    /**
     * Posts to the UI thread so handlers and the background sync can call it; stringResId is not
     * read, and the message is always the Connecting string.
     */
    @SuppressLint("InflateParams")
    private fun showLoadingDialog(show: Boolean, stringResId: Int = 0) {
        runOnUiThread {
            try {
                if (show) {
                    // Returns early so that repeated show calls never stack a second loading
                    // dialog.
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        return@runOnUiThread
                    }
                    val c = this@OTAUpdateActivity
                    val inflater = layoutInflater
                    val dialogView = inflater.inflate(R.layout.dialog_loading, null)
                    val builder = AlertDialog.Builder(c)
                    builder.setView(dialogView)
                    val title = getString(R.string.Connecting)
                    val message = dialogView.findViewById<View>(R.id.tvMessage) as TextView
                    builder.setCancelable(false)
                    message.text = title
                    loadingDialog = builder.create()
                    loadingDialog?.show()
                    try {
                        initAlertDialog(this@OTAUpdateActivity, loadingDialog)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    loadingDialog?.dismiss()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Marks setup complete before ending the flow, as the success path does, since no update is
     * needed.
     */
    private fun showAlreadyInstalledDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("The remote is already installed with the latest version of firmware.")
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, which ->
            LocalPrefs(this).setSetupComplete(true)
            finishOtaFlow()
        }
        val alertDialog = builder.create()
        alertDialog.show()
        try {
            initAlertDialog(this, alertDialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * OK reconnects with activityHandler, so the version and battery checks run again; No clears
     * the connection and restores the Start button.
     */
    private fun showReconnectDialog() {
        try {
            runOnUiThread {
                showLoadingDialog(false)
                val dialog = ConnectionFailDialog().newInstance(object : ConnectionFailDialogCaller {
                    override fun onOkClicked() {
                        showLoadingDialog(true)
                        deviceConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@OTAUpdateActivity), activityHandler!!)
                    }

                    override fun onNoClicked() {
                        deviceConnection = null
                        setProgressVisible(false)
                    }
                })
                dialog.show(supportFragmentManager)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The timeout is posted before the scan starts, so it still fires after 10 seconds when
     * Bluetooth is off and no scan runs, showing the reconnect dialog and resetting the UI.
     */
    private fun startScanning() {
        timeoutHandler.postDelayed({
            stopScanning()
            showReconnectDialog()
            setProgressVisible(false)
        }, 10000L)
        // The scan only starts when an adapter exists and is enabled.
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled) {
            bleScanner?.startScan(scanCallback)
        }
    }

    private fun stopScanning() {
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled) {
            bleScanner?.stopScan(scanCallback)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            Log.d("scanError","error code:$errorCode")
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Records shorter than 30 bytes are skipped; otherwise six bytes from offset 25 are
            // copied and turned into a hex string.
            if (result.scanRecord != null && result.scanRecord?.bytes != null) {
                var byteLength = 30
                if (result.scanRecord!!.bytes.size < byteLength) {
                    return
                }
                var byteStart = 25
                byteLength = 6
                val byteArray = ByteArray(byteLength)
                System.arraycopy(result.scanRecord!!.bytes, byteStart, byteArray, 0, byteLength)
                val hex = bytesToHex(byteArray)
                val hexChars = hex.toCharArray()
                // Rebuild the advertised address in "XX:XX:XX:XX:XX:XX" form
                val addressChars = CharArray(17)
                var index = 0
                byteStart = 0
                while (index < 17) {
                    // Positions 2, 5, 8, 11 and 14 get a colon and the rest take the next hex
                    // digit, so "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
                    if ((index+1)%3==0) {
                        addressChars[index] = ':'
                    } else {
                        addressChars[index] = hexChars[byteStart]
                        byteStart++
                    }
                    index++
                }
                val macAddress = String(addressChars).uppercase()
                // A device matches by the stored address or by the advertised name "BeeTgt"; the
                // new profile uses the device's own reported address.
                if (macAddress == getCurrentHardwareInfo(this@OTAUpdateActivity).macAddress || "BeeTgt" == result.device?.name) {
                    hardwareInfo = RemoteProfile()
                    hardwareInfo.macAddress = result.device?.address!!
                    hardwareInfo.modelNumber = "Realtek"
                    stopScanning()
                    // Removing the pending timeout keeps it from showing the reconnect dialog
                    // after a match.
                    timeoutHandler.removeCallbacksAndMessages(null)
                    // Connecting with progressHandler routes the transfer messages, starting with
                    // 901, to UpdateProgressHandler.
                    deviceConnection = connectionService?.getConnection(hardwareInfo, progressHandler!!)
                }
            }
        }
    }

    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // Masking with 0xFF maps negative bytes to 0..255, so -1 gives "FF" and 10 gives "0A"
            // once it is padded below.
            var thisHexString = Integer.toHexString(b.toInt() and 0xFF)
            if (thisHexString.length == 1) {
                thisHexString = "0$thisHexString"
            }
            sb.append(thisHexString.uppercase())
        }
        return sb.toString()
    }

    /**
     * Shows currentVersion and the target version for the current model side by side.
     */
    private fun refreshVersionViews() {
        val currentVersionValue = findViewById<View>(R.id.tvCVersion) as TextView
        currentVersionValue.text = currentVersion
        val otaVersionValue = findViewById<View>(R.id.tvTVersion) as TextView
        otaVersionValue.text = getTargetVersion()
    }

    /**
     * Removes the pending scan timeout and handler messages, detaches both handlers from the
     * connection and unbinds; exceptions are caught so that super.onDestroy still runs.
     */
    public override fun onDestroy() {
        try {
            timeoutHandler.removeCallbacksAndMessages(null)
            activityHandler?.removeCallbacksAndMessages(null)
            if (deviceConnection != null) {
                connectionService?.forgetConnection(deviceConnection!!, activityHandler!!)
                connectionService?.forgetConnection(deviceConnection!!, progressHandler!!)
            }
            unbindService(connectionListener)
            bleScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * The home button goes to onBackPressed, which does nothing, so the tap is consumed without
     * leaving the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {

                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
