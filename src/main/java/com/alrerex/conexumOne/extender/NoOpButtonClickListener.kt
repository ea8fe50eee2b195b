/*
 * Click listener that ignores every click, given to dimmed text buttons.
 */
package com.alrerex.conexumOne.extender

import android.view.View

internal object NoOpButtonClickListener : View.OnClickListener {
    override fun onClick(view: View?) = Unit
}
