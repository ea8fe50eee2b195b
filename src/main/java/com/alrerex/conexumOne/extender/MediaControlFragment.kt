/*
 * Shows a media remote panel for one device and enables only the play, record, fast-forward, menu,
 * pause and stop buttons that have a stored code. The device arrives as the "device" fragment
 * argument, which onCreate reads into selectedTV. onActivityCreated then looks up that device's
 * codes for this phone's hardware address and wires each matching button to the hosting
 * ExtenderModeActivity.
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

class MediaControlFragment : Fragment() {
    /**
     * Assigned in onActivityCreated, and the click listeners call it, so they depend on that step
     * having run first.
     */
    private lateinit var mainActivity: ExtenderModeActivity
    private var selectedTV: Device? = null
    private lateinit var deviceCodes: ArrayList<DeviceRecord>

    private var database: AppDatabase? = null

    /**
     * Takes Any so both button kinds can be passed in. ImageButton needs its own branch because it
     * is not a Button subclass, and any other view is silently ignored. Binding the same button
     * twice keeps only the last listener, so a later record with the same key wins.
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
     * The returned fragment gets the device only through its "device" argument, which its own
     * onCreate reads back. The selectedTV assigned here is on the instance this is called on, not
     * on the one returned.
     */
    fun newInstance(device: Device): MediaControlFragment {
        selectedTV = device
        val mediaControlFragment = MediaControlFragment()
        val args = Bundle()
        args.putSerializable("device", device)
        mediaControlFragment.setArguments(args)
        return mediaControlFragment
    }

    /**
     * Runs after onCreateView, so requireView already returns the inflated layout here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as ExtenderModeActivity

        database = AppDatabase.getDatabase(context!!)
        deviceCodes = ArrayList()
        // If the database or its codeDao is null, the loop sees an empty list and no button is
        // enabled. A null selectedTV, virtualDeviceId or codeNum throws instead.
        for(deviceCode in database?.codeDao?.getCodesForDevice(getCurrentHardwareInfo(mainActivity).macAddress, selectedTV?.virtualDeviceId!!, selectedTV?.codeNum!!)?: emptyList())
            deviceCodes.add(deviceCode)

        // Only the buttons that have a stored code for this device get enabled
        for (deviceCode in deviceCodes) {
            // For example, a record whose keyId equals keyPlay() enables btnPlay, and a tap passes
            // that same record to onDeviceCodeClicked. Records for keys not listed here are
            // skipped.
            if (deviceCode.keyId == DeviceHelper.keyPlay()) {
                bindDeviceCodeButton(requireView().findViewById<ImageButton>(ViewIds.btnPlay), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyRecord()) {
                bindDeviceCodeButton(requireView().findViewById<ImageButton>(ViewIds.btnRecord), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyFastForward()) {
                bindDeviceCodeButton(requireView().findViewById<ImageButton>(ViewIds.btnFF), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyMenu()) {
                bindDeviceCodeButton(requireView().findViewById<ImageButton>(ViewIds.btnMenu), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyPause()) {
                bindDeviceCodeButton(requireView().findViewById<ImageButton>(ViewIds.btnPause), deviceCode)
            }
            else if (deviceCode.keyId == DeviceHelper.keyStop()) {
                bindDeviceCodeButton(requireView().findViewById<ImageButton>(ViewIds.btnStop), deviceCode)
            }
        }

        // Wired regardless of the lookup result, so the panel can be closed even when no code was
        // found.
        requireView().findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener {
            mainActivity.hideSubLayouts()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the "device" argument is missing, because null cannot be cast to the non-null
        // Device type.
        selectedTV = arguments?.getSerializable("device") as Device
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return (inflater.inflate(R.layout.fragment_control_device_av_media, container, false) as ViewGroup)
    }
}
