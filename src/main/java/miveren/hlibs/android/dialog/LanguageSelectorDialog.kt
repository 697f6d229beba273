/*
 * Shows a single-choice AlertDialog of language tags and stores the tapped one in its own
 * preferences file. AppPreferences.localizedContext reads it back through language on each call.
 * The tags come from the app's locales_config resource, with null first for the system default.
 * The dialog stores the choice only; it takes effect when a context is next built.
 */
package miveren.hlibs.android.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

/**
 * Lets the person choose the app's language: the system default, or one of the languages that the
 * app's resources hold, as its xml/locales_config lists them.
 */
class LanguageSelectorDialog : DialogFragment() {

    companion object {
        private const val PREFS = "language_selector"
        private const val KEY = "language"

        fun show(manager: FragmentManager) = LanguageSelectorDialog().show(manager, "language_selector")

        /**
         * The chosen language tag, or null for the system default.
         */
        fun language(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Index 0 is always the null entry, so a tapped position maps straight to its tag and the
        // names line up with the tags.
        val tags = listOf(null) + appLanguages(context)
        // Each language is named in its own language, so "fr" shows as "français" whatever the
        // current setting.
        val names = tags.map { tag -> tag?.let { Locale.forLanguageTag(it).let { locale -> locale.getDisplayName(locale) } } ?: "System default" }
        return AlertDialog.Builder(context)
            .setTitle("Language")
            .setSingleChoiceItems(names.toTypedArray(), tags.indexOf(language(context)).coerceAtLeast(0)) { dialog, which ->
                // A null tag removes the choice.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tags[which]).apply()
                dialog.dismiss()
            }
            .create()
    }

    private fun appLanguages(context: Context): List<String> {
        // getIdentifier returns 0 when the resource is absent, and then only the system default is
        // offered.
        val id = context.resources.getIdentifier("locales_config", "xml", context.packageName)
        if (id == 0) return emptyList()
        val parser = context.resources.getXml(id)
        val languages = mutableListOf<String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "locale") {
                // Only the android:name attribute of locale elements counts; a locale element
                // without one is skipped.
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name")?.let(languages::add)
            }
        }
        return languages
    }
}
