/*
 * Shows a grid of key buttons for the device being set up, and each button sends that key's stored
 * IR data over a device connection so the user can test it before answering Yes or No. On activity
 * creation it takes the hosting setup activity's connection service and opens a connection bound
 * to a handler. It hides the controls behind a progress bar, then filters and orders the
 * activity's codes by the brand key list. The handler brings the controls back when message 901 or
 * 903 arrives. onDestroy clears the handler's queue and hands the connection back to the service.
 */
package com.alrerex.conexumOne.jsetup

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.model.DeviceRecord
import java.lang.ref.WeakReference

class JTestKeyFragment : Fragment() {

    private var adapter: TestKeyAdapter? = null
    /**
     * This same list instance is cleared, refilled and then handed to the adapter, so the grid
     * reads whatever it holds.
     */
    private var deviceCodes = ArrayList<DeviceRecord>()
    private var handler: Handler? = null
    private var connection: DeviceConnection? = null
    private var service: DeviceConnectionService? = null
    /**
     * Set in onActivityCreated; the handler also reads it through the fragment, which is safe
     * because the handler is only created after this is assigned.
     */
    private lateinit var mainActivity: JAddDeviceActivity

    /**
     * Swaps between the progress bar and the title, hint, buttons and grid; the work goes through
     * runOnUiThread because the handler may call it. Failures raised during the call are printed
     * and ignored.
     */
    fun showProgress(show: Boolean) {
        try {
            mainActivity.runOnUiThread {
                if (show) {
                    requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.INVISIBLE
                    requireView().findViewById<Button>(ViewIds.btnYes).visibility = View.INVISIBLE
                    requireView().findViewById<Button>(ViewIds.btnNo).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(ViewIds.tvHint).visibility = View.INVISIBLE
                    requireView().findViewById<GridView>(ViewIds.gvButton).visibility = View.INVISIBLE
                    requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(ViewIds.tvTitle).visibility = View.VISIBLE
                    requireView().findViewById<Button>(ViewIds.btnYes).visibility = View.VISIBLE
                    requireView().findViewById<Button>(ViewIds.btnNo).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.tvHint).visibility = View.VISIBLE
                    requireView().findViewById<GridView>(ViewIds.gvButton).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility =
                        View.INVISIBLE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as JAddDeviceActivity
        service = mainActivity.connectionService
        handler = FragmentHandler(this)
        showProgress(true)

        // handler was assigned just above, so the !! holds; connection stays null when the
        // activity has no service, and key taps then send nothing.
        connection = service?.getConnection(getCurrentHardwareInfo(mainActivity), handler!!)

        deviceCodes.clear()
        // Keeps only records whose key id is in the current device's brand key list.
        deviceCodes.addAll(mainActivity.currentDeviceCodes.filter { DeviceHelper.getBrandKeys(mainActivity.currentDevice.displayName).contains(it.keyId) })

        // Orders records by their position in the brand key list, e.g. keys [A, B, C] with records
        // C, A become A, C.
        if (deviceCodes.size > 1) {
            deviceCodes.sortWith(kotlin.Comparator { o1, o2 ->
                DeviceHelper.getBrandKeys(mainActivity.currentDevice.displayName).indexOf(o1.keyId)
                    .compareTo(
                        DeviceHelper.getBrandKeys(mainActivity.currentDevice.displayName)
                            .indexOf(o2.keyId)
                    )
            })
        }
        adapter = TestKeyAdapter(deviceCodes)
        requireView().findViewById<GridView>(ViewIds.gvButton).adapter = adapter

        // Yes ends the setup; No takes the mode's flow on to troubleshooting.
        requireView().findViewById<Button>(ViewIds.btnYes).setOnClickListener {
            mainActivity.goToStage(mainActivity.flowStages.indexOf(JAddDeviceActivity.stageCongratulation))
        }
        requireView().findViewById<Button>(ViewIds.btnNo).setOnClickListener {
            mainActivity.initFlow()
            mainActivity.advanceStage()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_test_key, container, false) as ViewGroup

    /**
     * Feeds the filtered records to the grid, one button cell per record.
     */
    private inner class TestKeyAdapter(private var deviceCodes: ArrayList<DeviceRecord>?) : BaseAdapter() {

        override fun getItem(position: Int): DeviceRecord = deviceCodes!![position]

        /**
         * Every item reports id 0.
         */
        override fun getItemId(position: Int): Long = 0

        /**
         * A null list shows an empty grid.
         */
        override fun getCount(): Int = if (deviceCodes == null) 0 else deviceCodes!!.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

            var cv = convertView
            val viewHolder: ViewHolder
            // A fresh cell is inflated only when there is no recycled one, and its holder is
            // stored in the tag for reuse.
            if (cv == null) {
                viewHolder = ViewHolder()
                cv = layoutInflater.inflate(R.layout.item_control_device_button, parent, false)
                viewHolder.button = cv.findViewById(R.id.btnText)
                viewHolder.imageButton = cv?.findViewById(R.id.btnImage)
                cv.tag = viewHolder
            } else {
                viewHolder = cv.tag as ViewHolder
            }
            val item = getItem(position)
            // The record's key id must be non-null or the label lookup throws.
            viewHolder.button?.let { button ->
                button.text = DeviceHelper.getBrandLabel(context!!, mainActivity.currentDevice.displayName, item.keyId!!)
            }
            // 26 is the command sent for the tapped key
            viewHolder.button?.setOnClickListener { connection?.sendCommand(26, item.irData) }

            // The image button sends the same command and data as the text button.
            viewHolder.imageButton?.setOnClickListener { connection?.sendCommand(26, item.irData) }

            return cv
        }

        private inner class ViewHolder {
            var button: Button? = null
            var imageButton: ImageButton? = null
        }
    }

    /**
     * Pending messages are dropped first so that none reach a fragment that is going away; then
     * the connection is returned with the same handler it was opened with.
     */
    override fun onDestroy() {
        try {
            handler?.removeCallbacksAndMessages(null)
            connection?.let {
                // A non-null connection implies onActivityCreated ran, so handler is set here.
                service?.discardConnection(it, handler!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * The weak reference lets queued messages stay in the queue without keeping the fragment
     * alive; a cleared reference makes the message a no-op.
     */
    class FragmentHandler(fragment: JTestKeyFragment) : Handler() {

        private val ref: WeakReference<JTestKeyFragment> = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            val fragment = ref.get() ?: return
            // Messages that arrive after the activity starts finishing or is destroyed are
            // ignored, so no views are touched.
            if (fragment.mainActivity.isFinishing || fragment.mainActivity.isDestroyed) {
                return
            }

            when (msg.what) {
                901,
                903 -> fragment.showProgress(false)
            }
        }
    }
}
