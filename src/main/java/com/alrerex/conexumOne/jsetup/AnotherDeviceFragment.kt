/*
 * Shows a two-button choice and reports the answer to the host JAddDeviceActivity. Once the
 * activity is attached, the No and Yes buttons each set the activity's restarting-flow flag, false
 * or true, and then advance the stage.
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

class AnotherDeviceFragment : Fragment() {
    private lateinit var mainActivity: JAddDeviceActivity

    override fun onCreateView(
            inf: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inf.inflate(R.layout.fragment_j_another_device, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast throws if any other activity hosts this fragment; both listeners use
        // mainActivity, and it is assigned before they are attached.
        mainActivity = activity as JAddDeviceActivity
        this.requireView().findViewById<Button>(ViewIds.noButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The flag is set before advancing, so its value is already in place when
                // advanceStage runs.
                mainActivity.setRestartingFlow(false)
                mainActivity.advanceStage()
            }
        })

        this.requireView().findViewById<Button>(ViewIds.yesButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mainActivity.setRestartingFlow(true)
                mainActivity.advanceStage()
            }
        })
    }
}
