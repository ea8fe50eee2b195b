package com.alrerex.conexumOne

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import com.jasco.mytouchsmartrc.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): starts the app under Robolectric from
 * its launcher entry with the cloud replacement and a simulated remote in reach, accepts the EULA and
 * the location permission as a user would, follows each screen the app opens, writes a screenshot of
 * each to target/screens and names the activity shown. `-Dstart.remote=stored` starts it with the
 * simulated remote already paired.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val run = AppRun()
        run.remote.advertise()
        run.locationOn()
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        if (System.getProperty("start.remote") == "stored") run.storeRemote()
        var screen: Activity? = run.launch()
        var count = 0
        while (screen != null) {
            run.idle(1600)
            shot(screen, ++count)
            if (screen is EULAActivity) screen.findViewById<Button>(R.id.btnAccept).performClick()
            println("Shown: ${screen.javaClass.name}")
            screen = run.nextOrNull() ?: break
        }
        println("Screen shown: ${screen?.javaClass?.name}")
        run.close()
    }

    private fun shot(activity: Activity, count: Int) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // target/ (the build directory) is where the build config puts the resources apk.
        val config = java.util.Properties().apply { load(ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")) }
        val file = File(File(config.getProperty("android_resource_apk")).parentFile, "screens/%02d-%s.png".format(count, activity.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
