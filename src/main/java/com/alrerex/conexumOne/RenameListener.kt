/*
 * Handles Save in the rename dialog. An empty name is rejected with a toast. Otherwise the new
 * name is written into the shared Scene, the Connecting dialog is shown, and RenameTask runs on a
 * worker thread, where it hides that dialog.
 */
package com.alrerex.conexumOne

import android.content.DialogInterface
import android.os.AsyncTask
import android.widget.EditText
import android.widget.Toast

import com.alrerex.conexumOne.model.Scene

internal class RenameListener(internal val activity: SceneActivity, private val text:EditText, internal val scene:Scene):DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Only an exactly empty string is refused, so a name made of spaces passes.
        if(text.text.toString() == "") {
            Toast.makeText(activity,"Scene name cannot be empty",Toast.LENGTH_SHORT).show()
            return
        }
        this.scene.sceneName = text.text.toString()
        activity.showLoading(true)
        AsyncTask.execute(RenameTask(this))
    }
}
