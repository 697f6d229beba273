/*
 * Tests SettingsActivity's fragment: the white theme switch, the language chosen from the main
 * menu and the library folder, checking both the screen and the values saved in the
 * lunar_preferences file. settings() builds the activity and finds its SettingsFragment by
 * container id; chooseFolder plays the folder picker's result back into the activity.
 */
package com.zalroria.epubreader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the preferences object afresh.
     */
    private val prefs get() = context.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().let { activity ->
        activity to activity.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment
    }

    @Test fun theWhiteThemeSwitchAppliesAtOnceAndAtEveryStart() {
        val (_, fragment) = settings()
        val switch = fragment.findPreference<SwitchPreferenceCompat>("force_white_theme")!!
        // On sets MODE_NIGHT_NO at once and off returns to following the system.
        switch.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        switch.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        // commit writes before returning, so the start that follows reads the saved switch.
        prefs.edit().putBoolean("force_white_theme", true).commit()
        startMain()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Config(qualifiers = "fr")
    @Test fun theChosenLanguageIsWhatTheLocalizedScreensUse() {
        val main = startMain().get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_language, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Under a French device locale the language dialog offers "System default" and "English".
        assertEquals(listOf("System default", "English"), shadowOf(dialog).items.map { it.toString() })
        // Choosing English makes localizedContext give an English context, and a settings screen
        // built afterwards shows the English title.
        shadowOf(dialog).clickOnItem(1)
        val (activity, _) = settings()
        assertEquals(Locale.ENGLISH, AppPreferences.localizedContext(activity).resources.configuration.locales[0])
        assertEquals("Settings", activity.findViewById<Toolbar>(R.id.settings_toolbar).title)

        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_language, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing the system default makes localizedContext return the very context it was given.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertSame(activity, AppPreferences.localizedContext(activity))
    }

    private fun chooseFolder(activity: Activity, fragment: SettingsFragment, folder: Uri) {
        fragment.findPreference<Preference>("library_folder")!!.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The folder is picked as a document tree; its result is handed back as the picked URI.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder))
    }

    @Test fun theLibraryFolderStoresTheDocumentTreeOrAReadableFolderPath() {
        val (activity, fragment) = settings()
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Books")
        chooseFolder(activity, fragment, tree)
        // A tree URI is saved as text and shown as the preference summary.
        assertEquals(tree.toString(), prefs.getString("library_tree_uri", null))
        assertEquals(tree.toString(), fragment.findPreference<Preference>("library_folder")!!.summary)

        val folder = temp.newFolder("Books")
        chooseFolder(activity, fragment, Uri.fromFile(folder))
        // A file URI is checked off the main thread; a readable folder replaces the tree URI with
        // its path.
        waitFor { prefs.getString("library_path", null) == folder.path }
        assertEquals(null, prefs.getString("library_tree_uri", null))
        assertEquals(folder.path, fragment.findPreference<Preference>("library_folder")!!.summary)

        chooseFolder(activity, fragment, Uri.fromFile(temp.root.resolve("missing")))
        // A missing folder is reported by toast with its path, and the saved path stays as it was.
        waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.storage_folder_unreadable, temp.root.resolve("missing").path) }
        assertEquals(folder.path, prefs.getString("library_path", null))
    }
}
