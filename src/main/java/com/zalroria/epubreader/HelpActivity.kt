/*
 * Builds the help screen in code, with no layout file: a toolbar whose back arrow finishes the
 * activity, then two tappable rows that pass their links to openAppLink, one to the developer's
 * web page and one that starts an email with a prefilled subject.
 */
package com.zalroria.epubreader

import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Strings come from the localized context so the text follows the language picked in the
        // language dialog, while the views are still built on this activity.
        val resources = AppPreferences.localizedContext(this).resources
        val toolbar = Toolbar(this).apply {
            title = resources.getString(R.string.help)
            setNavigationIcon(R.drawable.outline_back)
            navigationContentDescription = resources.getString(R.string.back)
            setNavigationOnClickListener { finish() }
        }
        // Converts 16 dp to pixels; at density 2.0 this gives 32.
        val padding = (16 * resources.displayMetrics.density).toInt()
        fun link(text: String, url: String) = TextView(this).apply {
            this.text = text
            setPadding(padding, padding, padding, padding)
            setOnClickListener { openAppLink(url) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(link("https://developer.example", "https://developer.example"))
            // The subject is URI-encoded so that spaces and symbols in the translated text survive
            // in the mailto query.
            addView(link("${resources.getString(R.string.email)}: $DEVELOPER_EMAIL",
                "mailto:$DEVELOPER_EMAIL?subject=${Uri.encode(resources.getString(R.string.email_subject))}"))
        })
    }

    companion object {
        private const val DEVELOPER_EMAIL = "developer@developer.example"
    }
} // HelpActivity
