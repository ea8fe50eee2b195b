/*
 * The pairing intro screen plays a frame animation and shows the version text. It reveals the pair
 * button 2.5 seconds after each resume. Tapping the button opens PairRemoteActivity and forwards
 * the bySwitchRemote flag this screen was started with. onPause clears the handler, so the button
 * can only appear while the screen stays in the foreground.
 */
package com.alrerex.conexumOne.pairing

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.R.id.btnPair
import com.alrerex.conexumOne.R.id.ivImg
import com.alrerex.conexumOne.R.id.tvVersion

class IntroActivity : AppCompatActivity() {
    private val handler = Handler()

    // Shows the pair button after a short delay.
    fun scheduleShowPairButton() {
        // Clearing first leaves one pending reveal even if this is called again before the delay
        // ends.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            findViewById<Button>(btnPair).visibility = View.VISIBLE
        }, 2500)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        findViewById<TextView>(tvVersion).text = "1.1.110000"
        val img = findViewById<ImageView>(ivImg)
        img.setImageDrawable(getDrawable(R.drawable.anim_remote_ok_f))
        // The cast requires the drawable resource to be an AnimationDrawable; any other type
        // throws ClassCastException here.
        val animation = img.drawable as AnimationDrawable
        animation.start()
        findViewById<Button>(btnPair).setOnClickListener {
            startActivity(Intent(this, PairRemoteActivity::class.java).putExtra("bySwitchRemote", intent.getBooleanExtra("bySwitchRemote", false)))
        }
    }

    override fun onPause() {
        super.onPause()

        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        scheduleShowPairButton()
    }
}
