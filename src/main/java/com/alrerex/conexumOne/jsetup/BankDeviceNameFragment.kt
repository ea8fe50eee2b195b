/*
 * Setup-flow screen that shows a location label for the current device and lets the user type a
 * name for it. Once the activity is ready, it looks up the location list for the connected
 * hardware's model and picks the entry that matches the device's virtual id. Pressing Next with an
 * empty name shows a toast. Otherwise, and only while the activity is still on the stage recorded
 * at setup, it stores the name on the current device, may switch the activity's flow, and then
 * advances the stage.
 */
package com.alrerex.conexumOne.jsetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.getCurrentHardwareInfo

class BankDeviceNameFragment : Fragment() {

    private lateinit var mainActivity: JAddDeviceActivity
    /**
     * Stage recorded when this screen was set up and passed to isDifferentStage on Next. A click
     * does nothing unless that check returns false.
     */
    private var stageIndex = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_j_device_name, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as JAddDeviceActivity

        stageIndex = mainActivity.currentStageIndex

        val hardwareInfo = getCurrentHardwareInfo(mainActivity)
        val deviceNames = DeviceHelper.getDeviceLocations(hardwareInfo.getModelNumber())
        // Virtual ids are 1-based here: id 1 reads index 0 and id 3 reads index 2.
        val deviceName = deviceNames[mainActivity.currentDevice.getVirtualDeviceId().toInt() - 1]
        val deviceIndicatorTextView = requireView().findViewById<TextView>(ViewIds.tvName)
        deviceIndicatorTextView.text = deviceName

        requireView().findViewById<Button>(ViewIds.btnNext).setOnClickListener {
            val savedDeviceName = requireView().findViewById<EditText>(ViewIds.etName).text.toString()

            if (savedDeviceName.isEmpty()) {
                Toast.makeText(mainActivity, mainActivity.getString(R.string.alert_msg_deviceNameEmpty), Toast.LENGTH_SHORT).show()
            } else {
                if (!mainActivity.isDifferentStage(stageIndex)) {
                    mainActivity.currentDevice.setName(requireView().findViewById<EditText>(ViewIds.etName).text.toString())
                    // Counts only non-empty location entries, so four entries with one empty give
                    // 3.
                    val deviceCount = DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(mainActivity).getModelNumber()).count { it.isNotEmpty() }

                    // With a count of 3, the switch happens once allDevices holds 2 or more
                    // entries. Restarting is cleared, the add-device flow becomes the with-device
                    // flow, and any other flow becomes the search-codes flow.
                    if (mainActivity.allDevices.size >= deviceCount-1) {
                        mainActivity.setRestartingFlow(false)
                        mainActivity.flowStages = if(mainActivity.flowStages == JAddDeviceActivity.flowAddDevice) JAddDeviceActivity.flowWithDevice else JAddDeviceActivity.flowSearchCodes
                    }

                    mainActivity.advanceStage()
                }
            }
        }
    }
}
