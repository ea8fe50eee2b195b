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
     * The candidate is dest with source appended at its end, e.g. "12." and "5" give 12.5.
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
            val input = (dest.toString() + source.toString()).toDouble()
            if (isInRange(min, max, input) && hasAtMostOneDecimal(
                    dest.toString() + source.toString()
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
    private fun isInRange(a: Double, b: Double, c: Double): Boolean {
        return if (b > a) c >= a && c <= b else c >= b && c <= a
    }

    init {
        this.min = min
        this.max = max
    }
}
