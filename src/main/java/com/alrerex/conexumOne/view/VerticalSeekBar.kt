/*
 * Turns a horizontal SeekBar on its side by swapping width and height when measuring and sizing,
 * then rotating the canvas before the base class draws. Touches are mapped to progress from the y
 * coordinate here rather than by the base class, so dragging down lowers the value.
 */
package com.alrerex.conexumOne.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

/**
 * A SeekBar drawn bottom to top: the minimum is at the bottom. Call [refresh] after setting
 * progress from code, so the thumb is redrawn at its new place.
 */
class VerticalSeekBar : SeekBar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The sizes are passed swapped, so the base class lays its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        // Measured as a horizontal bar with the specs swapped, then the result is swapped back.
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(c: Canvas) {
        c.rotate(-90f)
        // Rotating by -90° turns the track upward; moving back by the height brings it into view.
        c.translate(-height.toFloat(), 0f)
        super.onDraw(c)
    }

    fun refresh() {
        onSizeChanged(width, height, 0, 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Top is max, bottom 0: with max 3, height 300 and y 285, 4 × 285 / 300 = 3.8
                // becomes 3, giving 0.
                val value = max - ((max + 1) * event.y / height).toInt()
                // Touches above the top or below the bottom give values past the range.
                progress = value.coerceIn(0, max)
                refresh()
            }
        }
        return true
    }
}
