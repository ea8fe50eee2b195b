package com.alrerex.conexumOne

import android.content.DialogInterface

/**
 * Does nothing; an AlertDialog button closes the dialog by itself.
 */
internal object RetryListener:DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
