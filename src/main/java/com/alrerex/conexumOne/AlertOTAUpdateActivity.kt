/*
 * Shows a blocking alert whose confirm button opens OTAUpdateActivity, passing on the incoming
 * PairOTA flag (false when it is absent).
 */
package com.alrerex.conexumOne

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds

class AlertOTAUpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_ota)
        val pairOta = intent.getBooleanExtra("PairOTA", false)
        findViewById<Button>(ViewIds.btnConfirm).setOnClickListener {
                startActivity(
                    Intent(this, OTAUpdateActivity::class.java)
                        .putExtra("PairOTA", pairOta)
                )
                // finish() closes the alert, so going back from the update screen does not return
                // to it, and back presses are ignored, so confirm is the only way out.
                finish()
        }
    }

    override fun onBackPressed() {
        // do nothing
    }
}
