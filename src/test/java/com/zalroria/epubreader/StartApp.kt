/*
 * Launches MainActivity from the package's launch intent on a 360 by 640 dp screen with native
 * graphics, so drawing yields real pixels, lets it run two seconds, then prints its visible texts
 * and menu and saves a PNG.
 */
package com.zalroria.epubreader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, as README's start command runs it (it is not among the tests): the
 * launcher's intent starts MainActivity, the screen settles, and what it shows is printed and
 * drawn to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test fun start() {
        val context = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)).setup().get()
        // waitFor keeps idling the looper until this wall-clock deadline has passed.
        val settled = System.currentTimeMillis() + 2000
        waitFor { System.currentTimeMillis() > settled }

        fun show(view: View, depth: Int) {
            // A hidden view skips its whole subtree; blank texts are not printed.
            if (view.visibility != View.VISIBLE) return
            val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() }
            if (text != null) println("  ".repeat(depth) + "${view.javaClass.simpleName}: $text")
            if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), depth + 1)
        }
        show(main.window.decorView, 0)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // Only visible menu items are listed, by title.
        println("Menu: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.joinToString { it.title })

        val screen = main.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist, relative to the working directory, since opening
        // the stream does not create it.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to target/main-screen.png")
    }
}
