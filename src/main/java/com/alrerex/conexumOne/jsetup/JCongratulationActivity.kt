/*
 * Runs the last setup screen. On creation, three images slide upward by different fractions of the
 * screen height. Tapping the finish button records setup as complete in LocalPrefs and opens
 * OptionActivity. The toolbar's home arrow acts as back.
 */
package com.alrerex.conexumOne.jsetup

import android.content.Intent
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Point
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.OptionActivity
import com.jasco.mytouchsmartrc.R.id as ViewIds

class JCongratulationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_j_congratulation)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Setup is flagged complete before the options screen starts. This activity is not
        // finished, so going back returns here.
        findViewById<Button>(ViewIds.finishButton).setOnClickListener {
            LocalPrefs(this).setSetupComplete(true)
            startActivity(Intent(this, OptionActivity::class.java))
        }
        // An exception while reading the display size or building the animations is printed and
        // swallowed, and any animation not yet started is skipped.
        try {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val height = size.y
            val durationtime = 2000
            // The offsets are negative, so the images move up. On a 1920 px tall display, the high
            // image rises 1669.6 px (1920 / 1.15), the middle one 1010.5 px and the low one 960
            // px. Each runs once over 2000 ms because no repeat count is set.
            ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.risingImageHigh), "translationY", 0f - height.toFloat() / 1.15f).apply {
                duration = durationtime.toLong()
                repeatMode = ValueAnimator.RESTART
            }.start()

            ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.risingImageMid), "translationY", 0f - height.toFloat() / 1.9f).apply {
                duration = durationtime.toLong()
                repeatMode = ValueAnimator.RESTART
            }.start()

            ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.risingImageLow), "translationY", 0f - height.toFloat() / 2.0f).apply {
                duration = durationtime.toLong()
                repeatMode = ValueAnimator.RESTART
            }.start()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
