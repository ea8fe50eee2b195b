/*
 * Wraps a transparent, non-cancelable loading Dialog: show builds and displays it, and dismiss
 * closes it. show returns this, so a caller can keep the wrapper and dismiss it later.
 */
package com.alrerex.conexumOne.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import com.jasco.mytouchsmartrc.R

class LoadingDialog(private val context: Context) : DialogInterface.OnCancelListener, View.OnClickListener {
    private var dialog: Dialog? = null
    fun dismiss() {
        dialog?.dismiss()
    }

    fun show(): LoadingDialog {
        // Each call creates a new Dialog and replaces the reference, so dismiss closes only the
        // most recent one.
        dialog = Dialog(context, R.style.LoadingDialog)
        dialog!!.setContentView(R.layout.dialog_new_loading)
        dialog!!.window!!.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With cancelable set to false, back-press does not cancel the dialog.
        dialog!!.setCancelable(false)
        dialog!!.setOnCancelListener(this)
        dialog!!.show()
        return this
    }

    override fun onCancel(dialogInterface: DialogInterface) {
         dialog?.dismiss()
    }

    override fun onClick(view: View) {
         dialog?.dismiss()
    }
}
