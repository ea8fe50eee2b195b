/*
 * Gives the trigger layout a click handler that consumes clicks without acting on them.
 */
package com.alrerex.conexumOne

import android.view.View

internal object NoOpClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
