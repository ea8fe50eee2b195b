/*
 * Does nothing when clicked, so the delete dialog's No button only closes the dialog.
 */
package com.alrerex.conexumOne

import android.content.DialogInterface

internal object CancelDeleteListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
