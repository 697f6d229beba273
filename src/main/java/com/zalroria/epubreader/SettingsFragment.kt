/*
 * Shows the preference screen stored in the private "lunar_preferences" file and lets the user
 * pick a library folder. A click on the folder item launches a picker. On API 21 and later, a
 * content URI result is saved under the URI key after a persistable grant is taken. Any other
 * result has its path checked for readability on a background thread before it is saved under the
 * path key, and each save removes the other key. While resumed, the fragment follows preference
 * changes to apply the night mode and to refresh the folder summary.
 */
package com.zalroria.epubreader

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.zalroria.legacypathpicker.LegacyPathPicker
import java.io.File

class SettingsFragment : PreferenceFragmentCompat(), OnSharedPreferenceChangeListener {

    companion object {

        /**
         * Request code used to recognise the folder picker's reply in onActivityResult.
         */
        private const val REQUEST_FOLDER = 51

        // String preference keys.
        private const val KEY_LIBRARY_PATH = "library_path"
        private const val KEY_LIBRARY_URI = "library_tree_uri"
        private const val KEY_LIBRARY_FOLDER = "library_folder"

    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        // The name and mode must be set before setPreferencesFromResource, so that the inflated
        // preferences read and write this file rather than the default one.
        preferenceManager.sharedPreferencesName = "lunar_preferences"
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE

        setPreferencesFromResource(R.xml.settings_preferences, rootKey)

        findPreference<Preference>(KEY_LIBRARY_FOLDER)?.let { pref ->
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // API 21 and later use the system document-tree picker, which returns a content
                // URI. Older versions use LegacyPathPicker, seeded with the stored path or with
                // null if none is stored.
                if (Build.VERSION.SDK_INT >= 21) {
                    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER)
                } else {
                    startActivityForResult(
                        LegacyPathPicker.folderIntent(requireContext(), preferenceManager.sharedPreferences?.getString(KEY_LIBRARY_PATH, null)),
                        REQUEST_FOLDER
                    )
                }
                // Returning true marks the click as handled.
                true
            }
        }
        // Fills the summary at creation so that the current folder shows before any change
        // arrives.
        refreshLibrarySummary()

    } // onCreatePreferences

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, other request codes and a missing intent are ignored.
        if (requestCode == REQUEST_FOLDER && resultCode == Activity.RESULT_OK && data != null) {
            data.data?.let { uri ->
                if (Build.VERSION.SDK_INT >= 21 && uri.scheme == ContentResolver.SCHEME_CONTENT) {
                    // A failure to persist the grant is swallowed so that the URI is still saved.
                    // The returned flags are masked down to the read and write grant bits.
                    runCatching {
                        requireContext().contentResolver.takePersistableUriPermission(
                            uri,
                            data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        )
                    }
                    // Saving the URI removes the path; otherwise the summary, which prefers the
                    // path, would keep showing the old folder.
                    preferenceManager.sharedPreferences?.edit()
                        ?.putString(KEY_LIBRARY_URI, uri.toString())
                        ?.remove(KEY_LIBRARY_PATH)?.apply()
                    refreshLibrarySummary()
                } else {
                    // Every result before API 21, and non-content URIs after it, come here, and
                    // the URI's path is used as a file path.
                    val path = uri.path
                    // The activity is captured now so the callback can later check that the
                    // fragment is still attached to this same activity.
                    val activity = activity ?: return
                    // Validate the picked folder with a real listing on a background thread,
                    // then store it on the UI thread if it is readable.
                    Thread {
                        // Any exception counts as unreadable. A null from list() rejects a folder
                        // that canRead accepted but that cannot actually be listed.
                        val readable = runCatching {
                            val folder = path?.let { File(it) }
                            folder != null && folder.isDirectory && folder.canRead() && folder.list() != null
                        }.getOrDefault(false)
                        activity.runOnUiThread {
                            // The check may finish after the user left or the fragment was
                            // recreated; without this guard, requireContext would throw on a
                            // detached fragment.
                            if (!isAdded || this.activity != activity || activity.isFinishing) return@runOnUiThread
                            if (!readable) {
                                Toast.makeText(requireContext(), getString(R.string.storage_folder_unreadable, path.orEmpty()), Toast.LENGTH_LONG).show()
                                return@runOnUiThread
                            }
                            // Saving the path removes the URI, so only one kind of location is
                            // stored.
                            preferenceManager.sharedPreferences?.edit()
                                ?.putString(KEY_LIBRARY_PATH, path)
                                ?.remove(KEY_LIBRARY_URI)?.apply()
                            refreshLibrarySummary()
                        }
                    }.start()
                }
            }
        }

    } // onActivityResult

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Disable the list item change animation
        listView.setItemAnimator(null)

    } // onViewCreated

    override fun onResume() {

        super.onResume()

        // Listen for preference changes while visible
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    } // onResume

    override fun onPause() {
        // Stop listening for preference changes
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Unregistering before super.onPause means that no change callbacks reach this fragment
        // while it is not in the foreground.
        super.onPause()
    } // onPause

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {

        // Reapplies the app-wide default night mode computed by AppPreferences whenever the theme
        // preference flips.
        if (key == "force_white_theme") {
            AppCompatDelegate.setDefaultNightMode(AppPreferences.nightMode(requireContext()))
        }
        // Library changes written elsewhere while the screen is visible also update the summary.
        if (key == KEY_LIBRARY_PATH || key == KEY_LIBRARY_URI) refreshLibrarySummary()

    } // onSharedPreferenceChanged

    /**
     * Shows the stored path, else the URI string, else the not-set text. For example, after a tree
     * pick on API 21 the path key is gone, so the URI string shows.
     */
    private fun refreshLibrarySummary() {
        findPreference<Preference>(KEY_LIBRARY_FOLDER)?.let { pref ->
            val prefs = preferenceManager.sharedPreferences ?: return
            pref.summary = prefs.getString(KEY_LIBRARY_PATH, null)
                ?: prefs.getString(KEY_LIBRARY_URI, null)
                ?: getString(R.string.library_folder_not_set)
        }
    }

} // SettingsFragment
