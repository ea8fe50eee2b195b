/*
 * A swipeable pager walks the user through the steps from DeviceHelper.getPairSteps(), one
 * fragment per step, with tabs as the page indicator and a "Step n" label. The page-scroll
 * listener records currentStep, updates the label and rebinds the Next button. On an inner page
 * Next moves the pager forward one page. On the last page it opens PairRemoteActivity with the
 * bySwitchRemote flag read in onCreate, then finishes this screen.
 */
package com.alrerex.conexumOne.pairing

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.R.id.btnOthers
import com.alrerex.conexumOne.R.id.tabLayout
import com.alrerex.conexumOne.R.id.tvStep
import com.alrerex.conexumOne.R.id.viewPager
import com.alrerex.conexumOne.model.StartPairStep

class JStartPairActivity : AppCompatActivity() {


    private lateinit var adapter : StepPagerAdapter
    var currentStep = 0
    var bySwitchRemote = false
        private set

    /**
     * A step with id 2 gets PairOkFragment; id 1 and every other id get PairBatteryFragment.
     */
    class StepPagerAdapter(fragmentManager: FragmentManager,private val steps : ArrayList<StartPairStep>):FragmentStatePagerAdapter(fragmentManager){
        /**
         * POSITION_NONE makes the pager drop and recreate every page whenever the adapter reports
         * a change, instead of keeping existing fragments.
         */
        override fun getItemPosition(`object`: Any): Int { return POSITION_NONE }
        override fun getCount() = steps.size
        override fun getItem(position: Int): Fragment {
            return when(steps[position].id){
                2 ->  PairOkFragment().newInstance(steps[position])
                1 -> PairBatteryFragment().newInstance(steps[position])
                else -> PairBatteryFragment().newInstance(steps[position])
            }

        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_pair)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        bySwitchRemote = intent.getBooleanExtra("bySwitchRemote",false)

        adapter = StepPagerAdapter(supportFragmentManager, DeviceHelper.getPairSteps())
        findViewById<ViewPager>(viewPager).adapter = adapter
        findViewById<ViewPager>(viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            // The label and the button's target are refreshed on every scroll callback, not only
            // when a page is selected. Example: on the third page position is 2, so the label
            // reads "Step 3".
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentStep = position
                findViewById<TextView>(tvStep).text = "Step ${position + 1}"

                // This compares the pager's current item, not the callback's position, against the
                // last index of a newly fetched step list. With three steps the last index is 2.
                if(findViewById<ViewPager>(viewPager).currentItem == DeviceHelper.getPairSteps().lastIndex){
                    findViewById<Button>(btnOthers).text = getString(R.string.Next)
                    findViewById<Button>(btnOthers).setOnClickListener {
                        startActivity(Intent(this@JStartPairActivity, PairRemoteActivity::class.java).putExtra("bySwitchRemote",bySwitchRemote))
                        // Finishing removes the walkthrough from the back stack, so Back from
                        // pairing does not return here.
                        finish()
                    }
                }else{
                    findViewById<Button>(btnOthers).text = getString(R.string.Next)
                    findViewById<Button>(btnOthers).setOnClickListener {
                        // The target page comes from currentStep as last recorded by
                        // onPageScrolled.
                        findViewById<ViewPager>(viewPager).setCurrentItem(currentStep + 1)
                    }
                }
            }

            override fun onPageSelected(position: Int) {

            }

        })
        // Passing true makes the tabs refresh when the adapter's data changes.
        findViewById<TabLayout>(tabLayout).setupWithViewPager(findViewById<ViewPager>(viewPager), true)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                // The Up arrow behaves exactly like Back.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

}
