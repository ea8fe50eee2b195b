/*
 * Lets the user rename the current remote. The field is prefilled from the hardware info, and on
 * save the new name is sent to the server on a background thread. Only after the server reports
 * success is the new name written to the local settings database. The "isPairingRename" extra
 * splits the flow: during pairing, the up arrow and back are blocked and success continues to
 * SelectRemoteActivity; otherwise up is shown, and success marks setup complete and closes.
 * showLoading posts its dialog changes to the UI thread so the worker can call it.
 */
package com.alrerex.conexumOne

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.pairing.SelectRemoteActivity
import com.alrerex.conexumOne.view.LoadingDialog

class RenameRemoteActivity : AppCompatActivity() {
    /**
     * Read once in onCreate; it decides whether up and back are available and where the screen
     * goes after a successful save.
     */
    private var fromPairing = false
    /**
     * Only one dialog is kept at a time; showLoading dismisses any previous one before creating a
     * new one.
     */
    private var progressDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rename_remote)

        fromPairing = intent.getBooleanExtra("isPairingRename", false)

        // The up arrow appears only outside pairing, matching onBackPressed, which ignores back
        // during pairing.
        if (!fromPairing) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        val tvCurrentRemoteName = findViewById<View>(R.id.tvRemoteName) as TextView
        tvCurrentRemoteName.text = getCurrentHardwareInfo(this).getDisplayName()
        val etRemoteName = findViewById<View>(R.id.etName) as EditText
        etRemoteName.setText(tvCurrentRemoteName.text)

        // Despite its id, this button performs the save.
        val btnSave = findViewById<View>(R.id.btn_rename_cancel) as Button
        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val remoteName = findViewById<EditText>(R.id.etName)
                // An empty name is rejected before any loading or network work; a name made only
                // of spaces still passes this check.
                if (remoteName.text.toString().isEmpty()) {
                    Toast.makeText(this@RenameRemoteActivity, "Remote name cannot be empty",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                showLoading(true)
                // The name is set on hwInfo before the server call, and the same object is later
                // written to the database.
                val hwInfo = getCurrentHardwareInfo(this@RenameRemoteActivity)
                hwInfo.setRemoteName(findViewById<EditText>(R.id.etName).text.toString())
                AsyncTask.execute(object : Runnable {
                    override fun run() {
                        // Runs on AsyncTask's background executor; the second argument is the
                        // number of device locations for the model number.
                        val result = ConexumApi(this@RenameRemoteActivity).updateDevices(hwInfo, DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this@RenameRemoteActivity).getModelNumber()).size)
                        // The dialog is dismissed whether or not the call succeeded.
                        showLoading(false)
                        // On failure the database is left unchanged and the user stays on the
                        // screen with the edited text.
                        if (!result.isSuccess) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(this@RenameRemoteActivity, getString(R.string.network_fail_message_rename), Toast.LENGTH_SHORT).show()
                                }
                            })
                            return
                        }

                        // Still on the background thread and reached only after the server has
                        // accepted the change.
                        AppDatabase.getDatabase(this@RenameRemoteActivity)!!.settingDao.update(hwInfo)

                        runOnUiThread(object : Runnable {
                            override fun run() {
                                val tvCurrentRemoteName = findViewById<View>(R.id.tvRemoteName) as TextView
                                // The label is refreshed from getCurrentHardwareInfo instead of
                                // from hwInfo.
                                tvCurrentRemoteName.text = getCurrentHardwareInfo(this@RenameRemoteActivity).getRemoteName()
                                if (fromPairing) {
                                    startActivity(Intent(this@RenameRemoteActivity,
                                        SelectRemoteActivity::class.java)
                                        .putExtra("activityFrom", 3)
                                        .putExtra("goDirect", "true"))
                                    finish()
                                } else {
                                    // Outside pairing, a successful rename marks setup as complete
                                    // before the screen closes.
                                    LocalPrefs(this@RenameRemoteActivity).setSetupComplete(true)
                                    finish()
                                }
                            }
                        })
                    }
                })
            }
        })
    }

    public override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.getItemId()
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * During pairing back does nothing, so the only way off this screen is a successful save.
     */
    public override fun onBackPressed() {
        if (fromPairing) {
            return
        }
        super.onBackPressed()
    }

    private fun showLoading(showLoading: Boolean) {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (showLoading) {
                    progressDialog?.dismiss()
                    progressDialog = LoadingDialog(this@RenameRemoteActivity)
                    // The background task can finish after the screen has closed, so the dialog is
                    // shown only while the activity is alive.
                    if (!isDestroyed && !isFinishing)
                    {
                        progressDialog?.show()
                    }
                }
                else {
                    progressDialog?.dismiss()
                }
            }
        })
    }
}
