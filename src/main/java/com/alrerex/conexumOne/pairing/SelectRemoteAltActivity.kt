/*
 * Shows the stored remote profiles as a radio list, refreshes them over the network, and on a
 * choice saves the chosen remote's MAC address and moves on to a screen picked by the
 * "activityFrom" extra. onCreate reads the intent extras, wires the list, the add button and
 * swipe-to-refresh, then calls loadRemoteList. That method fetches and saves each remote off the
 * main thread, then reloadRemotes refills hardwareList, the list the adapter also holds. A row
 * click or the next menu action either starts pairing or calls confirmSelection.
 */
package com.alrerex.conexumOne.pairing

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.OptionActivity
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.dashboard.ListDeviceActivity
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.jsetup.JAddDeviceActivity
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.network.SyncResponse
import com.alrerex.conexumOne.sync.HardwareSync

class SelectRemoteAltActivity : AppCompatActivity() {


    private var adapter: SelectRemoteAltActivity.RemoteAdapter? = null
    /**
     * The adapter is built on this same instance, so reloadRemotes must change it in place rather
     * than reassign it, or the adapter would keep showing the old list.
     */
    private var hardwareList = ArrayList<RemoteProfile>()
    /**
     * Starts at 0, so the first row is shown checked and is used by the next action until a row is
     * clicked.
     */
    private var selectedIndex = 0
    /**
     * Filled from the "activityFrom" extra; it picks both where confirmSelection goes and which
     * screen openPairing opens.
     */
    private var sourceFrom = 0
    private var directTarget: String? = null
    private var database: AppDatabase? = null
    private var actionCode: Int = 0
    /**
     * Defaults to 101 when the caller gives no "mode" extra, and is only passed on to
     * JAddDeviceActivity.
     */
    private var mode: Int = 101

    /**
     * Reads the remotes again from the database and indexes them with the row position, so
     * selectedIndex must be in range and the database must list remotes in the same order as
     * hardwareList.
     */
    private fun confirmSelection() {
        val localPrefs = LocalPrefs(this)
        val database = AppDatabase.getDatabase(this)
        val remotes = database?.settingDao?.getAllSettings()

        localPrefs.setCurrentRemoteAddress(remotes!![selectedIndex].macAddress)


        val analytics = AnalyticsLogger(this, getCurrentHardwareInfo(this))
        analytics.logSupportAction("SwitchRemote")

        // 1 opens JAddDeviceActivity with mode, 2 opens ListDeviceActivity with the action code, 3
        // opens OptionActivity with goDirect, and 4 opens ListDeviceActivity with no extras. Any
        // other value, including the default 0, just closes this screen.
        when (this.sourceFrom) {
            1 -> {
                startActivity(Intent(this, JAddDeviceActivity::class.java).putExtra("mode", this.mode))
                finish()
            }
            2 -> {
                startActivity(Intent(this, ListDeviceActivity::class.java).putExtra("action", this.actionCode))
                finish()
            }
            3 -> {
                startActivity(Intent(this, OptionActivity::class.java).putExtra("goDirect", this.directTarget))
                finish()
            }
            4 -> {
                startActivity(Intent(this, ListDeviceActivity::class.java))
                finish()
            }
            else -> finish()
        }
    }

    /**
     * This screen is not finished here, so it stays on the back stack under the pairing screen.
     * Both targets get bySwitchRemote set to true.
     */
    private fun openPairing() {
        if (this.sourceFrom == 4) {
            startActivity(Intent(this, IntroActivity::class.java).putExtra("bySwitchRemote", true))
        } else {
            startActivity(Intent(this, JStartPairActivity::class.java).putExtra("bySwitchRemote", true))
        }
    }

    private var viewCache: HashMap<Int, View>? = null

    // Looks up a view by id once and caches it
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        // A missing view is stored as null, which reads back the same as absent, so such an id is
        // looked up again on each call.
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }
    private fun reloadRemotes() {
        // The settings query runs on the UI thread. A null database gives an empty list rather
        // than keeping stale rows.
        runOnUiThread(Runnable {
            hardwareList!!.clear()
            hardwareList!!.addAll(
                    database?.settingDao?.getAllSettings()?: ArrayList()
            )
            adapter?.notifyDataSetChanged()
        })
    }

    /**
     * Posts to the UI thread, so the background loop in loadRemoteList can call it directly.
     */
    fun setRefreshing(isRefresh: Boolean) {
        runOnUiThread {
            val layout: SwipeRefreshLayout = findCachedView(ViewIds.layoutSwipe) as SwipeRefreshLayout
            layout.setRefreshing(isRefresh)
        }
    }


    fun loadRemoteList() {
        // Remotes are fetched one at a time, each with its own blocking network call, on a
        // background thread.
        AsyncTask.execute(Runnable {
            setRefreshing(true)
            val db: AppDatabase = AppDatabase.getDatabase(this)!!
            val allSettings: List<RemoteProfile> = db.settingDao.getAllSettings()
            var size: Int = allSettings.size
            var i = 0
            while (i < size) {
                val remote: RemoteProfile = allSettings.get(i)
                val result: SyncResponse = ConexumApi(this).fetchHardwareConfig(remote)
                // The first failed fetch stops the loop; remotes saved before it stay saved, and
                // the stored remotes are listed.
                if (!result.isSuccess) {
                    runOnUiThread(Runnable { Toast.makeText(this, "network fail", Toast.LENGTH_SHORT).show() })
                    setRefreshing(false)
                    reloadRemotes()
                    return@Runnable
                }
                val hardwareInfo: RemoteProfile = result.hardwareInfo
                val deviceList: java.util.ArrayList<Device> = result.deviceList
                val sceneList = result.sceneList
                // Saves the fetched profile together with its devices and scenes before the next
                // remote is fetched.
                HardwareSync.saveHardwareSync(hardwareInfo, this, deviceList, sceneList)
                i++
            }
            // Reached when every fetch succeeds, or at once when no remotes are stored, since the
            // loop then runs zero times.
            setRefreshing(false)
            reloadRemotes()
        })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_remote_alt)

        sourceFrom = intent.getIntExtra("activityFrom", 0)
        actionCode = intent.getIntExtra("action", 0)
        directTarget = intent.getStringExtra("goDirect")
        mode = intent.getIntExtra("mode", 101)

        database = AppDatabase.getDatabase(this)
        adapter = RemoteAdapter(hardwareList)

        (findCachedView(ViewIds.lvRemote) as ListView).setAdapter(adapter)
        (findCachedView(ViewIds.lvRemote) as ListView).setOnItemClickListener { parent, view, position, id ->
            if (adapter != null) {
                selectedIndex = position
                when {
                    // An empty list, or a row whose macAddress is the empty string, starts pairing
                    // instead of switching remotes.
                    hardwareList?.isEmpty() == true || hardwareList?.get(selectedIndex)?.macAddress == "" -> openPairing()
                    else -> confirmSelection()
                }

            }
        }

        (findCachedView(ViewIds.btnAddRemote) as Button).setOnClickListener { openPairing()  }

        (findCachedView(ViewIds.layoutSwipe) as SwipeRefreshLayout).setOnRefreshListener { loadRemoteList() }

        // Runs on every creation, so opening this screen always refreshes each remote from the
        // network.
        loadRemoteList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_device, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.getItemId()) {

            android.R.id.home -> onBackPressed()
            R.id.action_next -> when {
                // Uses the same rule as a row click. With no click yet, selectedIndex is 0, so the
                // first row decides.
                hardwareList?.isEmpty() == true || hardwareList?.get(selectedIndex)?.macAddress == "" -> openPairing()
                else -> confirmSelection()
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }





    private class ViewHolder {
        var nameView: TextView? = null
        var radioButton: RadioButton? = null
    }

    private inner class RemoteAdapter(private val hardwareInfos: ArrayList<RemoteProfile>) : BaseAdapter() {

        override fun getCount(): Int {
            return hardwareInfos.size
        }

        override fun getItem(i: Int): RemoteProfile {
            return hardwareInfos[i]
        }

        override fun getItemId(i: Int): Long {
            // Every row reports id 0. The click handler uses the position, not this id.
            return 0
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            var view = view
            val viewHolder: ViewHolder
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (view == null) {
                viewHolder = ViewHolder()
                view = layoutInflater.inflate(R.layout.item_setup_number, viewGroup, false)
                viewHolder.radioButton = view.findViewById(R.id.radioButton)
                viewHolder.nameView = view.findViewById(R.id.tvName)
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }

            val hardwareInfo = hardwareInfos[i]
            val radioButton = viewHolder.radioButton
            val addDeviceLabel = "Add device"
            if (radioButton != null) {
                // An empty remoteName maps to null, and a null name falls through the elvis to
                // "Add device". For example, "" shows "Add device", while "Den" shows "Den".
                radioButton.text = when (hardwareInfo.remoteName) {
                    "" -> null
                    else -> hardwareInfo.remoteName
                }?:addDeviceLabel
            }
            if (radioButton != null) {
                // The checked state is recomputed on every bind from selectedIndex, so a recycled
                // row never keeps a stale check.
                radioButton.isChecked = selectedIndex == i
            }
            val textView = viewHolder.nameView
            if (textView != null) {
                // Uses the same empty-to-label rule as the radio text, but with displayName.
                textView.text =  when (hardwareInfo.displayName) {
                    "" -> null
                    else -> hardwareInfo.displayName
                }?:addDeviceLabel
            }
            return view
        }
    }
}
