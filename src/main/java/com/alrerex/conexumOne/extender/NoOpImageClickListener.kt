/*
 * Click listener that ignores every click, given to dimmed image buttons.
 */
package com.alrerex.conexumOne.extender

import android.view.View

internal object NoOpImageClickListener : View.OnClickListener {
    override fun onClick(view: View?) = Unit
}
