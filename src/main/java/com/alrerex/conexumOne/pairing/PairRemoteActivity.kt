/*
 * Pairs a remote over Bluetooth LE, then registers it with the server. Each step is a numbered
 * stage passed to runStage: 1 scans, 2 connects, 3 reads data from the remote through commands, 4
 * logs in for a token, 7 fetches the hardware configuration and 8 opens the next screen, while 5
 * only leads into 4. Replies from the connection arrive as messages on ActivityHandler, which fill
 * pairingInfo and advance the stage. A shared 15-second timeout turns a stalled stage into a
 * failure screen, and the button reruns the stage left in stage.
 */
package com.alrerex.conexumOne.pairing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.AlertOTAUpdateActivity
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.network.TokenResponse
import com.alrerex.conexumOne.sync.HardwareSync

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import java.lang.ref.WeakReference

class PairRemoteActivity : AppCompatActivity(){
    /**
     * Counts failures at stages 2 and 3. From the third such failure on, the screen shows the
     * reconnect message and the support link.
     */
    private var reconnectAttempts = 0
    private var bleScanner: BluetoothLeScanner? = null
    /**
     * Collects the remote's data across stages: MAC address and remote id from the scan, then
     * model, master key, hardware version, token and remote name. The whole object is what gets
     * stored in the database.
     */
    private var pairingInfo: RemoteProfile? = RemoteProfile()
    private var connection: DeviceConnection? = null
    /**
     * Stays null until onServiceConnected runs. bindService is asynchronous, so this may still be
     * null right after onCreate.
     */
    var connectionService: DeviceConnectionService? = null
    private var activityHandler: Handler? = null
    private var remoteName: String? = null

    private var statusAnimation: AnimationDrawable? = null
    /**
     * The stage the timeout and the retry button act on. Failure screens may overwrite it so that
     * a retry restarts at an earlier stage.
     */
    private var stage = 1
    private var timeoutHandler = Handler()
    /**
     * Only chooses which action name is sent to analytics at stage 8.
     */
    private var bySwitchRemote: Boolean = false

    private var pairResult: TokenResponse? = null
    private val btnOthers by lazy { findViewById<Button>(R.id.btnOthers) }
    private val ivRemote by lazy { findViewById<ImageView>(R.id.ivRemote) }
    private val ivStatus by lazy { findViewById<ImageView>(R.id.ivStatus) }
    private val imageView3 by lazy { findViewById<View>(R.id.imageView3) }
    private val loading by lazy { findViewById<View>(R.id.loading) }
    private val tvMessage by lazy { findViewById<TextView>(R.id.tvMessage) }
    private val tvTitle by lazy { findViewById<TextView>(R.id.tvTitle) }
    private val tvUrl by lazy { findViewById<TextView>(R.id.tvUrl) }
    /**
     * Shows the failure screen for whatever stage is current when the 15-second delay posted by
     * runStage runs out.
     */
    private var timeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            runStage(stage, false)
        }
    }
    /**
     * Stage 1 starts immediately, which means scanning begins before the service is bound. The
     * button later reruns whatever stage the last failure left in stage.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair_remote)
        activityHandler = ActivityHandler(this)
        bySwitchRemote = intent.getBooleanExtra("bySwitchRemote", false)

        // bleScanner is null when Bluetooth is off. startScan and stopScan then do nothing.
        bleScanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner

        val serviceIntent = Intent(applicationContext, DeviceConnectionService::class.java)

        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE)

        runStage(stage)

        btnOthers.setOnClickListener {
            runStage(stage)
        }

        // Clears the OTA flag left over from an earlier pairing. Stage 8 sets it again.
        LocalPrefs(this).setPairOta(false)

        try {
            tvUrl.text = getString(R.string.jasco_support_url)
            Linkify.addLinks(tvUrl, Linkify.WEB_URLS)
            tvUrl.setMovementMethod(LinkMovementMethod.getInstance())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handler messages and the pending timeout are removed first, so no stage can run on the
     * destroyed activity. Only then is the connection released, the service unbound and the scan
     * stopped.
     */
    override fun onDestroy() {
        try {
            timeoutHandler.removeCallbacksAndMessages(null)
            activityHandler?.removeCallbacksAndMessages(null)
            if (connection != null) connectionService?.forgetConnection(connection!!, activityHandler!!)
            unbindService(serviceConnection)
            bleScanner?.stopScan(scanCallback)
        } catch (e: Exception) {e.printStackTrace() }
        super.onDestroy()
    }

    /**
     * With result true, the method shows the busy screen and starts the work for newStage. With
     * false, it shows that stage's failure screen instead. Stages 3, 4 and 7 finish
     * asynchronously, through handler messages or worker threads, and each calls runStage again.
     */
    private fun runStage(newStage: Int, result: Boolean = true) {
        stage = newStage
        Log.d("runStage", "runStage $stage result:$result")

        // Every call restarts a single 15-second (15 * 1000 ms) timeout. A stage that makes no
        // progress in that time calls runStage(stage, false). The timeout also cancels any failure
        // posted earlier on this handler, such as the one from onScanFailed.
        timeoutHandler.removeCallbacksAndMessages(null)
        timeoutHandler.postDelayed(timeoutRunnable, 15 * 1000)

        if (result) {
            runOnUiThread {
                tvTitle.text = ""
                loading.visibility = View.VISIBLE
                ivStatus.visibility = View.INVISIBLE
                btnOthers.visibility = View.INVISIBLE
                tvUrl.visibility = View.INVISIBLE
                ivRemote.visibility = View.VISIBLE
                imageView3.visibility = View.VISIBLE
                ivRemote?.setImageResource(R.drawable.ge_remote_6_b)
            }
            when (newStage) {
                1 -> {
                    // A matching advertisement makes scanCallback call runStage(2).
                    startScan()
                    tvMessage.text = getString(R.string.pair_text_scanning)
                }
                2 -> {
                    connectToRemote()
                    tvMessage.text = getString(R.string.pair_text_remoteFound) + "\n" + remoteName
                }
                3 -> {
                    tvMessage.text = getString(R.string.pairing_pair)
                    // The command is sent 1.5 s later. The remote's reply, message 10261, starts
                    // the chain 10261, then 198, then 1131 in ActivityHandler.
                    connection?.configConnection("bondSuccess")
                    activityHandler?.let {
                        connection?.let {
                            activityHandler!!.postDelayed(object : Runnable {
                                override fun run() {
                                    connection?.sendCommand(10261)
                                }
                            }, 1500)
                        }
                    }
                }
                4 -> {
                    tvMessage.text = getString(R.string.pairing_verify)
                    // Cancels the timeout because the login request can take longer than 15 s. Its
                    // own failure path shows the error instead.
                    timeoutHandler.removeCallbacksAndMessages(null)
                    AsyncTask.execute(object : Runnable {
                        override fun run() {
                            val api = ConexumApi(this@PairRemoteActivity)
                            pairResult =
                                api.login(pairingInfo?.getMasterKey()!!, pairingInfo?.getRemoteId()!!)
                            Log.d("rsp", pairResult?.statusCode.toString() + "")
                            // A null response means the request failed, another code that the
                            // login was refused. The failure screen is posted to the main thread
                            // because this runs on a worker.
                            if (pairResult == null || pairResult!!.statusCode != 200) {
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        runStage(stage, false)
                                    }
                                })
                                return
                            }

                            if (pairResult != null && pairResult!!.statusCode == 200) {
                                // On success, the token joins the profile and the profile is
                                // saved. The remote's MAC address becomes the current remote
                                // before moving on to stage 7, still on the worker thread.
                                pairingInfo?.setToken(pairResult?.token)

                                AppDatabase.getDatabase(this@PairRemoteActivity)?.settingDao
                                    ?.insertSetting(pairingInfo!!)

                                val prefs = LocalPrefs(this@PairRemoteActivity)
                                prefs.setCurrentRemoteAddress(pairingInfo!!.getMacAddress())
                                runStage(7)
                            }
                        }
                    })
                }
                // Reached from message 1131 after the connection has been released. It only
                // cancels the timeout and passes control to stage 4.
                5 -> {
                    timeoutHandler.removeCallbacksAndMessages(null)
                    runStage(4)
                }
                7 -> {
                    AsyncTask.execute(object : Runnable {
                        override fun run() {
                            val response = ConexumApi(this@PairRemoteActivity).fetchHardwareConfig(
                                getCurrentHardwareInfo(this@PairRemoteActivity)
                            )
                            // A failed fetch shows the stage 7 failure screen. Retrying from there
                            // repeats only this fetch and keeps the token that was already saved.
                            if (!response.isSuccess) {
                                runOnUiThread { runStage(7, false) }
                                return
                            }

                            val devices = response.deviceList
                            // An empty remote name from the server falls back to the display name,
                            // and a non-empty one is used as is. A null name matches neither
                            // branch, so pairingInfo keeps its previous name.
                            if (response.hardwareInfo.getRemoteName()?.length == 0
                            ) {
                                pairingInfo?.setRemoteName(response.hardwareInfo.getDisplayName());
                            } else if ((response.hardwareInfo.getRemoteName()?.length ?: 0) > 0
                            ) {
                                pairingInfo?.setRemoteName(response.hardwareInfo.getRemoteName());
                            }

                            // The profile is saved a second time so that the stored row includes
                            // the name chosen above.
                            AppDatabase.getDatabase(this@PairRemoteActivity)?.settingDao
                                ?.insertSetting(pairingInfo!!)

                            HardwareSync.saveHardwareSync(
                                pairingInfo ?: response.hardwareInfo,
                                this@PairRemoteActivity,
                                devices,
                                response.sceneList
                            )

                            runStage(8)
                        }
                    })
                }
                // Runs on the UI thread because it is reached from the stage 7 worker. Both
                // branches finish this activity, so pairing ends here.
                8 -> {
                    runOnUiThread {
                        if (bySwitchRemote) {
                            AnalyticsLogger(
                                this@PairRemoteActivity,
                                getCurrentHardwareInfo(this@PairRemoteActivity)
                            ).logSupportAction("SwitchRemote")
                        } else {
                            AnalyticsLogger(
                                this@PairRemoteActivity,
                                getCurrentHardwareInfo(this@PairRemoteActivity)
                            ).logSupportAction("RegisterRemote")
                        }
                        // The OTA flag and the screen that opens both depend on whether an update
                        // exists for this hardware version and model.
                        if (DeviceHelper.isUpdateAvailable(
                                pairingInfo?.getHardwareVersion(),
                                pairingInfo?.getModelNumber()
                            )
                        ) {
                            LocalPrefs(this@PairRemoteActivity).setPairOta(true)
                            startActivity(
                                Intent(this@PairRemoteActivity, AlertOTAUpdateActivity::class.java)
                                    .putExtra("PairOTA", true)
                            )
                            finish()
                        } else {
                            LocalPrefs(this@PairRemoteActivity).setPairOta(false)
                            startActivity(Intent(this@PairRemoteActivity, PairCompleteActivity::class.java))
                            finish()
                        }
                    }
                }
            }
        } else {
            // The failure screen is not timed out. The timeout posted a few lines above is removed
            // again, and the connection is released before the error is shown.
            timeoutHandler.removeCallbacksAndMessages(null)
            connectionService?.forgetConnection(connection, activityHandler)
            btnOthers.visibility = View.VISIBLE

            loading.visibility = View.INVISIBLE
            ivStatus.setImageDrawable(getDrawable(R.drawable.ic_warning))
            ivStatus.visibility = View.VISIBLE
            tvUrl.visibility = View.INVISIBLE
            ivRemote.visibility = View.INVISIBLE
            imageView3.visibility = View.INVISIBLE

            tvTitle.visibility = View.VISIBLE
            updateAnimation(newStage)
            when (newStage) {
                1 -> {
                    stopScan()
                    btnOthers.text = getString(R.string.Next)
                    tvTitle.text = getString(R.string.Error)
                    tvMessage.text = getString(R.string.rescan_message)
                }
                // Both connection stages fall back to stage 2, so Next reconnects to the device
                // that was already found instead of scanning again. For example, with
                // reconnectAttempts at 2, the reconnect message and link are shown and the count
                // becomes 3.
                2, 3 -> {
                    stage = 2
                    if (connection != null && connectionService != null) connectionService?.forgetConnection(
                        connection!!,
                        activityHandler!!
                    )
                    btnOthers.text = getString(R.string.Next)
                    tvTitle.text = getString(R.string.Error)
                    if (reconnectAttempts >= 2) {
                        tvMessage.text = getString(R.string.reconnect_message)
                        tvUrl.visibility = View.VISIBLE
                    } else tvMessage.text = getString(R.string.rescan_message)
                    reconnectAttempts++
                }
                // stage stays 4, so Retry runs the login again with the same master key and remote
                // id.
                4 -> {
                    btnOthers.text = getString(R.string.Retry)
                    tvTitle.text = getString(R.string.network_fail_title)
                    tvMessage.text = getString(R.string.network_fail_message)
                }
                5 -> {
                    btnOthers.text = getString(R.string.Next)
                    tvTitle.text = getString(R.string.Error)
                    tvMessage.text = getString(R.string.rescan_message)
                    // After a failure at stage 5, the next press goes back to scanning.
                    stage = 1
                }
                7 -> {
                    btnOthers.text = getString(R.string.Retry)
                    tvTitle.text = getString(R.string.network_fail_title)
                    tvMessage.text = getString(R.string.network_fail_message)
                    stage = 7
                }
            }
        }
    }

    /**
     * Clears any old bond with the found address first. The connection is requested from the
     * service 2 s later, with activityHandler as the receiver of its messages, and stays null if
     * the service is not bound by then.
     */
    private fun connectToRemote() {
        clearBond(pairingInfo?.getMacAddress())
        activityHandler?.let {
            activityHandler!!.postDelayed(object : Runnable {
                override fun run() {
                    connection = if (connectionService!= null) {
                        connectionService!!.getConnection(pairingInfo!!, activityHandler!!)
                    } else {
                        null
                    }
                    connection?.configConnection("requestNotification", false)
                    connection?.configConnection("allowRetry", false)
                }
            }, 2000)
        }

    }

    /**
     * Only fills in connectionService. A disconnect does not clear the field.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName?,
            binder: IBinder?
        ) {
            val innerBinder = binder as DeviceConnectionService.ConnectionBinder
            connectionService = innerBinder.service
        }

        override fun onServiceDisconnected(className: ComponentName?) {}
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            Log.d("scanError", "error code:$errorCode")
            // Goes through timeoutHandler, so a runStage call within the 500 ms cancels this
            // failure.
            timeoutHandler.postDelayed(object : Runnable {
                override fun run() {
                    runStage(1, false)
                }
            }, 500)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            // Devices whose name contains "BLE" or "Fan" are skipped before their advertising
            // record is checked.
            if (result.device.getName() != null && (result.device.getName()
                    .contains("BLE") || result.device.getName().contains("Fan"))
            ) return

            // The remote is recognised by a fixed byte sequence in its advertising record
            if (result.scanRecord != null && result.scanRecord!!.bytes != null &&
                bytesToDecimalText(result.scanRecord!!.bytes)
                    .contains("17 7 1 109 117 120 101 110 111 67 32 99 101 116 111 109 101 82")
            ) {
                // The remote id is the MAC address without colons, so "AA:BB:CC:DD:EE:FF" becomes
                // "AABBCCDDEEFF". The scan stops before stage 2 so that further results cannot
                // start stage 2 again.
                pairingInfo?.setMacAddress(result.device.address)
                pairingInfo?.setRemoteId(pairingInfo?.getMacAddress()?.replace(":", ""))
                remoteName = result.device.getName()
                stopScan()
                runStage(2)
            }
        }
    }

    /**
     * Scanning only starts when an adapter exists and is enabled. Otherwise nothing happens, and
     * the 15-second timeout later shows the stage 1 failure.
     */
    private fun startScan() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            val bleAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bleAdapter.isEnabled) bleScanner?.startScan(scanCallback)
        }
    }

    private fun stopScan() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            val bleAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bleAdapter.isEnabled) bleScanner?.stopScan(scanCallback)
        }
    }

    /**
     * A null or empty address skips the call. An exception from the reflective call is printed and
     * does not stop pairing.
     */
    private fun clearBond(macAddress: String?) {
        val manager =
            getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?
        if (manager != null && macAddress != null && macAddress != ""){
            try {
                val adapter = manager.adapter
                val device = adapter.getRemoteDevice(macAddress)
                // removeBond is not public API, so it is called through reflection
                device.javaClass.getMethod("removeBond").invoke(device)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep it alive.
     * Messages arriving while it is finishing or destroyed are ignored.
     */
    class ActivityHandler internal constructor(activity: PairRemoteActivity) :
        Handler() {
        private val activityRef: WeakReference<PairRemoteActivity?>

        init {
            activityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            if (activity != null) {
                if (activity.isFinishing || activity.isDestroyed) return
                val data = msg.getData()
                when (msg.what) {
                    // Each reply stores one field in pairingInfo and sends the next command: 10261
                    // gives the model and sends 198, 198 gives the master key and sends 1131, and
                    // 1131 gives the hardware version and ends the exchange.
                    198 -> {
                        activity.pairingInfo?.setMasterKey(data?.getString("masterKey"))
                        activity.connection?.sendCommand(1131)
                    }
                    10261 -> {
                        activity.pairingInfo?.setModelNumber(data?.getString("remoteModel"))
                        activity.connection?.sendCommand(198)
                    }
                    1131 -> {
                        activity.pairingInfo?.setHardwareVersion(data?.getString("firewareVersion"))
                        // activity.connection must be non-null here, or the !! throws.
                        if (activity.connectionService != null) activity.connectionService
                            ?.forgetConnection(activity.connection!!, activity.activityHandler!!)
                        activity.runStage(5)
                    }
                    // 901 starts stage 3, and 902 shows the connection failure for stage 2.
                    901 ->
                        activity.runStage(3)
                    902 ->{
                        activity.runStage(2,false)
                    }
                }
            }
        }
    }

    /**
     * Appends each byte as a signed decimal followed by a space. For example, bytes 17 and -1 give
     * "17 -1 ". The scan callback matches its pattern against this text. The capacity of size * 2
     * is only an initial hint, and the builder grows as needed.
     */
    fun bytesToDecimalText(bytes: ByteArray): String {
        val text = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            text.append(b).append(" ")
        }
        return text.toString()
    }

    /**
     * Stops the previous animation before a new image replaces it. Stages 1, 2, 3 and 5 start the
     * animated drawable, stages 4 and 7 show the still image, and any other stage leaves the image
     * unchanged.
     */
    private fun updateAnimation(animState: Int) {
        if (statusAnimation != null) statusAnimation!!.stop()
        when (animState) {
            1, 2, 3, 5 -> {
                ivRemote?.setImageResource(R.drawable.anim_ge_black_ok_f)
                statusAnimation = ivRemote?.getDrawable() as AnimationDrawable
                statusAnimation?.start()
            }
            4, 7 -> {
                ivRemote?.setImageResource(R.drawable.ge_remote_6_b)
            }
        }
    }

    /**
     * The toolbar's home button is handled the same way as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


}
