/*
 * Keeps the guide's Next button label in step with the pager. While any scroll is under way, it
 * reads the pager's current index and GuideActivity's guidePages, showing "Done" on the last page
 * and "Next" elsewhere. Any failure is printed and ignored.
 */
package com.alrerex.conexumOne

import android.util.Log
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.jasco.mytouchsmartrc.R

class PageChangeListener(private val pager:ViewPager, private val activity:GuideActivity) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        try {
            // Logs the current index, the last index and whether they match, under the
            // "currentIndex" tag.
            Log.d("currentIndex", pager.currentItem.toString() + " " + activity.guidePages.lastIndex + " " + (pager.currentItem == activity.guidePages.lastIndex))
            // Uses currentItem rather than the scrolled position. With six guide pages, "Done" shows
            // only at index 5.
            activity.findViewById<Button>(R.id.btnNext).text = if (pager.currentItem == activity.guidePages.lastIndex) "Done" else "Next"
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
