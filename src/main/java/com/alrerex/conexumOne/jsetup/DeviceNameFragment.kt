/*
 * Collects a name for the activity's current device. The text field gets focus once the host
 * activity is attached, and submit either shows a toast when the field is empty or stores the
 * entered text as the name and advances the stage.
 */
package com.alrerex.conexumOne.jsetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds

class DeviceNameFragment : Fragment() {

    private lateinit var mainActivity: JAddDeviceActivity

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_device_name, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as JAddDeviceActivity
        // This is done here rather than in onCreateView because requireView only succeeds after
        // onCreateView has returned a view.
        requireView().findViewById<EditText>(ViewIds.deviceName).requestFocus()

        this.requireView().findViewById<Button>(ViewIds.submitButton).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val deviceName: String
                val deviceNameEditText = requireView().findViewById<EditText>(ViewIds.deviceName)
                deviceName = deviceNameEditText.text.toString()
                // Only an exactly empty string is rejected; text is not trimmed, so a name of just
                // spaces is accepted and stored as typed.
                if (deviceName.length == 0) {
                    //did not enter a name so prompt them
                    Toast.makeText(
                            mainActivity, mainActivity.getString(R.string.device_name_hint),
                            Toast.LENGTH_SHORT
                    ).show()
                } else {
                    //valid name entered
                    mainActivity.currentDevice.setName(requireView().findViewById<EditText>(ViewIds.deviceName).text.toString())
                    // Runs only after setName, so the next stage finds the name already stored on
                    // currentDevice.
                    mainActivity.advanceStage()
                }
            }
        })
    }
}
