/*
 * Runs a paged setup guide. A ViewPager backed by GuidePagerAdapter shows one GuideStepFragment
 * per entry in guidePages, and a TabLayout indicator is bound to the same pager. The Next and Prev
 * buttons move the pager by one page, and PageChangeListener relabels Next when the last page is
 * reached, reading guidePages to find it. Next on the last page, or OK on any page, closes the
 * guide.
 */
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

class GuideActivity : AppCompatActivity() {
    private var pagerAdapter: GuidePagerAdapter?= null
    /**
     * Public so PageChangeListener can compare the pager's position with its lastIndex.
     */
    var guidePages = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        // Fills guidePages with 1 to 6. Its size sets the page count and its lastIndex, 5, marks the
        // last page.
        guidePages.addAll(Array(6) { it + 1 })

        findViewById<Button>(R.id.btnOk).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            val pager:ViewPager = findViewById(R.id.guideViewPager)
            // On index 5 of the six pages, Next closes the guide instead of moving.
            if(pager.currentItem < guidePages.lastIndex) pager.currentItem = pager.currentItem + 1
            else finish()
        }

        findViewById<Button>(R.id.btn_Prev).setOnClickListener {
            val pager:ViewPager = findViewById(R.id.guideViewPager)
            // Stops at index 0; there is no wrap-around to the last page.
            if(pager.currentItem > 0) pager.currentItem = pager.currentItem - 1
        }

        setupPager()
    }

    private fun setupPager() {
        pagerAdapter = GuidePagerAdapter(supportFragmentManager,guidePages)

        val pager:ViewPager = findViewById(R.id.guideViewPager)
        pager.adapter = pagerAdapter
        // Keeps one page on each side of the current one alive.
        pager.offscreenPageLimit = 1

        pager.addOnPageChangeListener(PageChangeListener(pager, this))

        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.guideViewPager))
    }

    /**
     * Only the visible fragment reaches the resumed state; the others are held at started.
     */
    inner class GuidePagerAdapter(fm: FragmentManager, arrayList: ArrayList<Int>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private var guidePages= ArrayList<Int>()

        init {
            guidePages = arrayList
        }

        override fun getItem(position: Int): Fragment {
            // The step passed is the 0-based position, so position 0 is shown for page value 1.
            return GuideStepFragment().withGuideStep(position)
        }

        override fun getCount(): Int {
            return guidePages.size
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes the pager treat every page as changed whenever the data set is
            // reported changed, so all fragments are rebuilt.
            return POSITION_NONE
        }
    }

}
