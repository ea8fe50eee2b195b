/*
 * Gates entry into remote selection behind a fixed series of onboarding checks: license
 * acceptance, Bluetooth support and power, fine-location permission, and location services.
 * checkRequirements walks those checks in order. showStatePage repaints one shared icon, title and
 * button for whichever check is being tested, so the page left on screen belongs to the first
 * unmet one. Each page's button sends the user to a system settings screen, and onResume re-runs
 * the whole walk when they come back. Once every check passes, SelectRemoteActivity is started
 * with an "activityFrom" extra of 4 and this screen finishes.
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
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jasco.mytouchsmartrc.BuildConfig
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.pairing.SelectRemoteActivity

class ConexumSlashActivity : AppCompatActivity() {
    /**
     * Page identifiers understood by showStatePage; only their distinct values matter.
     */
    private val stateInitial = 1
    private val statePermission = 2
    private val stateLocation = 3
    private val stateBluetooth = 4
    /**
     * Request code matched in onRequestPermissionsResult to recognise the fine-location request.
     */
    private val permissionRequestCode = 10
    /**
     * Holds the last license dialog so showEulaDialog can skip building a second one while the
     * first is still showing.
     */
    private var dialog:AlertDialog? = null
    /**
     * The permission is asked once per screen; after a denial the permission page and its
     * app-settings button stay, and resuming does not ask again.
     */
    private var permissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conexum_slash)

        val prefs = LocalPrefs(this)

        // onResume follows onCreate, so on launch the checks run twice; the permission flag and
        // the dialog guard keep this from asking twice or stacking two license dialogs.
        checkRequirements()
    }

    /**
     * Runs the onboarding checks in order and stops at the first one that is not met
     */
    private fun checkRequirements() {
        val prefs = LocalPrefs(this)
        if (!prefs.isEulaAccepted()) {
            showEulaDialog()
            return
        }

        // Painted before the adapter checks so that, if either of them stops the walk, the
        // Bluetooth page is what the user sees.
        showStatePage(stateBluetooth)
        /**
         * Check bluetooth adapter is supported on the device
         */
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // With no adapter the walk stops here, leaving the Bluetooth page on screen.
            return
        }

        /**
         * Check Bluetooth is On/Enabled
         */
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Bluetooth is off, so the walk stops on the Bluetooth page; turning it on in settings
            // and returning lets the onResume re-check carry on.
            return
        }

        showStatePage(statePermission)

        /**
         * Check Permission granted for Fine Location
         */
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            // Only the first pass asks; later passes, such as each resume after a denial, just
            // stop on the permission page.
            if (!permissionRequested) {
                permissionRequested = true
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionRequestCode)
            }
            return
        }

        showStatePage(stateLocation)

        /**
         * Check Location is On
         */
        val lm: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // Either the GPS or the network provider being on is enough; with both off the location
        // page stays showing.
        if (!gps_enabled && !network_enabled) {
            return
        }

        startActivity(Intent(this, SelectRemoteActivity::class.java).putExtra("activityFrom", 4))
        // Finishing removes this screen from the back stack, so going back from remote selection
        // does not return to the checks.
        this.finish()
    }

    /**
     * Overridden to check user feedback to permission request
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            permissionRequestCode -> {
                // Only a grant re-runs the checks; a denial, or an empty result array from an
                // interrupted request, leaves the permission page as it is.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) checkRequirements()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // re-check whenever the user returns to the app, as the status may have changed
        checkRequirements()
    }

    private fun showStatePage(state:Int) {
        // Every branch rewrites the same three views and replaces the button's click listener, so
        // a later call fully overrides an earlier one.
        when(state) {
            stateInitial -> {

            }
            statePermission -> {
                findViewById<ImageView>(R.id.ivIcon).setImageDrawable(getDrawable(R.drawable.ic_marker_white))
                findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.locate_permission_desc))

                val button = findViewById<Button>(R.id.button)
                button.setText(getString(R.string.request_permission))
                // Opens this app's own details page in system settings, where the permission can
                // be granted by hand after a denial.
                button.setOnClickListener {
                    // Open app settings
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + BuildConfig.APPLICATION_ID)
                    )
                    startActivity(intent)
                }
            }
            stateLocation -> {
                findViewById<ImageView>(R.id.ivIcon).setImageDrawable(getDrawable(R.drawable.ic_marker_white))
                findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.turn_on_location))

                val button = findViewById<Button>(R.id.button)
                button.setText(getString(R.string.go_to_settings))
                button.setOnClickListener {
                    // The result for request code 0 is not read here; the return is picked up by
                    // the onResume re-check.
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                }
            }
            stateBluetooth -> {
                findViewById<ImageView>(R.id.ivIcon).setImageDrawable(getDrawable(R.drawable.ic_bluetooth_white))
                findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.alert_msg_turnOnBluetooth))

                val button = findViewById<Button>(R.id.button)
                button.setText(getString(R.string.go_to_settings))
                button.setOnClickListener {
                    try {
                        startActivityForResult(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0)
                    } catch (e:Exception) {
                        // If starting the Bluetooth settings screen throws, the general settings
                        // screen is opened instead.
                        startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
                    }
                }
            }
        }
    }

    private fun showEulaDialog() {
        val inflater = LayoutInflater.from(this)
        val customView = inflater.inflate(R.layout.dialog_license, null)

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setView(customView)

        val textView: TextView = customView.findViewById(R.id.tvMessage)

        // The whole license text is read from the assets file into the message view each time the
        // dialog is built.
        assets.open("EULA.txt").bufferedReader().use { reader ->
            val text = reader.readText()
            textView.setText(text)
        }
        alertDialogBuilder.setTitle(getString(R.string.alert_title_eula))

        // Not cancelable, so the back key or an outside tap cannot dismiss it; the user must
        // accept or cancel.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton(getString(R.string.Accept)) { dialog, _ ->
            dialog.dismiss()
            // Mark EULA as accepted and run the checks again
            LocalPrefs(this).setEulaAccepted(true)
            // The dialog is dismissed first, then the checks resume from the Bluetooth step now
            // that the acceptance flag is stored.
            checkRequirements()
        }
        // Cancel closes the screen without storing acceptance, so the license is asked for again
        // the next time the checks run.
        alertDialogBuilder.setNegativeButton(getString(R.string.Cancel)) { _, _ ->
            finish()
        }
        // A dialog is shown only while the activity is alive and only when no earlier one is still
        // on screen; otherwise the newly built one is dropped.
        if (!isFinishing && !isDestroyed) {
            if (dialog == null || !dialog!!.isShowing) {
                dialog = alertDialogBuilder.create()
                dialog!!.show()
            }
        }
    }
}
