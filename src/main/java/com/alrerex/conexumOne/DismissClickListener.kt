package com.alrerex.conexumOne

import android.content.DialogInterface

/**
 * Stateless click listener that does nothing; the dialog closes on its own.
 */
internal object DismissClickListener : DialogInterface.OnClickListener {
    /**
     * AlertDialog buttons dismiss the dialog after their listener returns, so nothing is needed
     * here.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Intentionally empty - just dismisses the dialog
    }
}
