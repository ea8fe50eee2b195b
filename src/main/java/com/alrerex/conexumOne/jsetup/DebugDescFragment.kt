/*
 * Setup-flow screen that shows a fixed description layout and offers only a Next button, which
 * tells the owning JAddDeviceActivity to advance to its next stage.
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

class DebugDescFragment : Fragment() {

    private lateinit var mainActivity: JAddDeviceActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_debug_desc, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast throws ClassCastException under any other host activity, so this screen works
        // only inside JAddDeviceActivity.
        mainActivity = activity as JAddDeviceActivity

        requireView().findViewById<Button>(ViewIds.btnNext).setOnClickListener {
            mainActivity.advanceStage()
        }
    }
}
