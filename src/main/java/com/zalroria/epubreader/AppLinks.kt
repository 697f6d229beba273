package com.zalroria.epubreader

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Opens the link in the browser (or the app that handles it), and says so where none can.
 */
fun Context.openAppLink(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, R.string.browser_open_failed, Toast.LENGTH_LONG).show()
    }
}
