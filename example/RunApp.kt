package com.raltalor.purple.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.raltalor.purple.android.core.startup.AppInitializationManager
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts PurpleActivity under Robolectric (the app's host here), goes
 * to the screen named by -Dapp.screen (consent, kiosk, settings, info), prints the texts it shows
 * and writes a PNG of it to -Dapp.shot.
 */
fun main() {
    val result = JUnitCore.runClasses(RunApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        val screen = System.getProperty("app.screen", "kiosk")
        val application = RuntimeEnvironment.getApplication() as PurpleApplication
        val activity = Robolectric.buildActivity(PurpleActivity::class.java).setup().get()
        while (application.appInitializationManager.state.value is AppInitializationManager.State.Running) {
            idle()
            Thread.sleep(20)
        }
        idle()
        val root = activity.window.decorView
        if (screen != "consent") root.allViews().filterIsInstance<Button>().firstOrNull { it.text == "Accept all" }?.performClick()
        when (screen) {
            "settings" -> shadowOf(activity).clickMenuItem(R.id.menuSettings)
            "info" -> shadowOf(activity).clickMenuItem(R.id.menuAppInfo)
        }
        idle()
        println("Screen '$screen' (${activity.title}):")
        root.allViews().filter { it.isShown }.forEach {
            when (it) {
                is TextView -> if (it.text.isNotBlank()) println("  ${it.text}")
                is WebView -> println("  [web page] ${shadowOf(it).lastLoadedUrl}")
            }
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val shot = File(System.getProperty("app.shot", "shot.png"))
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $shot")
    }

    private fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())
}
