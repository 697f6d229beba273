/*
 * Hosts the settings screen: it inflates the settings layout and sets up its toolbar, whose back
 * button just finishes the activity.
 */
package com.zalroria.epubreader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        val settingsToolbar = findViewById<Toolbar>(R.id.settings_toolbar)
        // The title and the back description are read from AppPreferences.localizedContext, not
        // from this activity's own resources.
        settingsToolbar.title = AppPreferences.localizedContext(this).getString(R.string.menu_settings)
        settingsToolbar.setNavigationIcon(R.drawable.outline_back)
        settingsToolbar.navigationContentDescription = AppPreferences.localizedContext(this).getString(R.string.back)
        settingsToolbar.setNavigationOnClickListener { v -> finish() }
    }

} // SettingsActivity
