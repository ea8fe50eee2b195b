/*
 * Shows the secondary device categories in a grid and, on a tap, records the chosen one on the
 * activity's current device and advances the add-device flow. onActivityCreated takes the hosting
 * JAddDeviceActivity and its stage and keeps only the categories whose ids are in DeviceHelper's
 * other-category list. It sorts them with OtherCategoryComparator and hands the list to
 * OtherCategoryAdapter. A tap stores selectedIndex, repaints the grid and submits at once, and the
 * menu's next action submits the same way. submitSelectedCategory acts only while the activity is
 * still on the stage captured at setup.
 */
package com.alrerex.conexumOne.jsetup

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.model.Category

class OtherCategoryFragment : Fragment() {

    /**
     * Stage captured in onActivityCreated; submissions are dropped once the activity reports a
     * different stage.
     */
    private var stageIndex: Int = 0
    /**
     * Stays -1 until the first tap. The next menu action indexes categoryList with it, so it needs
     * a prior tap.
     */
    private var selectedIndex = -1
    private val categoryList: ArrayList<Category> = arrayListOf()
    private lateinit var categoryAdapter: OtherCategoryAdapter
    private lateinit var mainActivity: JAddDeviceActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = activity as JAddDeviceActivity
        stageIndex = mainActivity.currentStageIndex

        requireView().findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.alert_title_selectDeviceType,
            DeviceHelper.getDeviceTypes(getCurrentHardwareInfo(mainActivity).getModelNumber()).size.toString()
        )

        // Cleared so that running onActivityCreated again does not add the categories twice.
        categoryList.clear()

        val otherCategories = ArrayList<Category>()
        // Filtering runs before sorting here, so every remaining id has a real index in the other
        // list and the order follows that list exactly.
        mainActivity.getCategories().forEach { category ->
            if (DeviceHelper.getOtherCategoryIds().contains(category.id)) {
                otherCategories.add(category)
            }
        }
        categoryList.addAll(otherCategories.sortedWith(OtherCategoryComparator()))

        categoryAdapter = OtherCategoryAdapter(categoryList)
        requireView().findViewById<GridView>(ViewIds.gvCategory).also { grid ->
            grid.adapter = categoryAdapter
            // item listener
            grid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                selectedIndex = position
                categoryAdapter.notifyDataSetChanged()

                // Unlike the main grid, this list has no placeholder entry, so every tap is
                // submitted right away.
                submitSelectedCategory()
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_j_category_other, container, false) as ViewGroup
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_device, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_next -> {
            submitSelectedCategory()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }


    /**
     * Uses the same cell layout as the main grid but without the other-text view. getView resets
     * the colours on every call, because recycled cells keep the previous position's styling.
     */
    private inner class OtherCategoryAdapter(private var categories: ArrayList<Category>?) : BaseAdapter() {

        override fun getCount(): Int {
            return categories?.size ?: 0
        }

        override fun getItem(position: Int): Category {
            return categories!![position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val cellView: View
            val h: OtherViewHolder
            if (convertView == null) {
                h = OtherViewHolder()
                cellView = layoutInflater.inflate(R.layout.item_j_category, parent, false)
                h.name = cellView.findViewById(R.id.tvName)
                h.icon = cellView.findViewById(R.id.ivIcon)
                h.rightSpace = cellView.findViewById(R.id.tvRightSp)
                cellView.tag = h
            } else {
                cellView = convertView
                h = cellView.tag as OtherViewHolder
            }

            val cat = categories!![position]

            h.name?.text = DeviceHelper.getCategoryName(mainActivity, cat.id)
            h.icon?.setImageResource(
                DeviceHelper.getCategoryIcon(1, cat.id)
            )
            // Every second cell drops its right spacer: position 2 gives 3 % 2 = 1 and keeps it,
            // while position 3 gives 4 % 2 = 0 and hides it.
            h.rightSpace?.visibility = if ((position + 1) % 2 == 0) GONE else VISIBLE

            // The selected cell gets a white icon and name on the primary colour; every other cell
            // gets a primary-coloured icon and name on a transparent background.
            if (selectedIndex == position) {
                h.icon?.setColorFilter(ContextCompat.getColor(mainActivity, R.color.white), PorterDuff.Mode.SRC_ATOP)
                h.name?.setTextColor(ContextCompat.getColor(mainActivity, R.color.white))
                cellView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary))
            } else {
                h.icon?.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
                h.name?.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary))
                cellView.setBackgroundResource(R.drawable.transparent)
            }

            return cellView
        }

        private inner class OtherViewHolder {
            var name: TextView? = null
            var rightSpace: TextView? = null
            var icon: ImageView? = null
        }
    }

    /**
     * Returns without effect if the activity reports a stage different from stageIndex. Otherwise
     * it stores the selected category on the current device and advances the activity.
     */
    fun submitSelectedCategory() {

        if (mainActivity.isDifferentStage(stageIndex)) {
            return
        }

        val currentDevice = mainActivity.currentDevice

        currentDevice.setCategory(categoryList[selectedIndex])
        mainActivity.advanceStage()
    }

}
