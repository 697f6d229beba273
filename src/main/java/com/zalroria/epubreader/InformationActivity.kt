/*
 * Fills the about screen with localized toolbar, developer, version and build-date texts, and
 * wires two links to openAppLink. On creation it starts one background update check through
 * AppUpdateChecker. The result is posted back to the UI thread and written into updateStatus, and
 * updateLink appears only when an update is available. The checkingUpdate and closed flags keep
 * checks from overlapping and stop a late result from touching views after destruction.
 */
package com.zalroria.epubreader

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class InformationActivity : AppCompatActivity() {
    private lateinit var updateStatus: TextView
    private lateinit var updateLink: TextView
    /**
     * True while a check's thread runs; cleared only when its result is applied on the UI thread.
     */
    private var checkingUpdate = false
    private var closed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)

        // Labels are read from AppPreferences.localizedContext, not from this activity's own
        // resources.
        val localized = AppPreferences.localizedContext(this)
        val resources = localized.resources
        findViewById<Toolbar>(R.id.information_toolbar).also { toolbar ->
            toolbar.title = resources.getString(R.string.information)
            toolbar.setNavigationContentDescription(resources.getString(R.string.back))
            toolbar.setNavigationOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.information_developer).text =
            resources.getString(R.string.developed_by)
        findViewById<TextView>(R.id.information_website).setOnClickListener {
            openAppLink("https://developer.example")
        }
        findViewById<TextView>(R.id.information_version).text =
            resources.getString(R.string.app_version, "${BuildConfig.VERSION_NAME}.${BuildConfig.FLAVOR}")
        findViewById<TextView>(R.id.information_build_date).text =
            resources.getString(R.string.build_date, BuildConfig.BUILD_DATE)
        updateStatus = findViewById(R.id.information_update_status)
        updateLink = findViewById<TextView>(R.id.information_update_link).apply {
            setOnClickListener { openAppLink(AppUpdateChecker.updatePageUrl) }
        }
        checkForAppUpdate()
    }

    private fun checkForAppUpdate() {
        // Skips when a check is already pending or the activity is destroyed.
        if (checkingUpdate || closed) return
        checkingUpdate = true
        val resources = AppPreferences.localizedContext(this).resources
        updateStatus.text = resources.getString(R.string.checking_updates)
        updateLink.visibility = View.GONE
        // Runs the check on a plain thread, where runCatching turns any thrown exception into a
        // null result, shown as the failure text.
        Thread {
            val result = runCatching { AppUpdateChecker.check(applicationContext) }
            runOnUiThread {
                // The screen may have closed while the check ran; its views are then left alone
                // and checkingUpdate stays set.
                if (closed || isFinishing) return@runOnUiThread
                checkingUpdate = false
                val update = result.getOrNull()
                updateStatus.text = when {
                    update == null -> resources.getString(R.string.update_check_failed)
                    update.available -> resources.getString(R.string.new_update) + " " + update.version
                    else -> resources.getString(R.string.app_up_to_date)
                }
                // On failure or when up to date, the link keeps the GONE state set before the
                // check.
                if (update?.available == true) {
                    updateLink.text = resources.getString(R.string.open_update_page)
                    updateLink.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    override fun onDestroy() {
        // Makes any pending result be discarded and blocks new checks.
        closed = true
        super.onDestroy()
    }
}
