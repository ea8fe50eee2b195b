/*
 * Shows the activity_main layout and adds no state, handlers or other behavior.
 */
package com.alrerex.conexumOne

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
