/*
 * Shows the countdown of the timer running on the current hardware and the list of its saved
 * timers, and lets the user enable, clear or delete timers. onCreate binds
 * DeviceConnectionService; once bound, the activity shows a loading dialog and asks the service
 * for a connection, passing a WeakHandler that receives that connection's messages. Those messages
 * set remainingSeconds and selectedDevice, which updateTimerViews renders, while the ticker on
 * timerHandler lowers remainingSeconds each second. Saved timers come from the local database in
 * loadTimers, run on every onResume, and TimerAdapter turns them into rows whose taps lead to the
 * toggle dialog, the timer selection screen or a delete that calls ConexumApi off the main thread.
 * onDestroy clears all handlers, hands the connection back to the service and unbinds.
 */
package com.alrerex.conexumOne

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.DeviceTimer
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.view.ConnectionFailDialog
import com.alrerex.conexumOne.view.ConnectionFailDialogCaller
import com.alrerex.conexumOne.view.LoadingDialog
import java.lang.ref.WeakReference

class DeviceTimerActivity : AppCompatActivity() {
    /**
     * The one loading dialog on screen; showLoading dismisses it before creating the next, so two
     * never stack.
     */
    private var progressDialog: LoadingDialog? = null
    /**
     * Null until onServiceConnected runs, so every use goes through a safe call.
     */
    var connectionService: DeviceConnectionService? = null
    private var deviceConnection: DeviceConnection? = null
    /**
     * Set in onCreate; the !! uses in serviceConnection hold because bind callbacks reach the main
     * thread only after onCreate has returned.
     */
    private var activityHandler: WeakHandler? = null
    private var timerHandler = Handler()
    private var handler = Handler()
    /**
     * Seconds left on the running timer, written by the 11294 reply and lowered by ticker; any
     * value of zero or below shows the no-timer state.
     */
    private var remainingSeconds = 0
    /**
     * Checked for the digits 1 to 6 to decide which of the six location labels show.
     */
    private var selectedDevice = ""

    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Once bound, keeps the service and starts the first connection attempt; replies arrive on
     * activityHandler.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            val binder = service as DeviceConnectionService.ServiceBinder
            connectionService = binder.service

            showLoading(true)
            deviceConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@DeviceTimerActivity), activityHandler!!)
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a closed activity alive, and
     * drops any message once it is gone, finishing or destroyed.
     */
    class WeakHandler(activity: DeviceTimerActivity) : Handler() {
        private var deviceTimerActivityWeakReference: WeakReference<DeviceTimerActivity> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = deviceTimerActivityWeakReference.get() ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            val bundle = msg.data
            val action = msg.what
            when (action) {
                // Ends the loading state and sends command 11294, the same id the timer reply
                // below is handled under.
                901 -> {
                    activity.showLoading(false)
                    activity.deviceConnection?.sendCommand(11294)
                }
                // Ends the loading state and offers a retry through the connection-fail dialog.
                902 -> {
                    activity.showLoading(false)
                    activity.showConnectDialogOnUiThread()
                }
                // 112941 is the id the toggle dialog sends with timer bytes; receiving it triggers
                // a fresh 11294 request so the countdown is read again.
                112941 -> {
                    activity.deviceConnection?.sendCommand(11294)
                }
                // The timer reply carries "timerDevice" and "time". The remote's dock notification
                // comes under the same id with neither and leaves the timer as shown.
                11294 -> {
                    val device = bundle?.getString("timerDevice") ?: return
                    // Bundle.getInt gives 0 when "time" is missing, so a reply without it sets
                    // remainingSeconds to 0 and the no-timer state shows.
                    val time = bundle?.getInt("time")
                    activity.remainingSeconds = time!!
                    activity.selectedDevice = device!!
                    activity.updateTimerViews()
                }
            }
        }
    }

    /**
     * OK retries the connection exactly as onServiceConnected does, with a new loading dialog; No
     * leaves the screen through onBackPressed.
     */
    private fun showConnectDialogOnUiThread() {
        try {
            runOnUiThread {
                showLoading(false)
                val connectionFailDialog: ConnectionFailDialog

                connectionFailDialog = ConnectionFailDialog().newInstance(object : ConnectionFailDialogCaller {
                    override fun onOkClicked() {
                        showLoading(true)
                        deviceConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@DeviceTimerActivity), activityHandler!!)
                    }

                    override fun onNoClicked() {
                        onBackPressed()
                    }
                })
                connectionFailDialog.show(supportFragmentManager)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shared with TimerAdapter; loadTimers empties and refills it in place.
     */
    private val timers = ArrayList<DeviceTimer>()

    /**
     * Reads the saved timers for the current hardware's MAC address on the calling thread, then
     * adds a blank timer as the add row when there is room. For example, four saved timers give
     * five rows with the last one used for adding, while six give six rows and no add row.
     */
    private fun loadTimers() {
        timers.clear()

        val roomInstance = AppDatabase.getDatabase(this)!!
        val timerDao = roomInstance.profileDao
        timers.addAll(timerDao.getTimers(getCurrentHardwareInfo(this).macAddress))

        // Leaves an empty slot for adding a new timer
        if (timers.size < 6)
            timers.add(DeviceTimer())

        // A new adapter is set rather than notifying the old one, so the whole list is rebound.
        viewAdapter = TimerAdapter(timers)
        val recyclerView = findViewById<RecyclerView>(ViewIds.rvDeviceTimer)
        recyclerView.adapter = viewAdapter
    }

    // Counts the running timer down once per second
    private var ticker: Runnable = object : Runnable {
        override fun run() {
            // There is no lower bound: past zero the count keeps falling, and updateTimerViews
            // treats every value at or below zero alike.
            remainingSeconds -= 1
            updateTimerViews()
            // Reposting itself makes one run() start an endless once-per-second loop, stopped only
            // when onDestroy clears timerHandler.
            timerHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_timer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        LocalPrefs(this)

        findViewById<ImageView>(ViewIds.ivCancel).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(ViewIds.ivNoTimerIcon).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)

        val serviceIntent = Intent(this, DeviceConnectionService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
        // serviceConnection.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        activityHandler = WeakHandler(this)

        // The cancel icon sends a new blank DeviceTimer through the same toggle dialog a row uses.
        findViewById<ImageView>(ViewIds.ivCancel).setOnClickListener { showToggleDialog(DeviceTimer()) }

        val deviceLabels = listOf<TextView>(
            findViewById(ViewIds.tvLabel1),
            findViewById(ViewIds.tvLabel2),
            findViewById(ViewIds.tvLabel3),
            findViewById(ViewIds.tvLabel4),
            findViewById(ViewIds.tvLabel5),
            findViewById(ViewIds.tvLabel6)
        )
        // labels must hold at least six entries here, since all six labels read labels[i] without
        // the size check the adapter makes.
        val labels = DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this).modelNumber)

        for (i in 0..deviceLabels.size - 1) {
            deviceLabels[i].text = labels[i]
        }

        viewManager = LinearLayoutManager(this)
        // Starts on the still-empty list; onResume's loadTimers fills the rows.
        viewAdapter = TimerAdapter(timers)

        findViewById<RecyclerView>(ViewIds.rvDeviceTimer).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // The first tick runs at once, turning 0 into -1, so the no-timer state shows until a
        // timer reply arrives.
        ticker.run()
    }

    override fun onDestroy() {
        try {
            activityHandler?.removeCallbacksAndMessages(null)
            timerHandler.removeCallbacksAndMessages(null)
            handler.removeCallbacksAndMessages(null)
            // The catch also covers unbindService, which throws IllegalArgumentException when the
            // activity is not bound.
            deviceConnection?.let { connectionService?.forgetConnection(it, activityHandler!!) }
            unbindService(serviceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // handle arrow click here
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(menuItem)
    }

    override fun onResume() {
        super.onResume()

        loadTimers()
    }

    /**
     * Switches between the no-timer state and the countdown. For example, 3725 seconds shows 1
     * hour, 2 minutes and 5 seconds, and a selectedDevice of "13" shows only labels 1 and 3.
     */
    fun updateTimerViews() {
        if (remainingSeconds <= 0) {
            findViewById<TextView>(ViewIds.tvNoTimerText).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.ivNoTimerIcon).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(ViewIds.lyTime).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(ViewIds.lyContentDevice).visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.ivCancel).visibility = View.INVISIBLE
        } else {
            val deviceLabels = listOf<TextView?>(
                findViewById<TextView>(ViewIds.tvLabel1),
                findViewById<TextView>(ViewIds.tvLabel2),
                findViewById<TextView>(ViewIds.tvLabel3),
                findViewById<TextView>(ViewIds.tvLabel4),
                findViewById<TextView>(ViewIds.tvLabel5),
                findViewById<TextView>(ViewIds.tvLabel6)
            )

            for (i in 0..deviceLabels.size - 1) {
                // A substring test, so a label shows whenever its number appears anywhere in
                // selectedDevice.
                deviceLabels[i]?.visibility = if (selectedDevice.contains((i + 1).toString())) View.VISIBLE else View.GONE
            }

            findViewById<TextView>(ViewIds.tvHours)?.text = (remainingSeconds / 3600).toString()
            findViewById<TextView>(ViewIds.tvMinutes)?.text = (remainingSeconds / 60 % 60).toString()
            findViewById<TextView>(ViewIds.tvSeconds)?.text = (remainingSeconds % 60).toString()
            findViewById<TextView>(ViewIds.tvNoTimerText).visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.ivNoTimerIcon).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(ViewIds.lyTime).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(ViewIds.lyContentDevice).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.ivCancel).visibility = View.VISIBLE
        }
    }

    /**
     * Runs on the UI thread, so DeleteRunnable can call it from its background thread; showing is
     * skipped once the activity is finishing or destroyed.
     */
    private fun showLoading(show: Boolean) {
        runOnUiThread {
            if (show) {
                progressDialog?.dismiss()

                progressDialog = LoadingDialog(this)
                if (!isDestroyed && !isFinishing)
                    progressDialog?.show()
            } else
                progressDialog?.dismiss()
        }
    }

    /**
     * The No button does nothing itself; AlertDialog closes after any button click.
     */
    private class EmptyClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
        }
    }

    private class CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            dialog.cancel()
        }
    }

    /**
     * deviceCount goes unchanged to the delete request once the user confirms.
     */
    private fun showDeleteDialog(timer: DeviceTimer, deviceCount: Int) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage("Are you sure you would like to delete this timer?")
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.Yes), DeleteConfirmListener(timer, deviceCount)
            )
            .setNegativeButton(getString(R.string.No), EmptyClickListener())

        val changesDialog = alertDialogBuilder.create()
        changesDialog.show()

        try {
            // Any failure from initAlertDialog is only logged, and the dialog stays shown.
            initAlertDialog(this, changesDialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showToggleDialog(timer: DeviceTimer) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        // The wording depends on isMacAddressEmpty, but Yes sends the same command either way.
        alertDialogBuilder.setMessage(if (timer.isMacAddressEmpty()) "Are you sure you would like to clear this timer?" else "Are you sure you would like to enable this timer?")
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.Yes), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        // The timer travels as bytes in the last argument of command 112941, and
                        // the handler's 112941 branch then asks for the timer again.
                        deviceConnection?.sendCommand(112941, null, null, null, null, null, timer.toBytes())
                    }

                }
            )
            .setNegativeButton(getString(R.string.No), CancelClickListener())

        val changesDialog = alertDialogBuilder.create()
        changesDialog.show()

        try {
            initAlertDialog(this, changesDialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class TimerAdapter(private val timerList: ArrayList<DeviceTimer>) :
        RecyclerView.Adapter<TimerAdapter.TimerViewHolder>() {

        inner class TimerViewHolder(val view: View, val tvTime: TextView, val tvHour: TextView, val ivStart: ImageView, val ivDelete: ImageView, val lyAddDevice: ConstraintLayout, val lyControl: ConstraintLayout, val tvDevice1: TextView, val tvDevice2: TextView, val tvDevice3: TextView, val tvDevice4: TextView, val tvDevice5: TextView, val tvDevice6: TextView) :
            RecyclerView.ViewHolder(view)

        override fun getItemViewType(position: Int): Int {
            /**
             * Every row uses the same layout, so a single view type is enough.
             */
            return 0
        }

        // Inflates a timer row and returns its view holder.
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TimerViewHolder {
            val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_device_timer, parent, false)

            return TimerViewHolder(
                rowView,
                rowView.findViewById(R.id.tvTime),
                rowView.findViewById(R.id.tvHour),
                rowView.findViewById(R.id.ivPlay),
                rowView.findViewById(R.id.ivDelete),
                rowView.findViewById(R.id.lyAddDevice),
                rowView.findViewById(R.id.lyControl),
                rowView.findViewById(R.id.tvDevice1),
                rowView.findViewById(R.id.tvDevice2),
                rowView.findViewById(R.id.tvDevice3),
                rowView.findViewById(R.id.tvDevice4),
                rowView.findViewById(R.id.tvDevice5),
                rowView.findViewById(R.id.tvDevice6)
            )
        }

        override fun onBindViewHolder(holder: TimerViewHolder, position: Int) {
            // Reads the row through holder.adapterPosition rather than the position passed in.
            val timer: DeviceTimer = timerList[holder.adapterPosition]
            // An empty MAC marks the add row: it shows only the add layout, with no controls or
            // delete icon.
            val empty = timer.isMacAddressEmpty()

            holder.lyAddDevice.visibility = if (empty) View.VISIBLE else View.GONE
            holder.lyControl.visibility = if (empty) View.GONE else View.VISIBLE
            holder.ivDelete.visibility = if (empty) View.GONE else View.VISIBLE

            val deviceLabels = listOf<TextView>(
                holder.tvDevice1,
                holder.tvDevice2,
                holder.tvDevice3,
                holder.tvDevice4,
                holder.tvDevice5,
                holder.tvDevice6
            )
            val labels = DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this@DeviceTimerActivity).modelNumber)

            for (i in 0..deviceLabels.size - 1) {
                // Unlike onCreate, this tolerates fewer than six labels by leaving the extra views
                // with their layout text.
                if (labels.size > i)
                    deviceLabels[i].text = labels[i]

                deviceLabels[i].setBackgroundColor(ContextCompat.getColor(this@DeviceTimerActivity, R.color.colorPrimary))
                deviceLabels[i].visibility = if (timer.virtualDeviceIdList.contains((i + 1).toString())) View.VISIBLE else View.GONE
            }

            // timer.time is in seconds, but only hours and minutes of the hour are shown. For
            // example, 5400 gives 1 and 30.
            holder.tvHour.text = (timer.time / 3600).toString()
            holder.tvTime.text = (timer.time / 60 % 60).toString()
            holder.ivStart.setColorFilter(ContextCompat.getColor(this@DeviceTimerActivity, R.color.green), PorterDuff.Mode.SRC_ATOP)

            // The number of location labels for the model is sent as the device count of the
            // delete request.
            holder.ivDelete.setOnClickListener { showDeleteDialog(timer, labels.size) }

            // The add row opens SelectDeviceTimerActivity, and loadTimers in onResume shows its
            // result on return; other rows open the toggle dialog.
            holder.view.setOnClickListener {
                if (timer.isMacAddressEmpty())
                    this@DeviceTimerActivity.startActivity(Intent(this@DeviceTimerActivity, SelectDeviceTimerActivity::class.java))
                else
                    showToggleDialog(timer)
            }
        }

        override fun getItemCount(): Int {
            return timerList.size
        }
    }

    /**
     * Yes starts a loading dialog and runs the delete on a background thread, since it is a
     * network call.
     */
    private inner class DeleteConfirmListener(private val timer: DeviceTimer, private val deviceCount: Int) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            showLoading(true)
            // AsyncTask.execute hands the runnable to the shared AsyncTask thread pool.
            AsyncTask.execute(DeleteRunnable())
        }

        private inner class DeleteRunnable : Runnable {
            override fun run() {
                val api = ConexumApi(this@DeviceTimerActivity)
                val response = api.deleteDeviceTimer(timer, getCurrentHardwareInfo(this@DeviceTimerActivity), deviceCount)

                // The loading dialog is closed whether or not the delete succeeded.
                showLoading(false)

                if (response.isSuccess) {
                    // Only a successful delete reloads the list, on the UI thread because
                    // loadTimers touches views; a failed one leaves the rows as they are with no
                    // message.
                    this@DeviceTimerActivity.runOnUiThread(RefreshRunnable())
                }
            }

            private inner class RefreshRunnable : Runnable {
                override fun run() {
                    loadTimers()
                }

            }
        }
    }
}
