/*
 * Lets the user pick a brand from the activity's brand list, narrowed by a case-insensitive
 * substring search, and stores the pick on the activity's current device before moving to the next
 * stage. When the activity is created, it copies the activity's brands into a full list and a
 * filtered list. The list view's adapter shows the filtered list and highlights the row at the
 * selected index. Each search edit rebuilds the filtered list, clears the selection and installs a
 * fresh adapter. The continue button reads the chosen brand from the filtered list, so the index
 * counts positions in that list.
 */
package com.alrerex.conexumOne.jsetup

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.model.Brand
import java.util.Locale

class BrandFragment : androidx.fragment.app.Fragment() {
    private lateinit var mainActivity: JAddDeviceActivity

    /**
     * Full copy of the activity's brands; the search always filters from this list, never from the
     * already filtered one.
     */
    private val brands = ArrayList<Brand>()
    /**
     * Filtered list shown by the adapter; its positions are what selectedIndex counts.
     */
    private val tempBrands = ArrayList<Brand>()
    private lateinit var brandAdapter: ConexumBrandAdapter

    /**
     * -1 means nothing is chosen, and continue then shows a toast instead of advancing.
     */
    private var selectedIndex = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ViewGroup? {
        return inflater.inflate(R.layout.fragment_brand, container, false) as ViewGroup
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = activity as JAddDeviceActivity

        // Clearing first keeps both lists from gaining duplicate brands if this runs again on the
        // same fragment instance.
        brands.clear()
        tempBrands.clear()
        brands.addAll(mainActivity.brands)
        tempBrands.addAll(mainActivity.brands)

        brandAdapter = ConexumBrandAdapter(tempBrands)

        val brandList = requireView().findViewById<ListView>(ViewIds.lvBrand)
        brandList.adapter = brandAdapter
        brandList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedIndex = position

                // Redraws the rows so getView moves the highlight to the tapped position.
                brandAdapter.notifyDataSetChanged()
            }
        }

        requireView().findViewById<EditText>(ViewIds.etSearch).addTextChangedListener(searchWatcher)

        val continueButton = requireView().findViewById<Button>(ViewIds.btnContinue)
        continueButton.setOnClickListener {
            if (selectedIndex==-1) {
                Toast.makeText(mainActivity, getString(R.string.alert_msg_selectBrandFirst), Toast.LENGTH_SHORT).show()
            } else {
                val device = mainActivity.currentDevice
                val brand = tempBrands[selectedIndex]
                device.setBrand(brand)

                mainActivity.advanceStage()
            }
        }
    }

    /**
     * Matching uppercases both the brand name and the query with the default locale, so a query of
     * "ab" matches a brand named "Cab". An empty query matches every brand and restores the full
     * list.
     */
    private val searchWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val searchField = requireView().findViewById<EditText>(ViewIds.etSearch)
            searchField.isCursorVisible = true
            tempBrands.clear()

            for (item in brands) {
                if (item.name.uppercase(Locale.getDefault()).contains(s.toString().uppercase(Locale.getDefault()))) {
                    tempBrands.add(item)
                }
            }

            // Reset last selection if search changed.
            selectedIndex = -1
            // The selection reset above is needed because filtering shifts positions: a saved
            // index of 3 could point at another brand, or past the end of a shorter list.
            brandAdapter = ConexumBrandAdapter(tempBrands)
            val brandList = requireView().findViewById<ListView>(ViewIds.lvBrand)
            brandList.adapter = brandAdapter
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // onTextChanged shows the cursor on every edit, and this hides it again once the field is
        // cleared.
        override fun afterTextChanged(s: Editable?) {
            // Remove cursor when searchText is empty
            if (TextUtils.isEmpty(s.toString())) {
                val searchField = requireView().findViewById<EditText>(ViewIds.etSearch)
                searchField.isCursorVisible = false
            }
        }

    }

    /**
     * Holds the given list by reference, so clearing or refilling that list changes what the
     * adapter reports. getItemId returns 0 for every row.
     */
    private inner class ConexumBrandAdapter(brands: ArrayList<Brand>?) : BaseAdapter() {

        private var brands: ArrayList<Brand>? = null

        init {
            this.brands = brands
        }

        override fun getCount(): Int {
            // A null list gives zero rows. getItem and getView assume a non-null list.
            return if (brands == null) 0 else brands!!.size
        }

        override fun getItem(i: Int): Brand {
            return brands!![i]
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View? {
            var rowView: View
            val holder: ViewHolder

            // On first use a row is inflated and its child views are cached in a ViewHolder stored
            // as the row's tag. Recycled rows reuse that tag instead of looking the views up
            // again.
            if (view == null) {
                rowView = layoutInflater.inflate(R.layout.item_j_brand, viewGroup, false)
                holder = ViewHolder()
                holder.name = rowView.findViewById<View>(R.id.tvName) as TextView?
                holder.layout = rowView.findViewById<View>(R.id.layout) as ConstraintLayout?
                rowView.tag = holder

            } else {
                rowView = view
                holder = rowView.tag as ViewHolder
            }

            val brand: Brand = brands!![i]
            if (holder.name != null) {
                holder.name!!.text = brand.name
            }

            // Both branches set the background and the text color, so a recycled row never keeps
            // the highlight from a previous position.
            if (selectedIndex==i) {
                holder.layout?.setBackgroundColor(ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary))
                holder.name?.setTextColor(activity?.resources?.getColor(R.color.white)!!)
            } else {
                holder.layout?.setBackgroundResource(R.drawable.transparent)
                holder.name?.setTextColor(activity?.resources?.getColor(R.color.colorPrimary)!!)
            }

            return rowView
        }

        private inner class ViewHolder {
            var name: TextView? = null
            var layout: ConstraintLayout? = null
        }
    }
}
