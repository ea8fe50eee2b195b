/*
 * A ViewPager whose height matches its tallest currently attached page instead of the height the
 * parent offers.
 */
package com.alrerex.conexumOne.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class WrapContentHeightViewPager : ViewPager {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var maxChildHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // An UNSPECIFIED height lets each page report its natural height, while the width is
            // passed through unchanged. For example, pages of 200 and 350 pixels give 350.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec( 0,  View.MeasureSpec.UNSPECIFIED))
            val childHeight = child.measuredHeight
            if (childHeight > maxChildHeight) {
                maxChildHeight = childHeight
            }
        }

        // EXACTLY forces the pager to that height. Pages that have not been created yet are not
        // counted.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(
                maxChildHeight,
                View.MeasureSpec.EXACTLY
            )
        )

    }
}
