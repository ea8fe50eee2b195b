/*
 * Shows one numbered radio row for each entry that DeviceHelper.getDeviceLocations returns for the
 * current hardware's model number. A tap or the menu's next action advances the add-device flow.
 * The tapped position goes into selectedIndex, and getView compares against it so that only that
 * row is checked; notifyDataSetChanged redraws the rows before proceed runs. Unlike the device
 * screen, proceed checks only the stage and not whether anything is selected.
 */
package com.alrerex.conexumOne.jsetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.getCurrentHardwareInfo

class SetupNumberFragment : Fragment() {
    private lateinit var mainActivity: JAddDeviceActivity
    private var adapter: LocationAdapter? = null
    private var stageIndex = 0

    /**
     * -1 matches no position, so every radio starts unchecked.
     */
    private var selectedIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = (activity as JAddDeviceActivity)
        stageIndex = mainActivity.currentStageIndex

        val locations = DeviceHelper.getDeviceLocations(
            mainActivity.getCurrentHardwareInfo().getModelNumber()
        )

        adapter = LocationAdapter(locations)
        requireView().findViewById<ListView>(ViewIds.lvNumber).adapter = adapter
        requireView().findViewById<ListView>(ViewIds.lvNumber).setOnItemClickListener { _, _, position, _ ->
            selectedIndex = position
            adapter?.notifyDataSetChanged()
            // Tapping a row both selects it and tries to advance straight away.
            proceed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_device, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setup_number, container, false) as ViewGroup
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_next -> {
                proceed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun proceed() {
        // If the activity has already moved past the stage captured at creation, a late tap or
        // menu click does nothing.
        if (mainActivity.isDifferentStage(stageIndex)) {
            return
        }

        mainActivity.advanceStage()
    }

    private inner class LocationAdapter(private val locations: ArrayList<String>?) : BaseAdapter() {

        override fun getCount(): Int {
            return locations?.size ?: 0
        }

        override fun getItem(position: Int): String {
            return locations!![position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        private inner class ViewHolder {
            var radioButton: RadioButton? = null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder

            if (convertView == null) {
                holder = ViewHolder()
                view = layoutInflater.inflate(R.layout.item_setup_number, parent, false)
                holder.radioButton = view.findViewById<RadioButton>(R.id.radioButton)
                view.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                view = convertView
            }

            // The label is the 1-based position, not the location string; position 0 shows "1".
            holder.radioButton?.text = "${position+1}"
            // This is assigned for every row, so a recycled view cannot keep an old check mark.
            holder.radioButton?.isChecked = (selectedIndex == position)

            return view
        }
    }
}
