package com.alrerex.conexumOne.jsetup

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo

/**
 * Lets the user pick a location for the current hardware model and previews it with an animation;
 * a pick is stored as a one-based virtual device id.
 */
class DeviceLocationFragment : androidx.fragment.app.Fragment() {
    private lateinit var mainActivity: JAddDeviceActivity
    private var selectedIndex = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ViewGroup? {
        return inflater.inflate(R.layout.fragment_bank, container, false) as ViewGroup
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = activity as JAddDeviceActivity

        mainActivity.getCurrentHardwareInfo()

        // Position 0 holds a prompt, not a location. It cannot be picked and is drawn in gray.
        var adapter = object : ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_dropdown_item) {
            override fun isEnabled(position: Int): Boolean {
                // Disable the first item from Spinner and Only Set hint to the first position
                return position != 0
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val rowView = super.getDropDownView(position, convertView, parent)
                val tv = rowView as TextView
                tv.setTextColor(if (position == 0)
                    Color.GRAY else Color.BLACK)
                return tv
            }
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The prompt must be added before any location, because the continue check treats any
        // position below 1 as no choice.
        adapter.add(getString(R.string.select_device_location))
        var locations = DeviceHelper.getDeviceLocations(mainActivity.getCurrentHardwareInfo().getModelNumber())

        // locations[index] belongs to virtual device id index + 1. It is listed only
        // when no device exists for that id or its category is unset, so adapter positions can
        // differ from location indexes.
        for (index in 0 until locations.size) {
            val storedDevice = AppDatabase.getDatabase(mainActivity)?.deviceDao
                    ?.getDevice(mainActivity.getCurrentHardwareInfo().getMacAddress(), (index + 1).toString())
            var freeSlotAdapter = if (storedDevice==null || storedDevice.isCategoryUnset()) adapter else null // Only which is not added yet.
            freeSlotAdapter?.add( locations[index] )
        }

        val spinner = requireView().findViewById<Spinner>(ViewIds.spinner)
        spinner.adapter = adapter
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedIndex = position

                // Map back by text because the prompt and skipped locations shift positions. The
                // prompt is not in locations, so it yields -1.
                val text = adapter.getItem(selectedIndex).toString()
                val locationIndex = locations.indexOf(text)
                showAnimation(locationIndex)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val selectVirtualDeviceButton = requireView().findViewById<Button>(ViewIds.btnContinue)
        selectVirtualDeviceButton.setOnClickListener {
            // Catches both the prompt (0) and no selection yet (-1).
            if (selectedIndex<1) {
                Toast.makeText(mainActivity, getString(R.string.alert_msg_selectVirtualDeviceFirst), Toast.LENGTH_SHORT).show()
            } else {
                val text = adapter.getItem(selectedIndex).toString()
                val locationIndex = locations.indexOf(text)
                // The id is one-based, matching the lookup in the loop above: location index 2
                // gives "3".
                mainActivity.currentDevice.virtualDeviceId = (locationIndex + 1).toString()

                mainActivity.advanceStage()
            }
        }
    }

    /**
     * The index is a location index. -1 shows the start frame and index n shows frame n + 1. Index
     * 0 and indexes the model has no frame for fall back to frame 1.
     */
    private fun showAnimation(index: Int) {
        val remoteImage = view?.findViewById<ImageView>(ViewIds.ivRemoteAnimation)

        if (remoteImage!=null) {
            var drawableId = R.drawable.anim_remote_add1
            val isXPlusPlus = mainActivity.getCurrentHardwareInfo().getModelNumber() == "Conexum_8650_k45" // K45 has other visual anim
            if (isXPlusPlus) {
                drawableId = when (index) {
                    -1 -> R.drawable.anim_remote_8650_add0
                    1 -> R.drawable.anim_remote_8650_add2
                    2 -> R.drawable.anim_remote_8650_add3
                    3 -> R.drawable.anim_remote_8650_add4
                    4 -> R.drawable.anim_remote_8650_add5
                    5 -> R.drawable.anim_remote_8650_add6
                    else -> R.drawable.anim_remote_8650_add1
                }
            } else {
                drawableId = when (index) {
                    -1 -> R.drawable.anim_remote_add0
                    1 -> R.drawable.anim_remote_add2
                    2 -> R.drawable.anim_remote_add3
                    3 -> R.drawable.anim_remote_add4
                    else -> R.drawable.anim_remote_add1
                }
            }
            remoteImage.setImageResource(drawableId)
        }

        // Start only after the image is set, since setImageResource replaces the drawable. A null
        // drawable skips the start.
        val animationImage = view?.findViewById<ImageView>(ViewIds.ivRemoteAnimation)
        val frameAnimation = animationImage?.drawable as AnimationDrawable?
        frameAnimation?.start()
    }
}
