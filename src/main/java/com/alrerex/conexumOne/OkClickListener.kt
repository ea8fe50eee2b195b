/*
 * A dialog button listener that does nothing, so a press only dismisses the dialog.
 */
package com.alrerex.conexumOne

import android.content.DialogInterface

internal object OkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
