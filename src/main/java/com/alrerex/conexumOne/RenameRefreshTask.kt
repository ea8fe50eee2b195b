/*
 * Posted to the UI thread after a successful rename, so the scene list is rebuilt.
 */
package com.alrerex.conexumOne

internal class RenameRefreshTask (private val task:RenameTask):Runnable {
    override fun run() {
        task.listener.activity.loadScenes()
    }
}
