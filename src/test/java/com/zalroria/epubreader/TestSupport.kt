package com.zalroria.epubreader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the main looper, its clock moving on, until [done] holds, while the app's worker threads do
 * their part.
 */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        if (done()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
    }
}

/**
 * Writes an EPUB whose chapters Text/ch1.xhtml ... have the <title>s "Title 1" ...; the contents
 * come from an EPUB 3 nav ("Nav 1" ...), an EPUB 2 NCX ("Ncx 1" ...) or neither ([toc] "nav", "ncx"
 * or null). [mark] makes the file's hash its own.
 */
fun epub(file: File, chapters: Int = 3, toc: String? = null, cover: Boolean = false, mark: String = file.name): File {
    val items = (1..chapters).joinToString("") { """<item id="c$it" href="Text/ch$it.xhtml" media-type="application/xhtml+xml"/>""" }
    val spine = (1..chapters).joinToString("") { """<itemref idref="c$it"/>""" }
    val entries = mutableMapOf(
        "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
        "OEBPS/content.opf" to """<package><manifest>$items""" +
            (if (toc == "nav") """<item id="nav" href="nav.xhtml" properties="nav"/>""" else "") +
            (if (toc == "ncx") """<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>""" else "") +
            """</manifest><spine toc="ncx">$spine</spine></package>""",
        "OEBPS/nav.xhtml" to "<nav><ol>" + (1..chapters).joinToString("") { """<li><a href="Text/ch$it.xhtml">Nav $it</a></li>""" } + "</ol></nav>",
        "OEBPS/toc.ncx" to "<ncx><navMap>" + (1..chapters).joinToString("") { """<navPoint id="n$it"><navLabel><text>Ncx $it</text></navLabel><content src="Text/ch$it.xhtml"/></navPoint>""" } + "</navMap></ncx>",
    )
    for (i in 1..chapters) entries["OEBPS/Text/ch$i.xhtml"] = "<html><head><title>Title $i</title></head><body><p>$mark $i</p></body></html>"
    file.parentFile?.mkdirs()
    ZipOutputStream(file.outputStream()).use { zip ->
        for ((name, text) in entries) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        if (cover) { zip.putNextEntry(ZipEntry("OEBPS/Images/cover.png")); ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", zip) }
    }
    return file
}

fun startMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * Imports [file] as the Import button's picker returns it and gives the reader's intent.
 */
fun importBook(main: MainActivity, file: File): Intent {
    main.findViewById<View>(R.id.import_button).performClick()
    val picker = shadowOf(main).nextStartedActivityForResult
    shadowOf(main).nextStartedActivity // the picker's intent is listed there too
    shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    return awaitStarted(main)
}

/**
 * The intent of the next activity that [activity] starts.
 */
fun awaitStarted(activity: Activity): Intent {
    var started: Intent? = null
    waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
    return started!!
}

/**
 * Starts the reader on [intent] and waits until its chapter is loaded.
 */
fun openReader(intent: Intent): ActivityController<BookViewActivity> =
    Robolectric.buildActivity(BookViewActivity::class.java, intent).setup().also { reader ->
        waitFor { shadowOf(reader.get().findViewById<android.webkit.WebView>(R.id.book_webview)).lastLoadedUrl != null }
    }

/**
 * Waits until the stand-in servers (stubs/server.py, started by the build) take connections.
 */
fun awaitStandIns() = waitFor { runCatching { java.net.Socket("127.0.0.1", 443).close() }.isSuccess }

val stubDir = File(System.getProperty("stub.dir")!!)
