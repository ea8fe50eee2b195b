/*
 * This last pairing screen has a button that opens TestFindRemoteActivity and finishes itself.
 * Back is ignored, so the user cannot return into the pairing steps.
 */
package com.alrerex.conexumOne.pairing

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.R.id.btnOthers

class PairCompleteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair_complete)
        findViewById<Button>(btnOthers).setOnClickListener {
            startActivity(Intent(this, TestFindRemoteActivity::class.java))
            finish()
        }
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen.
    }
}
