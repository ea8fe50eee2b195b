/*
 * Runs a remote code-matching conversation for an IR device and relays each suggested code to the
 * connected hardware. retryScan opens the conversation and sends "STAND". submitCode then posts
 * each answer ("STAND", "YES", "NO", "SKIP") and branches on the returned action: "continue"
 * rebuilds the step list and sends the last step's code, "result" builds key records and advances
 * the activity, and "end" shows the not-found stage. Network calls run on AsyncTask threads, and
 * every view change is posted to the activity's UI thread. SmartSearchHandler feeds connection
 * messages back into the same flow. onActivityCreated must run first, because every other method
 * reads the activity, handler and client it sets; onDestroyView tears them down.
 */
package com.alrerex.conexumOne.jsetup

import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.OptionActivity
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.connectionFailDialogBuilder
import com.alrerex.conexumOne.deviceConnectionFailDialogBuilder
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.model.DeviceInfo
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.network.ConexumApi
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class SmartSearchFragment : Fragment() {

    /**
     * Assigned in onActivityCreated; any method that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainActivity: JAddDeviceActivity
    /**
     * The same instance is handed to getConnection and later to discardConnection, so it must not
     * be replaced between the two calls.
     */
    private var handler: Handler? = null
    private var connectionService: DeviceConnectionService? = null
    private var connection: DeviceConnection? = null
    /**
     * Rebuilt from scratch on each "continue" response, and given one extra marker entry on
     * "result" or "end". It is written from background threads.
     */
    private val steps = ArrayList<DeviceInfo>()
    /**
     * Cleared and refilled on each "result" response, then handed to KeyMapper.
     */
    private var keyItems = ArrayList<DeviceRecord>()
    /**
     * Set to the last entry of steps after a "continue". Its code is sent to the device, and
     * handler message 26015 reads its address to look up the brand label.
     */
    private var currentStep: DeviceInfo? = null
    private lateinit var btnAnimation: Animation
    /**
     * Conversation id from a successful startIrConversation; cleared in onDestroyView. submitCode
     * requires it to be non-null, and message 901 starts a scan only while it is null.
     */
    private var sessionToken: String? = null
    /**
     * Last action returned by the server. The Yes, No and Skip buttons send answers only while it
     * is "continue"; any other value, including null before the first response, makes Yes restart
     * the scan and No leave the search.
     */
    private var action: String? = null
    /**
     * True from onDestroyView until the next onActivityCreated; the handler drops every message
     * while it is set.
     */
    private var destroyed = false
    /**
     * Nulled in onDestroyView, so background tasks that start afterwards skip their work through
     * the ?.let.
     */
    private var requestClient: ConexumApi? = null

    /**
     * Posts to the UI thread, so background tasks can call it directly.
     */
    private fun setActivityBusy(busy: Boolean) {
        mainActivity.runOnUiThread(object: Runnable {
            override fun run() {
                if (busy)
                    mainActivity.showLoading(true)
                else
                    mainActivity.showLoading(false)
            }
        })
    }

    /**
     * Used for handler message 902. It hides the loading indicator and shows a dialog whose only
     * button performs a back press.
     */
    private fun showExitDialog() {
        mainActivity.runOnUiThread( object : Runnable {
            override fun run() {
                setActivityBusy(false)
                deviceConnectionFailDialogBuilder(mainActivity).setNegativeButton(R.string.OK,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            mainActivity.onBackPressed()
                        }

                    }).create().show()
            }

        })

    }

    /**
     * Used when sendConversationAnswer fails. Retry resends the same code under the same
     * sessionToken instead of restarting the conversation.
     */
    private fun showRetryPrompt(statusCode: Int, errorMsg: String, code: String) {
        mainActivity.runOnUiThread(RetryDialogTask(statusCode, errorMsg, code))
    }

    /**
     * Captures the failed code, so the Retry button can resubmit exactly that answer.
     */
    private inner class RetryDialogTask(private val statusCode: Int, private val message: String, private val code: String) : Runnable {
        override fun run() {
            connectionFailDialogBuilder(mainActivity, statusCode, message)
                .setPositiveButton(R.string.Retry, RetryClickListener())
                .setNegativeButton(R.string.Cancel, OptionsClickListener())
                .create().show()
        }

        private inner class RetryClickListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                submitCode(code)
            }
        }

        private inner class OptionsClickListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                startActivity(Intent(mainActivity, OptionActivity::class.java))
            }
        }
    }

    /**
     * Used when startIrConversation fails. Retry calls retryScan and opens a new conversation,
     * because no session exists to answer into.
     */
    private fun showErrorDialog(statusCode: Int, errorMsg: String) {
        mainActivity.runOnUiThread(object : Runnable {
            override fun run() {
                connectionFailDialogBuilder(mainActivity, statusCode, errorMsg)
                    .setPositiveButton(R.string.Retry, object: DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            retryScan()
                        }
                    })
                    .setNegativeButton(R.string.Cancel, object: DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            startActivity(Intent(mainActivity, OptionActivity::class.java))
                        }
                    })
                    .create().show()
            }
        })
    }

    /**
     * Shows the busy stage, then sends the answer on a background thread. A null response or a
     * null requestClient ends the task without any UI change, so stage 0 stays on screen. The busy
     * stage also stays after a "continue" until a handler message changes the stage.
     */
    private fun submitCode(code: String) {
        showStep(0)
        AsyncTask.execute(object: Runnable {
            override fun run() {
                requestClient?.let { client ->
                    val deviceInfo = getCurrentHardwareInfo(mainActivity)
                    // Precondition: retryScan must have stored a conversation id first, otherwise
                    // the !! throws on the background thread.
                    val cvId = sessionToken!!
                    val response = client.sendConversationAnswer(deviceInfo, cvId, code)
                    response?.let { res ->
                        if (!res.isSuccess) {
                            showRetryPrompt(res.statusCode, res.message, code)
                        } else {
                            val json = res.json
                            // Stored before the branch so the button listeners see the new action.
                            // An action other than the three handled values runs no branch and
                            // changes nothing else.
                            action = json["action"].toString()
                            when (action) {
                                "continue" -> {
                                    // Rebuild the step list
                                    steps.clear()
                                    // Each step object must carry every field read below, or
                                    // org.json throws JSONException. The "codes" string must also
                                    // parse as an Int, or toInt throws NumberFormatException.
                                    val stepsArray = JSONArray(json["steps"].toString())
                                    for (i in 0 until stepsArray.length()) {
                                        val step = stepsArray.getJSONObject(i)

                                        // The status object is optional; without it the five st*
                                        // fields of the DeviceInfo are null.
                                        val statusObj = if(step.has("status")) JSONObject(step.get("status").toString()) else null

                                        val newDeviceInfo = DeviceInfo(
                                            step.getString("codes").toInt(),
                                            step.getString("codeNums"),
                                            step.getString("keyName"),
                                            step.getString("keyId"),
                                            step.getString("layoutType"),
                                            step.getString("irData"),
                                            step.getString("answer"),
                                            statusObj?.getString("stFan"),
                                            statusObj?.getString("stMode"),
                                            statusObj?.getString("stPower"),
                                            statusObj?.getString("stSwing"),
                                            statusObj?.getString("stTemp"),
                                            step.getString("region"),
                                            step.getBoolean("isLast")
                                        )
                                        steps.add(newDeviceInfo)
                                    }

                                    // Update the current step
                                    currentStep = steps[steps.lastIndex]

                                    // Send the code of the current step
                                    val optionalArgs: HashMap<String, String> = HashMap()
                                    // The step's code goes under the key "1", and the model number
                                    // is converted by DeviceHelper.parseCodeNumber. If connection
                                    // is null, the command is skipped.
                                    optionalArgs.set("1", currentStep?.code!!)
                                    connection?.sendCommand(
                                        26011,
                                        null,
                                        DeviceHelper.parseCodeNumber(getCurrentHardwareInfo(mainActivity).modelNumber!!),
                                        optionalArgs)
                                }
                                "result" -> {
                                    // Clear key items
                                    keyItems.clear()
                                    // Parse result
                                    val codeInfo = DeviceInfo()
                                    // A marker entry: address "result", name holds the server's
                                    // codeNum, and code holds its region.
                                    codeInfo.address = "result"
                                    codeInfo.name = json["codeNum"].toString()
                                    codeInfo.code = json["region"].toString()
                                    // Add the code info to the list
                                    steps.add(codeInfo)

                                    // Now parse the key set data
                                    val type = json.getString("layoutType")
                                    // layoutType names the sibling field that holds the key set as
                                    // a JSON string. For example, "AV" reads json["AV"] and parses
                                    // it into item.
                                    val data = json.getString(type)
                                    val item = JSONObject(data)

                                    // A type other than "AV" or "AC" leaves keyItems empty, and
                                    // the code below still builds entries from the empty list.
                                    when(type) {
                                        "AV" -> { // AV Set
                                            val irData = JSONArray(item["irData"].toString())
                                            val keyIds = JSONArray(item["keyId"].toString())

                                            // The arrays are parallel by index: irData[i] pairs
                                            // with keyId[i]. If keyId is shorter, get(i) throws
                                            // JSONException.
                                            for (i in 0 until irData.length()) {
                                                val deviceRecord = DeviceRecord()
                                                deviceRecord.codeNum = codeInfo.name
                                                deviceRecord.codeType = type // AC/AV
                                                deviceRecord.irData = irData.get(i).toString()
                                                deviceRecord.keyId = keyIds.get(i).toString()
                                                keyItems.add(deviceRecord)
                                            }
                                        }
                                        "AC" -> { // Air Conditioner
                                            val irData = JSONArray(item["irData"].toString())
                                            val keyIds = JSONArray(item["keyId"].toString())
                                            val fanStatus = JSONArray(item["stFan"].toString())
                                            val powerStatus = JSONArray(item["stPower"].toString())
                                            val tempStatus = JSONArray(item["stTemp"].toString())
                                            val modeStatus = JSONArray(item["stMode"].toString())
                                            val swingStatus = JSONArray(item["stSwing"].toString())
                                            // Every st* array must be as long as irData.
                                            for (i in 0 until irData.length()) {
                                                val deviceRecord = DeviceRecord()
                                                deviceRecord.codeNum = codeInfo.name
                                                deviceRecord.codeType = type // AC/AV
                                                deviceRecord.irData = irData.get(i).toString()
                                                deviceRecord.keyId = keyIds.get(i).toString()
                                                deviceRecord.stFan = fanStatus.get(i).toString()
                                                deviceRecord.stMode = modeStatus.get(i).toString()
                                                deviceRecord.stPower = powerStatus.get(i).toString()
                                                deviceRecord.stTemp = tempStatus.get(i).toString()
                                                deviceRecord.stSwing = swingStatus.get(i).toString()
                                                keyItems.add(deviceRecord)
                                            }
                                        }
                                    }
                                    // Update the user device info
                                    val currentDevice = mainActivity.currentDevice
                                    // The !! holds because name was set from toString() above,
                                    // which never returns null.
                                    currentDevice.codeNum = codeInfo.name!!
                                    // Convert the key items into key entries
                                    val keyMapper = KeyMapper(getCurrentHardwareInfo(mainActivity).modelNumber!!, keyItems, mainActivity.currentDevice.region, mainActivity.currentDevice.categoryId)
                                    val keyEntries = keyMapper.buildEntries(getCurrentHardwareInfo(mainActivity), mainActivity.currentDevice)
                                    mainActivity.currentDeviceCodes = keyEntries
                                    setActivityBusy(false)
                                    // advanceStage touches views, so it is posted to the UI thread
                                    // from this background task.
                                    mainActivity.runOnUiThread { mainActivity.advanceStage() }
                                }
                                "end" -> {
                                    // A marker for a failed search. Stage 3 shows the fail title
                                    // with Yes and No; since action is now "end", Yes restarts the
                                    // scan and No leaves.
                                    val codeInfo = DeviceInfo()
                                    codeInfo.address = "end"
                                    codeInfo.name = "Code not found"
                                    // Add the code info to the list
                                    steps.add(codeInfo)

                                    showStep(3)
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Opens a new conversation and, on success, stores its id and answers "STAND". submitCode
     * starts its own background task, so the two requests run one after the other.
     */
    fun retryScan() {
        showStep(0)
        AsyncTask.execute(object: Runnable {
            override fun run() {
                requestClient?.let { client ->
                    val deviceInfo = getCurrentHardwareInfo(mainActivity)
                    val response = client.startIrConversation(deviceInfo, mainActivity.currentDevice)
                    response?.let { res ->
                        if (res.isSuccess) {
                            sessionToken = res.cvId
                            submitCode("STAND")
                        } else {
                            showErrorDialog(res.statusCode, res.message)
                        }
                    }
                }
            }
        })
    }

    /**
     * Stage 0 hides everything and shows loading. Stage 1 shows the test, skip and title views
     * with loading hidden. Stage 2 also shows Yes and No, and stage 3 sets the fail title with Yes
     * and No. It must run on the UI thread. Any other stage value only stops the animation.
     * Exceptions, such as requireView after the view is gone, are printed and swallowed.
     */
    fun updateButtons(stage: Int) {
        try {
            // Stopping the animation first leaves the test button still in stages 0 and 3; stages
            // 1 and 2 restart it.
            requireView().findViewById<Button>(ViewIds.btnTest).clearAnimation()
            if (stage == 0) {
                requireView().findViewById<Button>(ViewIds.btnYes).visibility = View.INVISIBLE
                requireView().findViewById<Button>(ViewIds.btnNo).visibility = View.INVISIBLE
                requireView().findViewById<Button>(ViewIds.btnSkip).visibility = View.INVISIBLE
                requireView().findViewById<Button>(ViewIds.btnTest).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.INVISIBLE
                setActivityBusy(true)
            } else if (stage == 1) {
                requireView().findViewById<Button>(ViewIds.btnYes).visibility = View.INVISIBLE
                requireView().findViewById<Button>(ViewIds.btnNo).visibility = View.INVISIBLE
                requireView().findViewById<Button>(ViewIds.btnSkip).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.btnTest).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.VISIBLE
                setActivityBusy(false)
                requireView().findViewById<Button>(ViewIds.btnTest).startAnimation(btnAnimation)
            } else if (stage == 2) {
                requireView().findViewById<Button>(ViewIds.btnYes).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.btnNo).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.btnSkip).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.btnTest).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.btnTest).startAnimation(btnAnimation)
            } else if (stage == 3) {
                // Only stage 3 replaces the title text; afterwards, handler message 26015 is what
                // sets it again.
                requireView().findViewById<TextView>(ViewIds.tvTitle).text = mainActivity.getString(R.string.smart_search_fail)

                requireView().findViewById<Button>(ViewIds.btnYes).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.btnNo).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.btnSkip).visibility = View.INVISIBLE
                requireView().findViewById<Button>(ViewIds.btnTest).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.VISIBLE
                setActivityBusy(false)
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The order matters: mainActivity comes first because every later line reads it, and the
     * handler must exist before getConnection receives it. showStep(0) shows the busy stage until
     * a connection message arrives.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        destroyed = false
        mainActivity = getActivity() as JAddDeviceActivity
        connectionService = mainActivity.connectionService
        handler = SmartSearchHandler(this)
        requestClient = ConexumApi(mainActivity)
        btnAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.anim_button)
        showStep(0)

        // Create the connection
        connection = connectionService?.getConnection(getCurrentHardwareInfo(mainActivity), handler!!)
        // Update the smart-search button
        requireView().findViewById<Button>(ViewIds.btnTest).setOnClickListener {
            // Each press resends the command to the device; this listener does not change the
            // stage.
            connection?.sendCommand(
                1301,
                null,
                DeviceHelper.parseCodeNumber(getCurrentHardwareInfo(mainActivity).modelNumber!!),
                null, null, "1"
            )
        }

        // During a "continue" this answers YES; in every other state it starts a new conversation.
        requireView().findViewById<Button>(ViewIds.btnYes).setOnClickListener {
            if (action == "continue")
                submitCode("YES")
            else
                retryScan()
        }

        requireView().findViewById<Button>(ViewIds.btnNo).setOnClickListener {
            if (action == "continue")
                submitCode("NO")
            else {
                // In mode 101 the device is reset and given a negative virtual id equal to minus
                // the device count; for example, 3 existing devices give "-3". Its codes are
                // cleared and the stage advances. Any other mode finishes the activity.
                if(mainActivity.mode == 101) {
                    // Reset current device
                    mainActivity.currentDevice.reset()
                    // Set fake entry for the current device to appear in the left-hand panel
                    mainActivity.currentDevice.virtualDeviceId = (0x0 - mainActivity.allDevices.size).toString()
                    // Clear this device current device codes to avoid previous device code collisions
                    mainActivity.currentDeviceCodes.clear()
                    // Advance stage back to the edit device panel
                    setActivityBusy(false)
                    mainActivity.advanceStage()
                } else
                    mainActivity.finish()
            }
        }

        // Skip does nothing unless the current action is "continue".
        requireView().findViewById<Button>(ViewIds.btnSkip).setOnClickListener {
            if (action == "continue")
                submitCode("SKIP")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_smart_search, container, false) as ViewGroup
    }

    /**
     * destroyed is set first so queued handler messages are ignored. The client is cancelled and
     * nulled so pending background tasks skip their work. removeCallbacksAndMessages(null) drops
     * every queued message. A failure while discarding the connection is printed, and super still
     * runs.
     */
    override fun onDestroyView() {
        destroyed = true
        sessionToken = null; requestClient?.cancelRequests(); requestClient = null
        try {
            handler?.removeCallbacksAndMessages(null)
            // handler is non-null only if onActivityCreated ran, so the !! depends on that order.
            connection?.let { conn -> connectionService?.discardConnection(conn, handler!!) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }

    /**
     * Shows the views of the given stage, on the UI thread unless runOnUiThread is false
     * @param stage The stage (0 = busy, 3 = no code found)
     */
    fun showStep(stage: Int, runOnUiThread: Boolean = true) {
        // Handler code passes false, because the handler was created on the main thread in
        // onActivityCreated and a no-argument Handler runs on the looper of the thread that built
        // it.
        if(runOnUiThread)
            mainActivity.runOnUiThread(object: Runnable {
                override fun run() {
                    updateButtons(stage)
                }
            })
        else
            updateButtons(stage)
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive; each message is
     * dropped once the fragment is collected or destroyed.
     */
    class SmartSearchHandler(fragment: SmartSearchFragment) :
        Handler() {

        private val fragmentRef = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get() ?: return
            if(fragment.destroyed) return
            when (msg.what) {
                // Starts the conversation only while no session exists, so a repeated 901 does not
                // open a second one.
                901 -> {
                    if(fragment.sessionToken == null)
                        fragment.retryScan()
                }
                3031 -> {
                    fragment.showStep(2, false)
                }
                // Looks up the brand label from the current step's address and puts it in the
                // title and on the test button, then shows stage 1. If building the formatted
                // title throws, the title falls back to the unformatted string.
                26015 -> {

                    // Get the brand type
                    val brandTypeName: String? = DeviceHelper.getBrandLabel(
                        fragment.mainActivity,
                        "",
                        fragment.currentStep?.address
                    )
                    try {
                        fragment.requireView().findViewById<TextView>(ViewIds.tvTitle).text =
                            fragment.mainActivity.getString(
                                R.string.instruction_text_startingSmartSearch,
                                brandTypeName
                            )
                    } catch (exc: Exception) {
                        fragment.requireView().findViewById<TextView>(ViewIds.tvTitle).text =
                            fragment.mainActivity.getString(R.string.instruction_text_startingSmartSearch)
                    }
                    // Update the Smart Search button text before transitioning
                    fragment.requireView().findViewById<Button>(ViewIds.btnTest).text = brandTypeName
                    fragment.showStep(1, false)
                }
                902 -> {
                    fragment.showExitDialog()
                }
            }
        }
    }
}
