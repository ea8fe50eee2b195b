/*
 * The user picks a saved remote, identified by the MAC address in its settings row, before moving
 * on to the screen the caller asked for. The intent's activityFrom selects that screen in
 * navigateAfterSelect: 1 adds a device, 2 and 4 open the device list, 3 opens options, and any
 * other value just finishes. When activityFrom is 4, setup starts at IntroActivity instead of
 * JStartPairActivity. onResume reloads the list from the database and appends one default
 * RemoteProfile as an extra row. On later resumes it closes the screen or skips ahead when the
 * saved settings drop to zero or one.
 */
package com.alrerex.conexumOne.pairing

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.OptionActivity
import com.alrerex.conexumOne.R.id.lvRemote
import com.alrerex.conexumOne.dashboard.ListDeviceActivity
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.jsetup.JAddDeviceActivity
import com.alrerex.conexumOne.model.RemoteProfile

class SelectRemoteActivity : AppCompatActivity() {
    private var action = 0
    /**
     * If the intent has no mode, 101 is what gets passed on to JAddDeviceActivity.
     */
    private var mode = 101
    private var adapter : RemoteAdapter? = null
    private val hardwareInfos = ArrayList<RemoteProfile>()
    /**
     * This is the row of hardwareInfos whose radio button is drawn as checked and which
     * action_next acts on.
     */
    private var selectedIndex = 0
    private var activityFrom = 0
    /**
     * This flag makes onResume skip its navigation checks on the resume right after onCreate,
     * because onCreate already made that decision.
     */
    private var firstResume = true
    private var goDirect : String? = null
    private fun launchSetupActivity() {
        if(activityFrom == 4) startActivity(Intent(this,IntroActivity::class.java))
        else startActivity(Intent(this, JStartPairActivity::class.java))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_remote)

        activityFrom = intent.getIntExtra("activityFrom",0)
        action = intent.getIntExtra("action",0)
        goDirect = intent.getStringExtra("goDirect")
        mode =intent.getIntExtra("mode",101)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        database = AppDatabase.getDatabase(this)
        adapter = RemoteAdapter(hardwareInfos)
        findViewById<ListView>(lvRemote).adapter= adapter
        // Tapping a row only moves the check mark. Navigation waits until the user taps
        // action_next.
        findViewById<ListView>(lvRemote).setOnItemClickListener { _, _, position, _ ->
            adapter?.let { selectedIndex = position
                it.notifyDataSetChanged()
            }
        }
        // With no saved settings, setup opens over this screen. With exactly one the list is
        // skipped and the caller's target opens directly; with two or more it stays for a choice.
        if(database?.settingDao?.allSettings?.isEmpty()==true) launchSetupActivity()
        else if(database?.settingDao?.allSettings?.size == 1){
            navigateAfterSelect()
        }
    }
    private fun navigateAfterSelect() {
        when(activityFrom){
            1 ->{
                // mode is forwarded so the add-device screen gets the value this screen received.
                startActivity(Intent(this, JAddDeviceActivity::class.java).putExtra("mode",mode))
                finish()
            }
            2 ->  {
                startActivity(Intent(this, ListDeviceActivity::class.java).putExtra("action",action))
                finish()
            }
            3 -> {
                startActivity(Intent(this,OptionActivity::class.java).putExtra("goDirect",goDirect))
                finish()
            }
            4 -> {
                startActivity(Intent(this,ListDeviceActivity::class.java))
                finish()
            }
            else -> finish()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_device,menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            android.R.id.home ->{
                onBackPressed()
                true
            }
            R.id.action_next ->{
                // An empty list, or a selected row with an empty macAddress, starts setup.
                // Otherwise the chosen address is stored as the current remote before moving on.
                // Example: with two saved remotes there are three rows, and choosing the appended
                // one starts setup if its macAddress is empty.
                if(hardwareInfos.isEmpty()) launchSetupActivity()
                else if(hardwareInfos[selectedIndex].macAddress == "") launchSetupActivity()
                else{
                    LocalPrefs(this).setCurrentRemoteAddress(hardwareInfos[selectedIndex].macAddress)
                    navigateAfterSelect()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    override fun onResume() {
        super.onResume()
        hardwareInfos.clear()
        // The !! throws if the database or its settings list is null. Copying into a new ArrayList
        // means the extra row is added to the copy, not to the list the DAO returned.
        val localHardwareInfos = ArrayList(database?.settingDao
            ?.allSettings!!)
        localHardwareInfos.add(RemoteProfile())
        hardwareInfos.addAll(localHardwareInfos)
        adapter?.notifyDataSetChanged()
        if(firstResume){
            firstResume = false
            return
        }
        // When the user comes back, for example from setup: with no settings left this screen
        // closes; with exactly one it moves straight on, as onCreate does.
        if(database?.settingDao?.allSettings?.isEmpty()==true) {
            finish()
        }
        else if(AppDatabase.getDatabase(this)?.settingDao?.allSettings?.size==1){
           navigateAfterSelect()
        }
    }
    /**
     * Assigned in onCreate and read in onResume, which always runs after onCreate.
     */
    private var database : AppDatabase? = null
    private inner class RemoteAdapter(private val hardwareInfos: ArrayList<RemoteProfile>) :BaseAdapter(){
        override fun getCount() = hardwareInfos.size
        override fun getItem(i: Int) = hardwareInfos[i]
        /**
         * Every row reports id 0, so rows are identified only by position.
         */
        override fun getItemId(i: Int) = 0L
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            var view = view
            val viewHolder: ViewHolder
            if (view == null) {
                viewHolder = ViewHolder()
                view = layoutInflater.inflate(R.layout.item_setup_number, parent, false)
                viewHolder.radioButton = view.findViewById(R.id.radioButton)
                // The holder keeps the radio button on recycled rows, so it is not looked up again
                // for every row.
                view!!.tag = viewHolder
            } else viewHolder = view.tag as ViewHolder

            val remote = getItem(i)
            // A row with an empty macAddress is labelled "Add device"; any other row shows its
            // address.
            viewHolder.radioButton?.text = remote.macAddress.takeUnless { it == "" } ?: "Add device"
            viewHolder.radioButton?.isChecked = selectedIndex== i
            return view
        }

        private inner class ViewHolder {
            var radioButton: RadioButton? = null
        }
    }
}
