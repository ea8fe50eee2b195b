package com.alrerex.conexumOne.view

import android.text.InputFilter
import android.text.Spanned

class RangeInputFilter(min: Double, max: Double) : InputFilter {
    private var max = 0.0
    private var min = 0.0

    private fun hasAtMostOneDecimal(s: String): Boolean {
        return if (s.contains(".")) {
            val dotPosition = s.indexOf(".")
            val digitsAfterDot = s.length - (dotPosition + 1)
            digitsAfterDot <= 1
        } else {
            true
        }
    }

    /**
     * The candidate is dest with its dstart..dend range replaced by source, e.g. "12." and "5"
     * typed at the end give 12.5.
     * Returning null keeps the edit and "" drops it. Unparsable text such as a lone "-" is
     * dropped.
     */
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        return try {
            val result = dest.toString().replaceRange(dstart, dend, source.subSequence(start, end))
            val input = result.toDouble()
            if (isInRange(min, max, input) && hasAtMostOneDecimal(
                    result
                )
            ) return null
            ""
        } catch (nfe: NumberFormatException) {
            ""
        }
    }

    /**
     * The bounds may come in either order, and both ends are inclusive.
     */
    private fun isInRange(bound1: Double, bound2: Double, value: Double): Boolean {
        return if (bound2 > bound1) value >= bound1 && value <= bound2 else value >= bound2 && value <= bound1
    }

    init {
        this.min = min
        this.max = max
    }
}
