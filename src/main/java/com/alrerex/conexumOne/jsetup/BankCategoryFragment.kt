/*
 * Shows the main device categories as a selectable grid in the add-device flow and records the
 * chosen one on the activity's current device. onActivityCreated reads the hosting
 * JAddDeviceActivity and its current stage, then builds categoryList from the activity's
 * categories, filtered to the main ids and ordered by CategoryComparator. It appends a placeholder
 * entry that leads to OtherCategoryFragment. A grid tap stores selectedIndex, repaints the grid
 * through CategoryAdapter, and then either forwards to the Other button or calls
 * submitSelectedCategory, which the menu's next action also calls. submitSelectedCategory acts
 * only while the activity is still on the stage captured at setup.
 */
package com.alrerex.conexumOne.jsetup

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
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

class BankCategoryFragment : Fragment() {

    /**
     * Stage the activity was on when this fragment was set up; submitSelectedCategory compares it
     * with the activity's stage to ignore late submissions.
     */
    private var stageIndex: Int = 0
    /**
     * Grid position of the tapped cell. It is -1 until the first tap, so no cell is highlighted
     * and submitSelectedCategory needs a tap before it can index categoryList.
     */
    private var selectedIndex = -1
    /**
     * The same list instance is handed to CategoryAdapter, so changes made here appear in the grid
     * after notifyDataSetChanged.
     */
    private val categoryList: ArrayList<Category> = arrayListOf()
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var mainActivity: JAddDeviceActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("StringFormatInvalid")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = activity as JAddDeviceActivity
        stageIndex = mainActivity.currentStageIndex

        requireView().findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.alert_title_selectDeviceType,
            DeviceHelper.getDeviceTypes(getCurrentHardwareInfo(mainActivity).getModelNumber()).size.toString()
        )

        // Cleared first so that running onActivityCreated again on this fragment instance does not
        // duplicate entries.
        categoryList.clear()

        val mainCategories = ArrayList<Category>()
        // Sorting happens before filtering. Ids missing from the main list get index -1 from
        // CategoryComparator and sort first, but the filter drops them, so only main categories
        // remain, in main-id order.
        mainActivity.getCategories().sortedWith(CategoryComparator()).forEach { category ->
            if (DeviceHelper.getMainCategoryIds().contains(category.id)) {
                mainCategories.add(category)
            }
        }
        categoryList.addAll(mainCategories)
        // trailing placeholder entry that opens the other categories
        categoryList.add(Category("", "", 0))

        categoryAdapter = CategoryAdapter(categoryList)
        requireView().findViewById<GridView>(ViewIds.gvCategory).also { grid ->
            grid.adapter = categoryAdapter
            // item listener
            grid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                selectedIndex = position
                categoryAdapter.notifyDataSetChanged()

                // The placeholder is recognised by isIdEmpty and routes through the Other button's
                // click listener instead of being submitted.
                if (categoryList[selectedIndex].isIdEmpty()) {
                    // other
                    requireView().findViewById<Button>(ViewIds.btnOther).performClick()
                } else {
                    submitSelectedCategory()
                }
            }

        }

        requireView().findViewById<Button>(ViewIds.btnOther).also { button ->
            button.setOnClickListener {
                // The flag is set on the activity before the swap, so it is already in place when
                // OtherCategoryFragment replaces this one.
                mainActivity.setShowOtherCategory(true)
                mainActivity.replaceFragment(OtherCategoryFragment())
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

        return inflater.inflate(R.layout.fragment_j_category, container, false) as ViewGroup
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
     * Grid adapter over categoryList. getView reuses recycled cells through a ViewHolder stored in
     * the view tag and repaints every visual property on each call, because a recycled cell keeps
     * whatever its previous position left.
     */
    private inner class CategoryAdapter(private var categories: ArrayList<Category>?) : BaseAdapter() {

        override fun getCount(): Int {
            return categories?.size ?: 0
        }

        override fun getItem(position: Int): Category {
            return categories!![position]
        }

        override fun getItemId(position: Int): Long {
            // This grid does not use row ids, so every row reports 0.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val cellView: View
            val h: ViewHolder
            if (convertView == null) {
                h = ViewHolder()
                cellView = layoutInflater.inflate(R.layout.item_j_category, parent, false)
                h.name = cellView.findViewById(R.id.tvName)
                h.icon = cellView.findViewById(R.id.ivIcon)
                h.rightSpace = cellView.findViewById(R.id.tvRightSp)
                h.otherText = cellView.findViewById(R.id.tvOtherText)
                cellView.tag = h
            } else {
                cellView = convertView
                h = cellView.tag as ViewHolder
            }

            val cat = categories!![position]

            h.name?.text = DeviceHelper.getCategoryName(mainActivity, cat.id)
            h.icon?.setImageResource(
                DeviceHelper.getCategoryIcon(1, cat.id)
            )
            // Hides the right spacer on every second cell: position 0 gives 1 % 2 = 1, so it stays
            // visible; position 1 gives 2 % 2 = 0, so it is gone.
            h.rightSpace?.visibility = if ((position + 1) % 2 == 0) GONE else VISIBLE

            // Both branches set all three visibilities. A reused cell that last showed the
            // placeholder shows its name and icon again, and a reused normal cell can become the
            // placeholder.
            if(cat.isIdEmpty()){
                h.name?.visibility = INVISIBLE
                h.icon?.visibility = INVISIBLE
                h.otherText?.visibility = VISIBLE
            }else{
                h.name?.visibility = VISIBLE
                h.icon?.visibility = VISIBLE
                h.otherText?.visibility = INVISIBLE
            }

            // The selected cell gets a white icon and white text on the primary colour; every
            // other cell gets a primary-coloured icon and text on a transparent background.
            if (selectedIndex == position) {
                h.icon?.setColorFilter(ContextCompat.getColor(mainActivity, R.color.white), PorterDuff.Mode.SRC_ATOP)
                h.name?.setTextColor(ContextCompat.getColor(mainActivity, R.color.white))
                h.otherText?.setTextColor(ContextCompat.getColor(mainActivity, R.color.white))
                cellView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary))
            } else {
                h.icon?.setColorFilter(
                    ContextCompat.getColor(mainActivity, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP)
                h.name?.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary))
                h.otherText?.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary))
                cellView.setBackgroundResource(R.drawable.transparent)
            }

            return cellView
        }

        private inner class ViewHolder {
            var name: TextView? = null
            var rightSpace: TextView? = null
            var icon: ImageView? = null
            var otherText: TextView? = null
        }
    }

    /**
     * Does nothing when the activity reports a stage different from stageIndex. Otherwise it sets
     * the category at selectedIndex on the activity's current device and moves the activity to its
     * next stage.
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
