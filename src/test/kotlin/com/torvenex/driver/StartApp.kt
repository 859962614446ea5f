package com.torvenex.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: the app from its launcher, the screen it routes to, drawn to target/start/screen.png
 * where the pom gives it Robolectric's native graphics (x86-64 Linux); elsewhere it says there is no picture.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        AppHost.start()
        val launcher = AppHost.context.packageManager.getLaunchIntentForPackage(AppHost.context.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        splash.t.join()
        val next = AppHost.nextStarted()!!
        val screen = AppHost.launch(next).get()
        AppHost.idleUntil(5000) { false }
        if (System.getProperty("robolectric.graphicsMode") == GraphicsMode.Mode.NATIVE.name) {
            val out = shot(screen, "target/start/screen.png")
            println("Started: ${screen.javaClass.simpleName} -> ${out.absolutePath}")
        } else println("Started: ${screen.javaClass.simpleName} (no picture: Robolectric's native graphics have no library for this machine)")
        AppHost.stop()
    }

    companion object {
        /** Draws the activity's window into a PNG file. */
        fun shot(screen: android.app.Activity, path: String): File {
            val root = screen.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File(path)
            out.parentFile.mkdirs()
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return out
        }
    }
}
