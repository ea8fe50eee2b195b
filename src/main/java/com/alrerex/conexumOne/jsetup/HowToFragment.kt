/*
 * A help screen shown inside JAddDeviceActivity that wires four controls once the view exists. The
 * support link opens the URL from string resources with ACTION_VIEW, and the phone row opens the
 * dialer with the configured number. The smart-search and continue buttons both move the host
 * activity's stage flow forward. The wiring is in onActivityCreated, which runs after onCreateView
 * has inflated the layout, so requireView finds the views.
 */
package com.alrerex.conexumOne.jsetup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds

class HowToFragment : Fragment() {
    private lateinit var mainActivity: JAddDeviceActivity

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = (activity as JAddDeviceActivity)

        requireView().findViewById<TextView>(ViewIds.tvSupportUrl).setOnClickListener {
            val url = getString(R.string.jasco_support_url)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

        requireView().findViewById<ConstraintLayout>(ViewIds.clPhone).setOnClickListener {
            val phoneNo = getString(R.string.howto_phone)
            // ACTION_DIAL only fills the number into the dialer and does not place the call, so no
            // call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNo, null))
            startActivity(intent)
        }

        requireView().findViewById<Button>(ViewIds.btnSmartSearch).setOnClickListener {
            // advanceStage runs only after the flag, mode and initFlow are set, so it acts on the
            // state they leave.
            mainActivity.setSmartSearch(true)
            mainActivity.mode = 107
            mainActivity.initFlow()
            mainActivity.advanceStage()
        }

        requireView().findViewById<Button>(ViewIds.btnContinue).setOnClickListener {
            mainActivity.advanceStage()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_j_how_to, container, false) as ViewGroup
    }
}
