/*
 * Shows a splash screen for 1.5 seconds, then opens PermissionActivity if the EULA was accepted or
 * EULAActivity if not, and finishes itself so back does not return to it.
 */
package com.alrerex.conexumOne

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.jasco.mytouchsmartrc.R

class SlashActivity : AppCompatActivity() {

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slash)

        val prefs = LocalPrefs(this)

        if (prefs.isEulaAccepted) {
            // The delay runs on the main looper through handler.
            handler.postDelayed({
                startActivity(Intent(this, PermissionActivity::class.java))
                finish()
            }, 1500)
        } else handler.postDelayed({
            startActivity(Intent(this, EULAActivity::class.java))
            finish()
        }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending navigation if the activity is destroyed before the delay ends.
        handler.removeCallbacksAndMessages(null)
    }
}
