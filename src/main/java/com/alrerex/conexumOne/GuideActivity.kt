package com.alrerex.conexumOne

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jasco.mytouchsmartrc.R

/**
 * Six-page guide. Next advances and closes the guide on the last page; Prev stops at the first
 * page.
 */
class GuideActivity : AppCompatActivity() {
    private var pagerAdapter: ZonePagerAdapter?= null
    var zones = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        // Fills zones with 1 to 6. Its size sets the page count and its lastIndex, 5, marks the
        // last page.
        zones.addAll(Array(6) { it + 1 })

        findViewById<Button>(R.id.btnOk).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            val pager:ViewPager = findViewById(R.id.guideViewPager)
            // On index 5 of six pages, Next finishes instead of advancing.
            if(pager.currentItem < zones.lastIndex) pager.currentItem = pager.currentItem + 1
            else finish()
        }

        findViewById<Button>(R.id.btn_Prev).setOnClickListener {
            val pager:ViewPager = findViewById(R.id.guideViewPager)
            if(pager.currentItem > 0) pager.currentItem = pager.currentItem - 1
        }

        setupPager()
    }

    private fun setupPager() {
        pagerAdapter = ZonePagerAdapter(supportFragmentManager,zones)

        val pager:ViewPager = findViewById(R.id.guideViewPager)
        pager.adapter = pagerAdapter
        // Keeps one page on each side of the current one alive.
        pager.offscreenPageLimit = 1

        pager.addOnPageChangeListener(PageChangeListener(pager, this))

        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.guideViewPager))
    }

    inner class ZonePagerAdapter(fm: FragmentManager, arrayList: ArrayList<Int>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private var zones= ArrayList<Int>()

        init {
            // Holds the activity's own list, not a copy, so both see the same contents.
            zones = arrayList
        }

        override fun getItem(position: Int): Fragment {
            // The step passed is the 0-based position, so position 0 is shown for zone value 1.
            return GuideStepFragment().withGuideStep(position)
        }

        override fun getCount(): Int {
            return zones.size
        }

        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }

}
