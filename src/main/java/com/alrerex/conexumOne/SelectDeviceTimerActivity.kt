/*
 * Lets the user pick one or more stored devices from a grid and a countdown of hours, minutes and
 * seconds, then saves that pair as a device timer through the network API. The device list is
 * loaded from the local database for the current hardware's MAC address. Grid taps toggle indexes
 * in selectedPositions, which the adapter reads to highlight tiles and the Done button reads to
 * build a comma-separated id list. Done checks the input, rejects a timer that already exists in
 * the local profile table, then sends the request on a background thread while a loading dialog
 * shows. Work on that thread reaches the UI only through runOnUiThread.
 */
package com.alrerex.conexumOne

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceTimer
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.view.LoadingDialog

class SelectDeviceTimerActivity : AppCompatActivity() {
    /**
     * Holds at most one loading dialog at a time; showLoading replaces or dismisses it.
     */
    private var progressDialog: LoadingDialog? = null
    private val devices: ArrayList<Device> = ArrayList()
    private lateinit var deviceAdapter: DeviceAdapter
    /**
     * Zero-padded labels, so index n shows as the text of n: index 7 is "07". The Done handler
     * turns the label back into a number with toInt.
     */
    var hourValues: Array<String> = Array(24) { String.format("%02d", it) }
    var minuteValues: Array<String> = Array(60) { String.format("%02d", it) }
    var secondValues: Array<String> = Array(60) { String.format("%02d", it) }
    /**
     * Grid indexes into devices, not device ids. A tap adds the index if it is absent and removes
     * it if it is present, so tapping the same tile twice leaves it unselected.
     */
    private val selectedPositions: ArrayList<Int> = ArrayList()

    /**
     * Picker value is an index into values, so the range runs from 0 to size - 1. Wrapping lets 59
     * roll over to 00. Blocking descendant focus keeps the picker's inner text field from taking
     * focus, so values are scrolled, not typed.
     */
    private fun setupPicker(picker: NumberPicker, values: Array<String>) {
        picker.minValue = 0
        picker.maxValue = values.size - 1
        picker.displayedValues = values
        picker.wrapSelectorWheel = true
        picker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * May be called from any thread, because all dialog work is posted to the UI thread.
     */
    private fun showLoading(visible: Boolean) {
        runOnUiThread {
            if (visible) {
                // Dismiss any dialog still showing before creating a new one.
                progressDialog?.dismiss()
                progressDialog = LoadingDialog(this)
                // The post can run after the activity has started closing, and a window cannot be
                // shown for a finishing or destroyed activity.
                if (!isDestroyed && !isFinishing) progressDialog?.show()
            } else {
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Called from the background save task. It clears the loading dialog before showing the
     * failure dialog, so both are never on screen together.
     */
    fun showErrorDialog(code: Int, message: String) {
        runOnUiThread {
            //hide progressbar
            this.showLoading(false)
            connectionFailDialogBuilder(this, code, message).setNegativeButton(R.string.Cancel) { dialog: DialogInterface?, which: Int -> }.create().show()
        }
    }

    /**
     * Not cancelable, so Yes is the only way out. Yes marks setup as complete in LocalPrefs and
     * closes this screen.
     */
    fun showNoDevicesDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        // Set the title
        dialogBuilder.setTitle("Oops")
        // Make the dialog not cancelable
        dialogBuilder.setCancelable(false)
        // Set the message
        dialogBuilder.setMessage("There are no any existing devices.\nPlease add a device first.")
                .setPositiveButton(R.string.Yes) { _: DialogInterface, _: Int ->
                    LocalPrefs(this).setSetupComplete(true)
                    finish()
                }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
        // The dialog is already shown here, so a failure while styling it is only printed and the
        // plain dialog stays up.
        try {
            initAlertDialog(this, alertDialog)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_device_timer)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setHomeButtonEnabled(true)

        val gridView = findViewById<GridView>(R.id.gvCategory)
        val btnDone = findViewById<Button>(R.id.btnDone)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "Please select the device(s) you wish to be turn off and the count down time"

        val pickerH = findViewById<NumberPicker>(R.id.stHourPicker)
        setupPicker(pickerH, hourValues)
        val pickerM = findViewById<NumberPicker>(R.id.stTimePicker)
        setupPicker(pickerM, minuteValues)
        val pickerS = findViewById<NumberPicker>(R.id.stSecondPicker)
        setupPicker(pickerS, secondValues)

        devices.clear()
        val appDb = AppDatabase.getDatabase(this)
        // Only devices stored for this hardware's MAC address are offered.
        val storedDevices = appDb?.deviceDao?.getDevices(getCurrentHardwareInfo(this).macAddress)
        devices.addAll(storedDevices!!)
        deviceAdapter = DeviceAdapter(devices)
        gridView.adapter = deviceAdapter
        if (devices.isEmpty()) {
            showNoDevicesDialog()
        }
        // Refreshing the whole adapter redraws every tile from selectedPositions.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (selectedPositions.contains(position)) selectedPositions.remove(position) else selectedPositions.add(position)
            deviceAdapter.notifyDataSetChanged()
        }

        btnDone.setOnClickListener {
            if (selectedPositions.isEmpty()) {
                Toast.makeText(this, "Please select at least 1 device", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Worked example: pickers at 01, 02 and 03 give 1*3600 + 2*60 + 3 = 3723 seconds. The
            // largest value, 23:59:59, gives 86399.
            val selectedHour = hourValues[pickerH.value].toInt()
            val selectedMinute = minuteValues[pickerM.value].toInt()
            val selectedSecond = secondValues[pickerS.value].toInt()
            val seconds = selectedHour*60*60 + selectedMinute*60 + selectedSecond
            if (seconds == 0) {
                Toast.makeText(this, "Please select at least 1 minute", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The ids follow grid order, not the order the devices were tapped, so the same
            // devices give the same string. Selecting ids 7 then 3 gives "3,7".
            selectedPositions.sort()
            var deviceIds = ""
            for (i in selectedPositions.indices) {
                if (i != 0) deviceIds += ","
                val d = devices[selectedPositions[i]]
                deviceIds += d.virtualDeviceId
            }
            //prevent duplicated timer
            val appDb = AppDatabase.getDatabase(this)
            // The lookup matches on MAC, id string and seconds. Because the ids were sorted first,
            // the same devices and time always produce the same key.
            val profile = appDb?.profileDao?.getProfile(getCurrentHardwareInfo(this).macAddress, deviceIds, seconds)
            if (profile != null) {
                Toast.makeText(this, "Timer already exist", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            //prepare timer object
            this.showLoading(true)
            // The network call runs off the UI thread, so finishing the screen and showing dialogs
            // go through runOnUiThread or the helpers that post to it.
            AsyncTask.execute {
                val deviceTimer = DeviceTimer(getCurrentHardwareInfo(this).macAddress, deviceIds, seconds)
                // Sends the number of locations known for this hardware's model number along with
                // the timer.
                val deviceCount = DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this).modelNumber).size
                val resp = ConexumApi(this).saveDeviceTimer(deviceTimer, getCurrentHardwareInfo(this), deviceCount)
                // Hides the loading dialog whether the save succeeds or fails.
                this.showLoading(false)
                if (resp.isSuccess) {
                    runOnUiThread {
                        this.finish()
                    }
                } else {
                    this.showErrorDialog(resp.statusCode, resp.message)
                }
            }
        }
    }

    /**
     * The action bar's up arrow acts as back. Returning true marks the event as handled; other
     * items go to the default handling.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Shows the devices list in the grid and reads the activity's selectedPositions to pick
     * colours for each tile.
     */
    private inner class DeviceAdapter(private val devices: ArrayList<Device>?) : BaseAdapter() {
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            val v: View
            var holder: ViewHolder
            // A new tile is inflated once and its child views are cached in the tag. Recycled
            // tiles reuse the cached views instead of looking them up again.
            if (view == null) {
                holder = ViewHolder()
                v = layoutInflater.inflate(R.layout.item_j_select_device, parent, false)
                holder.nameView = v.findViewById(R.id.tvName)
                holder.customNameView = v.findViewById(R.id.tvCusName)
                holder.iconView = v.findViewById(R.id.ivIcon)
                holder.rightSpaceView = v.findViewById(R.id.tvRightSp)
                v.tag = holder
            } else {
                v = view
                holder = view.tag as ViewHolder
            }
            val dv = devices!![i]
            holder.nameView?.text = DeviceHelper.getCategoryName(this@SelectDeviceTimerActivity, dv.categoryId)
            holder.iconView?.setImageResource(DeviceHelper.getCategoryIcon(1, dv.categoryId))
            // Hides the right spacer on every second tile. For example, i = 1 gives (1+1)%2 == 0,
            // so it is hidden; i = 0 keeps it.
            holder.rightSpaceView?.visibility = if ((i + 1) % 2 == 0) View.GONE else View.VISIBLE
            // Both the selected and unselected branches below set every colour, because a recycled
            // tile still carries the colours of the device it showed before.
            holder.customNameView?.text = dv.name
            //highlight selected devices
            if (selectedPositions.contains(i)) {
                holder.iconView?.setColorFilter(ContextCompat.getColor(this@SelectDeviceTimerActivity, R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP)
                holder.nameView?.setTextColor(ContextCompat.getColor(this@SelectDeviceTimerActivity, R.color.white))
                holder.customNameView?.setTextColor(ContextCompat.getColor(this@SelectDeviceTimerActivity, R.color.white))
                v.setBackgroundColor(ContextCompat.getColor(this@SelectDeviceTimerActivity, R.color.colorPrimary))
            } else {
                holder.iconView?.setColorFilter(ContextCompat.getColor(this@SelectDeviceTimerActivity, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP)
                holder.nameView?.setTextColor(ContextCompat.getColor(this@SelectDeviceTimerActivity, R.color.colorPrimary))
                holder.customNameView?.setTextColor(ContextCompat.getColor(this@SelectDeviceTimerActivity, R.color.colorPrimary))
                v.setBackgroundResource(R.drawable.transparent)
            }
            return v
        }

        override fun getItem(position: Int): Device {
            return devices!![position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return devices?.size ?: 0
        }

        /**
         * Caches a tile's child views so getView does not search the layout again each time the
         * tile is reused.
         */
        private inner class ViewHolder {
            var nameView: TextView? = null
            var customNameView: TextView? = null
            var rightSpaceView: TextView? = null
            var iconView: ImageView? = null
        }
    }
}
