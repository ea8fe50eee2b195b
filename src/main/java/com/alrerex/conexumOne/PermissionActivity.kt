/*
 * Walks the user through three prerequisites in a fixed order: the fine location permission, a
 * location provider switched on, and Bluetooth enabled. For the first prerequisite not yet met, it
 * shows a prompt on one shared icon, title and button layout. Once all three are met, it stores
 * the current coordinates, opens a pairing or OTA screen and finishes. refreshState runs on every
 * onResume and after a permission grant, so coming back from the settings screens or the Bluetooth
 * dialog re-checks everything from the first step. Each showState call rebinds the same views and
 * replaces the button's click listener.
 */
package com.alrerex.conexumOne

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.jasco.mytouchsmartrc.BuildConfig
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.pairing.SelectRemoteActivity
import com.alrerex.conexumOne.pairing.SelectRemoteAltActivity

class PermissionActivity: AppCompatActivity() {
    /**
     * The three state codes only need to be distinct, because showState compares against them with
     * ==.
     */
    private val stateLocation = 1
    private val stateLocationOff = 2
    private val stateBluetooth = 4
    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult, so only the answer
     * to this request triggers a refresh.
     */
    private val requestCode = 10
    /**
     * Set after the first request from this instance, so that a later click with no rationale
     * opens app settings instead of asking again. It lives only as long as the instance and is not
     * saved.
     */
    private var permissionRequested = false
    /**
     * Assigned in onCreate, which runs before onResume first calls refreshState and writes through
     * it.
     */
    private lateinit var sharedPref: LocalPrefs

    /**
     * Each step first draws its own prompt and then returns if its condition is unmet, so the
     * screen ends on the first unmet step. Example: permission granted but both providers off, so
     * stateLocationOff is drawn and the method returns at the provider check.
     */
    private fun refreshState() {

        showState(stateLocation)

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return
        }


        // The permission alone is not enough: at least one of the GPS or network providers must be
        // on.
        showState(stateLocationOff)
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!gps_enabled && !network_enabled) {
            return
        }

        showState(stateBluetooth)
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (null != bluetoothAdapter) {
            showState(stateBluetooth)
            if (!bluetoothAdapter.isEnabled()) {
                return
            }
        } else {
            // Without a Bluetooth adapter the screen stays on the Bluetooth prompt
            return
        }

        // Element 0 is stored as latitude and element 1 as longitude.
        val latlong= getCurrentLatLng(this)
        sharedPref.setLocationLat(latlong[0])
        sharedPref.setLocationLng(latlong[1])

        val appDB = AppDatabase.getDatabase(this)!!

        // With no saved settings rows the user goes to SelectRemoteActivity. Otherwise an empty
        // MAC address leads to the alternate select screen, a set OTA pair flag leads to
        // AlertOTAUpdateActivity, and anything else leads to the regular select screen.
        if(appDB.settingDao.getAll().isEmpty())
            startActivity(Intent(this, SelectRemoteActivity::class.java).putExtra("activityFrom", 3))
        else {
            if (getCurrentHardwareInfo(this@PermissionActivity).isMacAddressEmpty()) {
                startActivity(Intent(this, SelectRemoteAltActivity::class.java).putExtra("activityFrom", 3))
            } else if (LocalPrefs(this).isPairOta())
                startActivity(Intent(this, AlertOTAUpdateActivity::class.java))
            else
                startActivity(Intent(this, SelectRemoteActivity::class.java).putExtra("activityFrom", 3))
        }

        // Removes this screen from the back stack once every prerequisite is met and the next
        // screen has been started.
        finish()
    }

    /**
     * Each branch replaces the button's listener, so only the action for the most recently drawn
     * state runs on a click.
     */
    private fun showState( state: Int ) {

        if(state == stateLocation) {
            var ic_Permission = findViewById<View>(R.id.ic_Permission) as ImageView
            ic_Permission.setImageDrawable(getDrawable(R.drawable.ic_marker))

            var tv_Permission = findViewById<View>(R.id.tvTitle) as TextView
            tv_Permission.text = getString(R.string.locate_permission_desc) + getString(R.string.locate_permission_detail_desc)

            var btn_Permission = findViewById<View>(R.id.button) as Button
            btn_Permission.text = getString(R.string.request_permission)
            btn_Permission.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // If the permission is already granted, the click does nothing and the next
                    // refresh moves past this step.
                    if (ActivityCompat.checkSelfPermission(this@PermissionActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                        // When a rationale is due, the system dialog can still appear, so the
                        // permission is requested directly.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this@PermissionActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            ActivityCompat.requestPermissions(this@PermissionActivity,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
                            permissionRequested = true
                        }
                        else {
                            // Once asked before, the permission can only be granted from the app settings
                            if(permissionRequested) {

                                var intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${BuildConfig.APPLICATION_ID}"))
                                startActivity(intent)
                            }
                            else {
                                // This is the first click on this instance with no rationale due,
                                // so the system dialog is tried once before falling back to
                                // settings.
                                ActivityCompat.requestPermissions(this@PermissionActivity,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
                            }
                            permissionRequested = true
                        }

                    }
                }
            })
        }
        else if( state == stateLocationOff ) {
            var ic_Permission = findViewById<View>(R.id.ic_Permission) as ImageView
            ic_Permission.setImageDrawable(getDrawable(R.drawable.ic_marker))

            var tv_Permission = findViewById<View>(R.id.tvTitle) as TextView
            tv_Permission.text = getString(R.string.turn_on_location)

            var btn_Permission = findViewById<View>(R.id.button) as Button
            btn_Permission.text = getString(R.string.go_to_settings)
            btn_Permission.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Result code 0 is never handled here; the return from settings is picked up
                    // by onResume calling refreshState.
                    startActivityForResult(
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        0
                    );
                }
            })
        }
        else if( state == stateBluetooth ){
            var ic_Permission = findViewById<View>(R.id.ic_Permission) as ImageView
            ic_Permission.setImageDrawable(getDrawable(R.drawable.ic_bluetooth))

            var tv_Permission = findViewById<View>(R.id.tvTitle) as TextView
            tv_Permission.text = getString(R.string.alert_msg_turnOnBluetooth)

            var btn_Permission = findViewById<View>(R.id.button) as Button
            btn_Permission.text = getString(R.string.turn_on_bluetooth)
            btn_Permission.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Asks the system to enable Bluetooth; as with location settings, onResume
                    // rechecks the state afterwards.
                    var intent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(intent, 0);
                }
            })

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        // Created before the first onResume so that refreshState can store coordinates through it.
        sharedPref = LocalPrefs(this)
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only a grant triggers a refresh; a denial leaves the location prompt showing.
        if (requestCode == this.requestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshState()
            }
        }
    }

    /**
     * Runs every time the screen returns to the foreground, including after the settings screens
     * and the Bluetooth dialog.
     */
    override fun onResume() {
        super.onResume()
        refreshState()
    }
}
