package com.android.picturecompressor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

/**
 * The README's start command (`mvn test -Dtest=StartApp`): Robolectric plays the Android host. It
 * creates the application that the manifest names, starts the launcher activity that the manifest
 * names, and writes a screenshot of its screen to target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val decorView = launch().window.decorView
        val screenshot = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(screenshot))
        val file = File("target/launcher.png").absoluteFile
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the launcher: $file")
    }

    companion object {
        /**
         * Starts the activity that the manifest marks MAIN/LAUNCHER, as the host's launcher does.
         */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        }

        /**
         * Starts the activity that an intent names and brings it to the screen.
         */
        fun start(intent: Intent): Activity {
            val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            return Robolectric.buildActivity(screen, intent).setup().get()
        }
    }
}
