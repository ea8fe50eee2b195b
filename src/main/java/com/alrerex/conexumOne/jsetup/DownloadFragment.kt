/*
 * Runs the download step of device setup: it copies the activity's per-key device lists, asks the
 * connection service for a session bound to a message handler, and then reacts to numbered
 * messages posted to that handler. The flow goes from a battery check to the download command with
 * progress updates, then rebuilds stored scenes so that steps aimed at a matched virtual device
 * are dropped, sends each changed scene in turn, and finally releases the session and advances the
 * activity's stage. A separate timeout handler re-arms a five-second retry on each progress update
 * and is cleared on failure, completion and destroy.
 */
package com.alrerex.conexumOne.jsetup

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.initAlertDialog
import com.alrerex.conexumOne.padToEvenHexUpper
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.SceneKey
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.ConnectionFailDialogCaller
import java.lang.ref.WeakReference

class DownloadFragment : Fragment() {

    companion object {
        /**
         * Watchdog window: the retry fires only if no progress message re-arms it within this many
         * milliseconds.
         */
        private const val CONNECTION_RETRY_DELAY_MS = 5000L
    }

    private lateinit var activity: JAddDeviceActivity
    var connectionService: DeviceConnectionService? = null
        private set
    /**
     * Session returned by the service; it is replaced when the user retries from the
     * connection-fail dialog.
     */
    private var deviceSession: DeviceConnection? = null
    /**
     * Per-key copies of the activity's device lists, passed whole with the download command.
     */
    private val sceneControls: HashMap<String, ArrayList<DeviceRecord>> = hashMapOf()
    /**
     * Scene IDs that still have to be re-sent, consumed first-in-first-out by sendNextScene; the
     * scene step ends only when this is empty.
     */
    private val pendingSceneIds: ArrayList<String> = arrayListOf()
    /**
     * Filtered key lists per scene ID, rebuilt on each 26015 message and read by sendNextScene.
     */
    private var sceneCommands: HashMap<String, List<SceneKey>> = hashMapOf()
    private var messageHandler: Handler? = null
    private var timeoutHandler: Handler? = null

    /**
     * Posted only through scheduleRetry, so at most one copy is queued at a time.
     */
    private val retryRunnable = Runnable {
        deviceSession?.configConnection("retryDownload")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_j_download, container, false) as ViewGroup
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Cleared first so that re-running this callback does not keep entries from an earlier
        // run.
        sceneControls.clear()

        activity = getActivity() as JAddDeviceActivity

        // The handler must exist before getConnection is called, because the session reports back
        // through it.
        connectionService = activity.connectionService
        timeoutHandler = Handler()
        messageHandler = FragmentHandler(this)

        // Копируем списки устройств из активити
        activity.getDeviceCodesByKey().forEach { (key, codes) ->
            val devices = ArrayList<DeviceRecord>()
            // A fresh list per key, so later changes to the activity's lists do not reach
            // sceneControls.
            devices.addAll(codes)
            sceneControls[key] = devices
        }

        val statusText = requireView().findViewById<TextView>(ViewIds.tvProgress)
        statusText.text = getString(R.string.connecting_remote)

        deviceSession = connectionService?.getConnection(
            getCurrentHardwareInfo(activity),
            messageHandler!!
        )
    }

    /**
     * Callbacks are removed before the session is discarded, so no queued retry or message runs
     * against a released session; any exception is logged so that super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            timeoutHandler?.removeCallbacksAndMessages(null)
            messageHandler?.removeCallbacksAndMessages(null)

            deviceSession?.let {
                connectionService?.discardConnection(it, messageHandler!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    /**
     * Runs on the UI thread because it may be called from message handling. OK asks for a new
     * session with the same handler, and No closes the whole activity.
     */
    private fun showConnectDialog() {
        try {
            activity.runOnUiThread {
                val dialog = ConnectionFailDialog().newInstance(object : ConnectionFailDialogCaller {
                    override fun onOkClicked() {
                        deviceSession = connectionService?.getConnection(
                            getCurrentHardwareInfo(activity),
                            messageHandler!!
                        )
                    }

                    override fun onNoClicked() {
                        activity.finish()
                    }
                })
                // Показываем диалог
                dialog.show(activity.supportFragmentManager)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive.
     * Messages are dropped when the fragment is gone or its activity is finishing or destroyed.
     */
    class FragmentHandler(fragment: DownloadFragment) : Handler() {
        private val fragmentRef: WeakReference<DownloadFragment> = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get()
            if (fragment != null) {
                if (!fragment.activity.isFinishing && !fragment.activity.isDestroyed) {

                    val data = msg.data

                    when (msg.what) {
                        901 -> {
                            // Once the connection is ready, the battery level is requested first;
                            // its answer arrives as message 1016.
                            fragment.deviceSession?.sendCommand(1016)
                        }

                        902 -> {
                            // Stops the pending retry so it cannot race with the user's choice in
                            // the dialog.
                            fragment.timeoutHandler?.removeCallbacksAndMessages(null)
                            fragment.showConnectDialog()
                        }

                        903 -> {
                            fragment.timeoutHandler?.removeCallbacksAndMessages(null)
                        }

                        1016 -> {
                            val batteryText = data?.getString("battery")
                            val battery = batteryText?.toInt()

                            // A missing battery value counts as fine and goes straight to the
                            // download. For example, 25 shows the low-battery alert, while 45
                            // starts the download.
                            if (battery != null && battery <= 30) {
                                fragment.showLowBatteryAlert(battery)
                            } else {
                                fragment.sendDownloadCommand()
                            }
                        }

                        260141 -> {
                            // Each progress update pushes the retry back by five seconds, so the
                            // retry fires only after progress stalls.
                            fragment.scheduleRetry()
                            // Mode 106 labels the step as restoring; every other mode labels it as
                            // downloading.
                            if(fragment.activity.mode == 106 ){
                                fragment.view?.findViewById<TextView>(ViewIds.tvProgress)?.text =
                                    "${fragment.getString(R.string.progress_text_restoring)} ${data?.getInt("progress")!!}%"
                            }else{
                                fragment.view?.findViewById<TextView>(ViewIds.tvProgress)?.text =
                                    "${fragment.getString(R.string.progress_text_downloading)} ${data?.getInt("progress")!!}%"
                            }

                            fragment.view?.findViewById<ProgressBar>(ViewIds.progressBar)
                                ?.setProgress(data.getInt("progress"))
                        }

                        26015 -> {
                            if(fragment.activity.mode == 106 ){
                                fragment.view?.findViewById<TextView>(ViewIds.tvProgress)
                                    ?.setText(fragment.getString(R.string.progress_text_restoring) + " 100%")
                            }else{
                                fragment.view?.findViewById<TextView>(ViewIds.tvProgress)
                                    ?.setText(fragment.getString(R.string.progress_text_downloading) + " 100%")
                            }

                            val db = AppDatabase.getDatabase(fragment.activity)!!
                            val scenes = db.historyDao.getScenes(getCurrentHardwareInfo(fragment.activity).macAddress)

                            fragment.sceneCommands = HashMap()
                            fragment.sceneCommands.clear()

                            // Runs once per virtual device. A scene already handled in an earlier
                            // pass is read back from sceneCommands, so each pass filters the
                            // result of the one before.
                            for ((virtualDeviceKey, _) in fragment.activity.allDevices) {
                                for (scene in scenes) {
                                    var keys = if (fragment.sceneCommands.containsKey(scene.sceneId)) {
                                        fragment.sceneCommands[scene.sceneId]
                                    } else {
                                        val db2 = AppDatabase.getDatabase(fragment.activity)!!
                                        db2.favoriteDao.getSceneKeys(scene.macAddress, scene.sceneId)
                                    }

                                    val reorderedKeys = ArrayList<SceneKey>()
                                    if (keys != null) {
                                        var seq = 0
                                        var afterMatch = false

                                        // Type-1 keys for other devices are kept and renumbered. A
                                        // type-1 key matching the current device is dropped, its
                                        // scene is marked pending, and the keys that follow are
                                        // dropped until the next kept type-1 key. For example,
                                        // with current key "5", the list [dev3, delay, dev5,
                                        // delay, dev7] becomes dev3 order 0, delay order 1, dev7
                                        // order 2.
                                        for (key in keys) {
                                            if (key.deviceType == 1) {
                                                if (key.virtualDeviceId != virtualDeviceKey) {
                                                    // The order field is set on the shared SceneKey
                                                    // object itself, so a later pass renumbers the same
                                                    // objects.
                                                    key.order = seq.toString()
                                                    reorderedKeys.add(key)
                                                    afterMatch = false
                                                    seq++
                                                } else {
                                                    if (!fragment.pendingSceneIds.contains(key.sceneId)) {
                                                        fragment.pendingSceneIds.add(key.sceneId)
                                                    }
                                                    afterMatch = true
                                                }
                                            } else if (!afterMatch) {
                                                key.order = seq.toString()
                                                reorderedKeys.add(key)
                                                seq++
                                            }
                                        }
                                    }

                                    fragment.sceneCommands[scene.sceneId] = reorderedKeys
                                }
                            }

                            // No scene referenced a matched device, so the step ends here: the bar
                            // is filled, the spinner hidden, the retry cancelled, the session
                            // released, and the activity moves on.
                            if (fragment.pendingSceneIds.isEmpty()) {
                                fragment.view?.findViewById<ProgressBar>(ViewIds.progressBar)?.progress = 100
                                val spinner = fragment.requireView().findViewById<ProgressBar>(ViewIds.progressBar2)
                                spinner.visibility = View.INVISIBLE

                                fragment.timeoutHandler?.removeCallbacksAndMessages(null)
                                fragment.connectionService?.discardConnection(
                                    fragment.deviceSession!!,
                                    fragment.messageHandler!!
                                )

                                fragment.activity.advanceStage()
                            } else {
                                fragment.sendNextScene()
                            }
                        }

                        // Follows each scene send: it either sends the next pending scene or
                        // finishes exactly as in the 26015 branch.
                        2605 -> {
                            if (fragment.pendingSceneIds.isEmpty()) {
                                fragment.view?.findViewById<ProgressBar>(ViewIds.progressBar)?.progress = 100
                                val spinner = fragment.requireView().findViewById<ProgressBar>(ViewIds.progressBar2)
                                spinner.visibility = View.INVISIBLE

                                fragment.timeoutHandler?.removeCallbacksAndMessages(null)
                                fragment.connectionService?.discardConnection(
                                    fragment.deviceSession!!,
                                    fragment.messageHandler!!
                                )

                                fragment.activity.advanceStage()
                            } else {
                                fragment.sendNextScene()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Not cancelable, so the user has to press OK. At 10 or below the flow goes back; from 11 to
     * 30 the download continues.
     */
    fun showLowBatteryAlert(level: Int) {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setMessage(
            if (level <= 10) R.string.alert_msg_noBattery else R.string.alert_msg_lowBattery
        )
        builder.setPositiveButton(getString(R.string.OK)) { _, _ ->
            if (level <= 10) {
                activity.handleBackNavigation()
            } else {
                sendDownloadCommand()
            }
        }

        val alertDialog = builder.create()
        alertDialog.show()

        try {
            // Styling is applied after show(); a failure there is only logged and the dialog stays
            // usable.
            initAlertDialog(activity, alertDialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendDownloadCommand() {
        val hardwareInfo = getCurrentHardwareInfo(activity)

        // Для модели BW8492 загрузка пропускается
        if (hardwareInfo.modelNumber == "BW8492") {
            Log.d("8492test", "skip download")
            // Posting 26015 directly skips the download but still runs the scene rebuild step.
            messageHandler?.sendEmptyMessage(26015)
            return
        }

        scheduleRetry()

        // The default key is preferred, then the current key, else 1. A non-numeric key throws, is
        // logged, and leaves the value as it was before that parse.
        var defaultDeviceId = 1
        try {
            val defaultKey = activity.getDefaultDeviceKey()
            val currentKey = activity.getCurrentKey()

            if (defaultKey.isNotEmpty()) {
                defaultDeviceId = defaultKey.toInt()
            } else if (currentKey.isNotEmpty()) {
                defaultDeviceId = currentKey.toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.d("addDeviceDebug", "activeDeviceId : $defaultDeviceId")

        // Mode 101 sends download command 260113, and every other mode sends 260112.
        if (activity.mode == 101) {
            deviceSession?.sendCommand(260113, null, defaultDeviceId, null, sceneControls)
        } else {
            deviceSession?.sendCommand(260112, null, defaultDeviceId, null, sceneControls)
        }
    }

    fun sendNextScene() {
        // Throws if the list is empty; the callers only reach it after checking that it is not.
        val sceneId = pendingSceneIds.removeAt(0)
        val keys = sceneCommands[sceneId]!!

        // The payload starts with "0" plus the scene ID, then the key count in hex through
        // padToEvenHexUpper; for example, 3 keys gives "3" before padding.
        val hexId = "0$sceneId"

        val spaAsHex = StringBuilder()
        spaAsHex.append(hexId)

        spaAsHex.append(activity.padToEvenHexUpper(keys.size.toString(16)))

        // Текстовое описание сцены, нигде не используется
        var sceneDescription = ""
        for (key in keys) {
            when (key.deviceType) {
                1 -> {
                    // A type-1 step is the device ID and key ID in hex, followed by the fixed text
                    // "0064".
                    spaAsHex.append(activity.padToEvenHexUpper(key.virtualDeviceId.toInt().toString(16)))
                        .append(activity.padToEvenHexUpper(key.keyId.toInt().toString(16)))
                        .append("0064")
                    sceneDescription += " Device-" + key.virtualDeviceId + "-Key[" + key.keyId + "] "
                }

                2 -> {
                    // A type-2 step is "0000" followed by the delay in milliseconds, with keyId
                    // taken as seconds. For example, "1.5" becomes 1500, which is "5dc" before
                    // padding.
                    spaAsHex.append("0000")
                        .append(activity.padToEvenHexUpper((key.keyId.toDouble() * 1000).toInt().toString(16)))
                    sceneDescription += " Delay[" + key.keyId + "] "
                }
            }
        }

        // The handler's 2605 branch then continues with the next pending scene.
        deviceSession?.sendCommand(2605, spaAsHex.toString())
    }

    fun scheduleRetry() {
        // Clears any earlier posting first, so repeated calls keep a single pending retry five
        // seconds from the latest call.
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler?.postDelayed(retryRunnable, CONNECTION_RETRY_DELAY_MS)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
