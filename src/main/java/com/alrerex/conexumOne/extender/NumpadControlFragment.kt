/*
 * Shows a numeric keypad for one device and enables only the digit 0–9, Enter and Dash buttons
 * whose key has a stored code. onCreate reads the device from the "device" argument.
 * onActivityCreated queries the code table with this phone's hardware address, virtualDeviceId and
 * codeNum, then binds each matching record to its button. Pressing a bound button hands that
 * record to the hosting ExtenderModeActivity's onDeviceCodeClicked. Digits are plain Buttons while
 * Enter, Dash and Close are ImageButtons, so both branches of bindDeviceCodeButton are used here.
 */
package com.alrerex.conexumOne.extender

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import java.util.ArrayList

class NumpadControlFragment : Fragment() {
    /**
     * Assigned in onActivityCreated; every listener set in this class calls through it.
     */
    private lateinit var mainActivity: ExtenderModeActivity
    private var selectedTV: Device? = null
    private lateinit var deviceCodes: ArrayList<DeviceRecord>

    private var database: AppDatabase? = null

    /**
     * ImageButton is tested in its own branch because it does not extend Button. Each branch makes
     * the view fully opaque, enables it and captures the record in its listener. Views of any
     * other type are left untouched.
     */
    fun bindDeviceCodeButton(button: Any, deviceCode: DeviceRecord)
    {
        if(button is ImageButton)
        {
            button.alpha = 1f
            button.isEnabled = true
            button.setOnClickListener {

                mainActivity.onDeviceCodeClicked(deviceCode)
            }
        }
        else if(button is Button)
        {
            button.alpha = 1f
            button.isEnabled = true
            button.setOnClickListener {

                mainActivity.onDeviceCodeClicked(deviceCode)
            }
        }
    }

    /**
     * The device reaches the new fragment only through the "device" argument, which that
     * fragment's onCreate reads back. The assignment to selectedTV affects the receiver, not the
     * returned instance.
     */
    fun newInstance(device: Device): NumpadControlFragment {
        selectedTV = device
        val numpadControlFragment = NumpadControlFragment()
        val args = Bundle()
        args.putSerializable("device", device)
        numpadControlFragment.setArguments(args)
        return numpadControlFragment
    }

    /**
     * Called after onCreateView, so requireView can find the keypad buttons.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as ExtenderModeActivity

        database = AppDatabase.getDatabase(context!!)
        deviceCodes = ArrayList()
        // A null database or codeDao yields an empty list, leaving every key unbound. A null
        // selectedTV or a null id or code number throws before the query runs.
        for(deviceCode in database?.codeDao?.getCodesForDevice(getCurrentHardwareInfo(mainActivity).macAddress, selectedTV?.virtualDeviceId!!, selectedTV?.codeNum!!)?: emptyList())
            deviceCodes.add(deviceCode)

        // Only the buttons that have a stored code for this device get enabled
        for (deviceCode in deviceCodes) {
            // For example, a record whose keyId equals keyDigit5() enables btn5, and tapping btn5
            // passes that record on. Records for keys not matched by any branch are ignored. When
            // two records share a key, the later one's listener replaces the earlier one's.
            if (deviceCode.keyId == DeviceHelper.keyDigit1()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn1), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit2()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn2), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit3()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn3), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit4()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn4), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit5()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn5), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit6()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn6), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit7()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn7), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit8()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn8), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit9()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn9), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDigit0()) {
                bindDeviceCodeButton(requireView().findViewById<Button>(ViewIds.btn0), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyEnter()) {
                // Enter and Dash are fetched as ImageButton, so they take the first branch of
                // bindDeviceCodeButton.
                bindDeviceCodeButton(requireView().findViewById<ImageButton>(ViewIds.btnEnter), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyDash()) {
                bindDeviceCodeButton(requireView().findViewById<ImageButton>(ViewIds.btnDash), deviceCode)
            }
        }

        // Set regardless of which codes were found, so the keypad can always be dismissed through
        // the activity.
        requireView().findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener {
            mainActivity.hideSubLayouts()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the argument is absent, since a null cannot be cast to Device.
        selectedTV = arguments?.getSerializable("device") as Device
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated view is not attached here; the fragment manager places it in the container.
        return (inflater.inflate(R.layout.fragment_control_device_av_numpad, container, false) as ViewGroup)
    }
}
