/*
 * Shows a searchable list of brands copied from the hosting JAddDeviceActivity and lets the user
 * pick one for the device being added. onActivityCreated fills two lists: brands keeps the full
 * set, and tempBrands is the filtered set that the adapter shows. Typing in the search field
 * rebuilds tempBrands and the adapter and clears the selection. Tapping a row or the next menu
 * action calls submitSelection, which writes the chosen brand to the activity's current device and
 * advances the stage.
 */
package com.alrerex.conexumOne.jsetup

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.model.Brand

class BrandOtherFragment : Fragment() {

    /**
     * Stage number read when the activity is attached; submitSelection compares it with the
     * activity so a submit from a stage the activity has left does nothing.
     */
    private var stageIndex = 0
    private lateinit var mainActivity: JAddDeviceActivity

    private var brands: ArrayList<Brand> = ArrayList()
    private var tempBrands: ArrayList<Brand> = ArrayList()

    /**
     * Position in tempBrands, not brands; -1 means nothing is selected.
     */
    private var selectedIndex = -1

    private lateinit var brandAdapter: BrandOtherAdapter

    private val searchWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // An empty query hides the cursor; onTextChanged shows it again on the next edit.
            if (TextUtils.isEmpty(s.toString())) {
                val et = view!!.findViewById<EditText>(ViewIds.etSearch)
                et.isCursorVisible = false
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {

            val et = view!!.findViewById<EditText>(ViewIds.etSearch)
            et.isCursorVisible = true

            tempBrands.clear()

            for (b in brands) {
                // Ö and É are folded before the case-insensitive match, so a name written with É
                // matches a query typed with e. The query itself is not folded.
                val name = b.name.replace("Ö", "O").replace("É", "E")
                if (name.uppercase()
                        .contains(s.toString().uppercase())
                ) {
                    tempBrands.add(b)
                }
            }
            // Positions shift when the list is refiltered, so an old index could point at a
            // different brand.
            selectedIndex = -1
            brandAdapter = BrandOtherAdapter(tempBrands)

            val lvBrands = view!!.findViewById<ListView>(ViewIds.lvBrand)
            lvBrands.adapter = brandAdapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_j_brand_other,
            container, false
        ) as ViewGroup
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as JAddDeviceActivity
        stageIndex = mainActivity!!.currentStageIndex

        // Clearing before addAll keeps entries from doubling if this runs again for the same
        // fragment instance.
        brands.clear()
        tempBrands.clear()
        brands.addAll(mainActivity!!.brands)
        tempBrands.addAll(mainActivity!!.brands)

        brandAdapter = BrandOtherAdapter(tempBrands)
        val lvBrands = view!!.findViewById<ListView>(ViewIds.lvBrand)
        lvBrands.adapter = brandAdapter
        // A single tap stores the position, redraws the rows so the highlight shows, and then
        // submits at once.
        lvBrands.setOnItemClickListener { _, _, position, _ ->
            selectedIndex = position

            brandAdapter.notifyDataSetChanged()

            submitSelection()
        }

        val editText = view!!.findViewById<EditText>(ViewIds.etSearch)
        editText.addTextChangedListener(searchWatcher)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * The checks run in order: no selection shows a toast, then a stale stage returns silently,
     * and only after both does the device change.
     */
    fun submitSelection() {
        if (selectedIndex == -1) {
            Toast.makeText(
                mainActivity,
                getString(R.string.select_brand_notice),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (mainActivity!!.isDifferentStage(stageIndex)) {
            return
        }

        val currentDevice = mainActivity!!.currentDevice
        // tempBrands is indexed here because selectedIndex counts positions in the filtered list.
        currentDevice.brand = tempBrands[selectedIndex]

        mainActivity!!.advanceStage()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_device, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_next -> {
                submitSelection()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Reads the list it is given each time, so the rows follow later changes to that list once
     * notifyDataSetChanged or a redraw runs.
     */
    private inner class BrandOtherAdapter(private var brands: ArrayList<Brand>?) : BaseAdapter() {

        override fun getCount(): Int {
            return brands?.size ?: 0
        }

        override fun getItem(i: Int): Brand {
            return brands!![i]
        }

        /**
         * Every row reports id 0; the click listener relies only on position.
         */
        override fun getItemId(i: Int): Long {
            return 0
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View? {
            var rowView = view
            val holder: ViewHolder

            // A new row is inflated only when there is no recycled view; the holder stored in the
            // tag saves repeated findViewById calls.
            if (rowView == null) {
                holder = ViewHolder()
                rowView =
                    layoutInflater.inflate(R.layout.item_j_brand, viewGroup, false)

                holder.textView = rowView!!.findViewById(R.id.tvName)
                holder.layout = rowView.findViewById(R.id.layout)

                rowView.tag = holder

            } else {
                holder = rowView.tag as ViewHolder
            }

            val brand = getItem(i)
            holder.textView?.text = brand.name

            // Highlight selected item
            if (selectedIndex == i) {
                holder.layout?.setBackgroundColor(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        R.color.colorPrimary
                    )
                )  // Highlight color
                holder.textView?.setTextColor(
                        ContextCompat.getColor(
                            mainActivity,
                            R.color.white
                        )
                    )
            } else {
                // Both branches set the background and the text color, because a recycled row may
                // still carry the highlight from an earlier position.
                holder.layout?.setBackgroundResource(
                    R.drawable.transparent
                )  // Default background
                holder.textView?.setTextColor(
                    ContextCompat.getColor(
                        mainActivity!!,
                        R.color.black
                    )
                )
            }

            return rowView
        }
        /**
         * Caches the name view and the row layout for one inflated row.
         */
        private inner class ViewHolder {
            var textView: TextView? = null
            var layout: ConstraintLayout? = null
        }

    }
}
