/*
 * Empty handler for the rename dialog's Cancel button, so Cancel only closes the dialog.
 */
package com.alrerex.conexumOne

import android.content.DialogInterface

internal object CancelRenameListener:DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
