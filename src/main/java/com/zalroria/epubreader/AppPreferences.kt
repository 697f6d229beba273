package com.zalroria.epubreader

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale
import miveren.hlibs.android.dialog.LanguageSelectorDialog

object AppPreferences {
    private const val PREFS = "lunar_preferences"

    /**
     * Always light while the force_white_theme switch is on, else following the system.
     */
    fun nightMode(context: Context): Int =
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("force_white_theme", false)) {
            AppCompatDelegate.MODE_NIGHT_NO
        } else AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

    /**
     * A context whose resources use the language chosen in the language dialog, or the context
     * itself while none is chosen.
     */
    fun localizedContext(context: Context): Context {
        val language = LanguageSelectorDialog.language(context) ?: return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(configuration)
    }
}
