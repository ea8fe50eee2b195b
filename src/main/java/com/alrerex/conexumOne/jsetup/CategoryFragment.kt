/*
 * Lets the user pick a device category from a spinner and stores it on the activity's current
 * device. When the host activity is attached, the activity's categories are filtered to those
 * whose id is in DeviceHelper's main or other id lists. The adapter then gets a gray, unselectable
 * hint at position 0, followed by one name per kept category in the same order. The spinner
 * position is tracked in selectedIndex, and submit maps it back to visibleCategories by
 * subtracting one before setting the category on currentDevice and advancing the stage.
 */
package com.alrerex.conexumOne.jsetup

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.hideKeyboard
import com.alrerex.conexumOne.model.Category

class CategoryFragment : Fragment() {

    private lateinit var mainActivity: JAddDeviceActivity
    /**
     * Spinner position of the current choice: it is -1 until the listener first fires, and 0 is
     * the hint, so only values of 1 or more name a category.
     */
    private var selectedIndex = -1

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as JAddDeviceActivity
        hideKeyboard(mainActivity)

        val spinnerArrayAdapter = object :
                ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_dropdown_item) {
            // Position 0 holds the hint string, so it cannot be picked from the dropdown, although
            // the spinner still shows it as the initial selection.
            override fun isEnabled(position: Int): Boolean {
                // Disable the first item from Spinner
                // First item will be use for hint
                return position != 0
            }

            override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent)
                val tv = view as TextView
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY)
                } else {
                    tv.setTextColor(Color.BLACK)
                }

                return view
            }
        }
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerArrayAdapter.add(getString(R.string.select_device_type))
        //get list of filtered categories
        val visibleCategories = ArrayList<Category>()
        for (category in mainActivity.getCategories()) {
            // Each category is tested once, so one that is in both id lists is still added only
            // once, and the order from getCategories is kept.
            if (DeviceHelper.getMainCategoryIds().contains(category.id)
                    || DeviceHelper.getOtherCategoryIds().contains(category.id)) {
                visibleCategories.add(category)
            }
        }
        for (i in 0 until visibleCategories.size) {
            spinnerArrayAdapter.add(DeviceHelper.getCategoryName(mainActivity, visibleCategories[i].id))
        }

        this.requireView().findViewById<Spinner>(ViewIds.deviceTypeSpinner).setAdapter(spinnerArrayAdapter)
        this.requireView().findViewById<Spinner>(ViewIds.deviceTypeSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                selectedIndex = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        this.requireView().findViewById<Button>(ViewIds.submitButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Rejects both -1 and the hint at 0; for example, submitting without touching the
                // spinner leaves position 0 and only shows the toast.
                if (selectedIndex < 1) {
                    Toast.makeText(mainActivity, getString(R.string.alert_msg_selectDeviceTypeFirst), Toast.LENGTH_SHORT).show()
                    return
                }
                val currentDevice  = mainActivity.currentDevice
                // The hint shifts every name by one, so for example position 3 selects the third
                // kept category, at index 2.
                val category = visibleCategories[selectedIndex - 1]
                currentDevice.setCategory(category)
                mainActivity.advanceStage()
            }
        })

    }

}
