/*
 * Empty handler for the trigger dialog's OK button, so OK only closes the dialog.
 */
package com.alrerex.conexumOne

import android.content.DialogInterface

internal object OkListener:DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
