/*
 * Shows the devices stored for the current hardware's MAC address in a grid and lets the user
 * toggle any number of them. On confirm, each selected device takes the first remaining code set
 * from the activity's per-device code-set map, and the stage advances. Selection is kept as grid
 * positions in selectedIndexes, and getView reads that list to colour cells, so every toggle is
 * followed by notifyDataSetChanged. Confirm clears the activity's temp list, code map and
 * allDevices, then rebuilds them; a device with no code sets switches the activity to noCodeFlow.
 * An empty device list opens a dialog that cannot be cancelled and that ends the activity.
 */
package com.alrerex.conexumOne.jsetup

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.LocalPrefs
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.initAlertDialog
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.network.AnalyticsLogger

class SelectDeviceFragment : Fragment() {
    private lateinit var mainActivity: JAddDeviceActivity
    private lateinit var deviceAdapter: DeviceAdapter
    /**
     * Captured at creation so proceed can ignore clicks through isDifferentStage once the activity
     * is at another stage.
     */
    private var stageIndex = 0
    private val deviceList = ArrayList<Device>()
    /**
     * Holds positions into deviceList in the order they were tapped; the toggle logic keeps each
     * position at most once.
     */
    private val selectedIndexes = ArrayList<Int>()

    @SuppressLint("StringFormatInvalid")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = (activity as JAddDeviceActivity)
        stageIndex = mainActivity.currentStageIndex
        // onActivityCreated can run again on the same instance when its view is rebuilt, and
        // without this clear the devices would be listed twice.
        deviceList.clear()

        val db = AppDatabase.getDatabase(mainActivity)
        deviceList.addAll(db?.deviceDao?.getDevices(mainActivity.getCurrentHardwareInfo().getMacAddress())!!)

        deviceAdapter = DeviceAdapter(deviceList)

        requireView().findViewById<GridView>(ViewIds.gvCategory).adapter = deviceAdapter

        if (deviceList.isEmpty()) {
            showNoDeviceDialog()
        }

        requireView().findViewById<GridView>(ViewIds.gvCategory).setOnItemClickListener { _, _, position, _ ->
            if (selectedIndexes.contains(position)) {
                // In Kotlin, remove takes the element, not an index (that is removeAt), so with
                // [2, 5] tapping position 5 leaves [2].
                selectedIndexes.remove(position)
            } else {
                selectedIndexes.add(position)
            }

            deviceAdapter.notifyDataSetChanged()
        }

        requireView().findViewById<Button>(ViewIds.btnConfirm).setOnClickListener {
            // All three are cleared first so a second confirm rebuilds them from the current
            // selection instead of adding to old entries.
            mainActivity.tempDeviceList.clear()
            mainActivity.getDeviceCodesByKey().clear()
            mainActivity.allDevices.clear()

            // Assign the next candidate code set to every selected device
            for (i in 0 until selectedIndexes.size) {
                val deviceIndex = selectedIndexes[i]
                val d = deviceList[deviceIndex]
                val codeSet = mainActivity.getCodeSetsByDevice()[d.getVirtualDeviceId()]

                // This is set for every selected device, so after the loop it holds the id of the
                // last one tapped.
                mainActivity.setCurrentKey(d.getVirtualDeviceId())

                if (codeSet == null || codeSet.size <= 0) {
                    val logger = AnalyticsLogger(mainActivity, mainActivity.getCurrentHardwareInfo())
                    logger.logDeviceSetupFailed(d)
                    // The loop keeps going, so the other selected devices still receive code sets
                    // even after the flow is switched.
                    mainActivity.flowStages = JAddDeviceActivity.noCodeFlow
                } else {
                    // Takes the head set, and the shortened list is stored back under the same
                    // key; with three sets, this confirm uses the first and leaves two for the
                    // next one.
                    val oneCodeSet = codeSet.removeAt(0)

                    d.setCodeNum(oneCodeSet.codeNum)
                    d.setCodeRank(oneCodeSet.codeRank)
                    mainActivity.allDevices[d.getVirtualDeviceId()] = d
                    mainActivity.getCodeSetsByDevice()[d.getVirtualDeviceId()] = codeSet
                    mainActivity.tempDeviceList.add(d)
                }
            }

            // Troubleshooting is logged only if the flow is not noCodeFlow after the loop, once
            // per device in allDevices.
            if (mainActivity.flowStages != JAddDeviceActivity.noCodeFlow) {
                for (entry in mainActivity.allDevices.entries) {
                    mainActivity.analyticsLogger?.logTroubleshooting(entry.value)
                }
            }

            // proceed may still return without advancing, for example when nothing is selected.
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
        return inflater.inflate(R.layout.fragment_j_select_device, container, false) as ViewGroup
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

    /**
     * Advances only if the activity is still at the stage captured on creation and at least one
     * device is selected; both the confirm button and the menu's next action use it.
     */
    fun proceed() {
        if (mainActivity.isDifferentStage(stageIndex)) {
            return
        }

        if (selectedIndexes.size <= 0) {
            return
        }

        mainActivity.advanceStage()
    }

    fun showNoDeviceDialog() {
        // Posted to the UI thread. Because the dialog cannot be cancelled, its button is the only
        // way out: it marks setup complete and finishes the activity.
        mainActivity.runOnUiThread {
            val alertDialogBuilder = AlertDialog.Builder(mainActivity)

            alertDialogBuilder.setTitle("Oops")
            alertDialogBuilder.setCancelable(false)

            alertDialogBuilder
                .setMessage("There are no any existing devices.\nPlease add a device first.")
                .setPositiveButton(R.string.Yes) { dialog, id ->
                    LocalPrefs(mainActivity).setSetupComplete(true)
                    mainActivity.finish()
                }

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()

            try {
                // Runs after show, and a failure here is only printed, so the dialog stays up
                // either way.
                mainActivity.initAlertDialog(alertDialog)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads selectedIndexes from the enclosing fragment to draw selection; getItemId gives 0 for
     * every row.
     */
    private inner class DeviceAdapter(private val devices: ArrayList<Device>?) : BaseAdapter() {

        override fun getCount(): Int {
            return devices?.size ?: 0
        }

        override fun getItem(position: Int): Device {
            return devices!![position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        private inner class ViewHolder {
            var icon: ImageView? = null
            var nameView: TextView? = null
            var customNameView: TextView? = null
            var rightSpView: TextView? = null
        }

        /**
         * Reuses convertView and its ViewHolder tag when it is available, so the four findViewById
         * calls run only when a cell is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder

            if (convertView == null) {
                holder = ViewHolder()
                view = layoutInflater.inflate(R.layout.item_j_select_device, parent, false)
                holder.nameView = view.findViewById<TextView>(R.id.tvName)
                holder.customNameView = view.findViewById<TextView>(R.id.tvCusName)
                holder.icon = view.findViewById<ImageView>(R.id.ivIcon)
                holder.rightSpView = view.findViewById<TextView>(R.id.tvRightSp)
                view.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                view = convertView
            }

            val d = devices!![position]

            holder.nameView?.text = DeviceHelper.getCategoryName(mainActivity, d.getCategoryId())
            holder.icon?.setImageResource(
                DeviceHelper.getCategoryIcon(
                    1,
                    d.getCategoryId()
                )
            )

            // Only every other cell shows the right-hand separator
            val visibility = if ((position + 1) % 2 == 0) View.GONE else View.VISIBLE
            // Position 0 gives (0+1)%2 = 1, which is visible; position 1 gives 0, which is GONE.
            holder.rightSpView?.visibility = visibility

            holder.customNameView?.text = d.getName()

            // Both branches set every colour, because a recycled cell still has the colours of
            // whatever cell it showed before.
            if (selectedIndexes.contains(position)) {
                holder.icon?.setColorFilter(ContextCompat.getColor(mainActivity, R.color.white), PorterDuff.Mode.SRC_ATOP)
                holder.nameView?.setTextColor(ContextCompat.getColor(mainActivity, R.color.white))
                holder.customNameView?.setTextColor(ContextCompat.getColor(mainActivity, R.color.white))
                view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary))
            } else {
                holder.icon?.setColorFilter(ContextCompat.getColor(mainActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
                holder.nameView?.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary))
                holder.customNameView?.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorPrimary))
                view.setBackgroundResource(R.drawable.transparent)
            }

            return view
        }
    }
}
