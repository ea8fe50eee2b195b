/*
 * Support screen whose tappable text views each open what they display: the phone number in the
 * dialer and the other entries as web addresses. Every tap first logs a named support action
 * through one shared AnalyticsLogger, then starts the matching system activity. The action bar's
 * up arrow acts as back.
 */
package com.alrerex.conexumOne

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Patterns
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.network.AnalyticsLogger

class ContactActivity : AppCompatActivity() {
    private lateinit var analyticsManager: AnalyticsLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        // Shows the up arrow when the theme provides an action bar; without one, both steps are
        // skipped.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        // Created before any listener can fire, so the lateinit field is always set when a tap
        // logs an action.
        analyticsManager = AnalyticsLogger(this, getCurrentHardwareInfo(this))

        findViewById<TextView>(R.id.tvPhoneNum).setOnClickListener {
            // ACTION_DIAL with a "tel:" URI fills in the dialer with the shown number without
            // placing the call.
            val intent = Intent(Intent.ACTION_DIAL).also { it.data = Uri.parse("tel:"+findViewById<TextView>(R.id.tvPhoneNum).text)}
            analyticsManager.logSupportAction("SupportCall")
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_faq).setOnClickListener { view ->
            val intent = Intent(Intent.ACTION_VIEW).also { it.data = Uri.parse((view as TextView).text.toString())}
            analyticsManager.logSupportAction("SupportFaq")
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_codeList).setOnClickListener { view ->
            val intent = Intent(Intent.ACTION_VIEW).also { it.data = Uri.parse((view as TextView).text.toString())}
            analyticsManager.logSupportAction("SupportRemoteCodeList")
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_manualVideo).setOnClickListener { view ->
            val intent = Intent(Intent.ACTION_VIEW).also { it.data = Uri.parse((view as TextView).text.toString())}
            analyticsManager.logSupportAction("SupportManualSetupVideo")
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_website).setOnClickListener { view ->
            val intent = Intent(Intent.ACTION_VIEW).also { it.data = Uri.parse((view as TextView).text.toString())}
            analyticsManager.logSupportAction("SupportWebsite")
            startActivity(intent)

            // Any exception while linking the phone number is printed and ignored.
            try {
                Linkify.addLinks(findViewById<TextView>(R.id.tvPhoneNum), Patterns.PHONE, "tel:",
                    Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter)

                findViewById<TextView>(R.id.tvPhoneNum).movementMethod = LinkMovementMethod.getInstance()
            }catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when {
            // The up arrow enabled in onCreate arrives as android.R.id.home; it is handled as a
            // back press and consumed by returning true.
            menuItem.itemId==android.R.id.home ->{
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
