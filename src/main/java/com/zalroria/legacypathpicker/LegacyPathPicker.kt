/*
 * Browses folders in a list and returns a chosen path as RESULT_OK data. The two companion intents
 * choose the mode. fileIntent passes extensions, so tapping a matching file returns it.
 * folderIntent passes none, so a button returns the folder being shown. onCreate builds the views
 * and shows a start folder, and each show call replaces entries and the adapter together, so a
 * tapped position maps back to its file.
 */
package com.zalroria.legacypathpicker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalroria.epubreader.R
import java.io.File

/**
 * The file and folder picker for Android before 5.0, which has no system picker. It browses the
 * device's folders and returns the chosen file, or the folder the person is in, as a file:// URI
 * in the result's data.
 */
class LegacyPathPicker : AppCompatActivity() {

    companion object {
        private const val EXTRA_START_PATH = "start_path"
        private const val EXTRA_EXTENSIONS = "extensions"

        fun fileIntent(context: Context, startPath: String?, extensions: Array<String>): Intent =
            Intent(context, LegacyPathPicker::class.java).putExtra(EXTRA_START_PATH, startPath).putExtra(EXTRA_EXTENSIONS, extensions)

        fun folderIntent(context: Context, startPath: String?): Intent =
            Intent(context, LegacyPathPicker::class.java).putExtra(EXTRA_START_PATH, startPath)
    }

    private lateinit var message: TextView
    private lateinit var list: ListView
    private lateinit var folder: File
    /**
     * The files behind the list rows, in row order. The click listener indexes this list by
     * position, so it must only be replaced together with the adapter.
     */
    private var entries = listOf<File>()

    /**
     * The file extensions offered, any case; null when a folder is picked.
     */
    private val extensions by lazy { intent.getStringArrayExtra(EXTRA_EXTENSIONS) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mode depends only on whether extensions were passed. An empty array still means file
        // mode, and then only folders are listed.
        setTitle(if (extensions == null) R.string.select_folder else R.string.choose_file)
        message = TextView(this)
        list = ListView(this)
        list.setOnItemClickListener { _, _, position, _ ->
            val file = entries[position]
            // The ".." row holds the parent File, which is a directory, so tapping it climbs up
            // through show.
            if (file.isDirectory) show(file) else finishWith(file)
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(message)
            // A height of 0 with weight 1 gives the list all the space left between the message
            // and the optional button.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // The folder field is set by show at the end of onCreate, before any tap can reach this
        // button.
        if (extensions == null) layout.addView(Button(this).apply { setText(R.string.select_folder); setOnClickListener { finishWith(folder) } })
        setContentView(layout)
        // A missing or absent start path, or one that is not a directory, falls back to the
        // external storage root.
        show(intent.getStringExtra(EXTRA_START_PATH)?.let(::File)?.takeIf { it.isDirectory } ?: Environment.getExternalStorageDirectory())
    }

    /**
     * Lists the folder's parent first (as ".."), then its folders and the offered files by name.
     */
    private fun show(directory: File) {
        folder = directory
        // listFiles returns null when the folder can't be read. That null is kept apart from an
        // empty listing so the message below can tell the two cases apart.
        val children = directory.listFiles()
        val shown = children.orEmpty()
            .filter { file -> file.isDirectory || extensions?.any { file.extension.equals(it, true) } == true }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        // At the root, parentFile is null and no ".." row is added.
        entries = listOfNotNull(directory.parentFile) + shown
        // A row is matched to the parent by equality, so only that entry reads "..".
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { if (it == directory.parentFile) ".." else it.name })
        message.text = when {
            children == null -> getString(R.string.storage_folder_unreadable, directory.path)
            shown.isEmpty() -> getString(R.string.storage_empty_folder)
            else -> directory.path
        }
    }

    private fun finishWith(file: File) {
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }
}
