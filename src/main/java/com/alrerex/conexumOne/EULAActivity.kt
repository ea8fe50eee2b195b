/*
 * Shows the license text from assets with accept and reject buttons. Accepting stores the
 * acceptance flag and moves on to PermissionActivity, and either choice closes this screen.
 */
package com.alrerex.conexumOne

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R

class EULAActivity : AppCompatActivity() {
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)

        findViewById<Button>(R.id.btnAccept).setOnClickListener {
            val prefs = LocalPrefs(this)
            prefs.setEulaAccepted(true)
            startActivity(Intent(this, PermissionActivity::class.java))
            finish()
        }

        findViewById<Button>(R.id.btnReject).setOnClickListener{
            finish()
        }

        assets.open("EULA.txt").bufferedReader().use { reader ->
            val text = reader.readText()
            findViewById<TextView>(R.id.tvEULA).text = text
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears any callbacks still queued on the handler so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

}
