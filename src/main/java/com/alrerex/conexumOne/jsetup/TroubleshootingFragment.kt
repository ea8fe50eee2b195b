/*
 * Setup-flow screen with Retry and Next actions on the owning JAddDeviceActivity. Retry walks the
 * activity's code sets per device and logs a setup failure for each device that has none. If every
 * device has codes, it sets mode 108 and jumps to the device-selection stage. Otherwise it clears
 * the temporary device list, selected codes and all devices, switches to the delete-device flow
 * and advances. Next logs the setup time and shows the master volume help.
 */
package com.alrerex.conexumOne.jsetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.network.AnalyticsLogger

class TroubleshootingFragment : Fragment() {

    private lateinit var mainActivity: JAddDeviceActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_j_troubleshooting, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as JAddDeviceActivity

        requireView().findViewById<Button>(ViewIds.btnRetry).setOnClickListener {
            mainActivity.let { activity ->
                var allCodesFound = true
                // Report every device that still has no code set
                for ((id, list) in activity.getCodeSetsByDevice()) {
                    // A null or empty list marks the device as failed. Ids 1 and 2 with 3 and 0
                    // codes give one failure log for id 2 and send Retry down the reset path.
                    if (list != null && list.size > 0) {
                        continue
                    }
                    // When allDevices has no entry for the id, nothing is logged, but the device
                    // still counts as failed.
                    val device = activity.allDevices[id]
                    if (device != null) {
                        AnalyticsLogger(activity, getCurrentHardwareInfo(activity)).logDeviceSetupFailed(device)
                    }
                    allCodesFound = false
                }
                if (allCodesFound) {
                    activity.mode = 108
                    // indexOf returns -1 when stageSelectDevice is not in flowStages.
                    activity.goToStage(activity.flowStages.indexOf(JAddDeviceActivity.stageSelectDevice))
                } else {
                    // All collected device and code state is discarded before the flow changes, so
                    // the following advanceStage runs in the delete-device flow with these
                    // collections empty.
                    activity.tempDeviceList.clear()
                    activity.getSelectedCodes().clear()
                    activity.allDevices.clear()

                    activity.flowStages = JAddDeviceActivity.flowDeleteDevice
                    activity.advanceStage()
                }
            }
        }

        requireView().findViewById<Button>(ViewIds.btnNext).setOnClickListener {
            mainActivity.let { activity ->
                activity.analyticsLogger?.logDeviceSetupTime(activity.isAddFlow, activity.stageTickCount)
                activity.showMasterVolumeHelp()
            }
        }
    }
}
