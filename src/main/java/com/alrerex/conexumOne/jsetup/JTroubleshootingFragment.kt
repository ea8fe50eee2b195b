/*
 * Gives the troubleshooting stage two exits. No switches the hosting setup activity to mode 108
 * and rebuilds its flow before advancing. Help logs the setup time and opens master volume help.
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

class JTroubleshootingFragment : Fragment() {

    private lateinit var mainActivity: JAddDeviceActivity

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as JAddDeviceActivity
        // Only mode 101 marks the activity paused on entry.
        if (mainActivity.mode == 101) {
            mainActivity.paused = true
        }

        requireView().findViewById<Button>(ViewIds.btnNo).setOnClickListener {
            mainActivity.mode = 108
            // initFlow runs after the mode change, so it sees mode 108.
            mainActivity.initFlow()
            mainActivity.advanceStage()
        }
        requireView().findViewById<Button>(ViewIds.btnHelp).setOnClickListener {
            mainActivity.analyticsLogger?.logDeviceSetupTime(mainActivity.isAddFlow, mainActivity.stageTickCount)
            mainActivity.showMasterVolumeHelp()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_j_troubleshooting, container, false) as ViewGroup
}
