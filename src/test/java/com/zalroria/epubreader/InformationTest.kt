/*
 * Checks the information screen and the main screen's update item against the newest version
 * written to the release file. Each case sets or deletes that file, builds the screen and waits
 * until the status has left its checking text, since the check runs on another thread; @After
 * deletes the file so no case sees another's version.
 */
package com.zalroria.epubreader

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InformationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Its text is the newest release the check finds; with no file the check fails.
     */
    private val release = File(stubDir, "release")

    /**
     * Each test first waits until a local server on port 443 takes connections.
     */
    @Before fun servers() = awaitStandIns()
    @After fun noRelease() { release.delete() }

    private fun information(newest: String?): InformationActivity {
        if (newest == null) release.delete() else release.writeText(newest)
        val activity = Robolectric.buildActivity(InformationActivity::class.java).setup().get()
        waitFor { activity.text(R.id.information_update_status) != context.getString(R.string.checking_updates) }
        return activity
    }
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun theScreenShowsVersionBuildDateAndTheUpdateCheckResult() {
        val upToDate = information("1.1.16")
        assertEquals("Version 1.1.16.apk", upToDate.text(R.id.information_version))
        assertEquals("Built 09:06 PM 12/11/2026", upToDate.text(R.id.information_build_date))
        assertEquals(context.getString(R.string.app_up_to_date), upToDate.text(R.id.information_update_status))
        assertEquals(View.GONE, upToDate.findViewById<View>(R.id.information_update_link).visibility)

        // The installed version is 1.1.16; as text "1.1.9" sorts after it, so up to date here
        // shows the parts are compared as numbers.
        assertEquals(context.getString(R.string.app_up_to_date), information("1.1.9").text(R.id.information_update_status))
        val failed = information(null)
        assertEquals(context.getString(R.string.update_check_failed), failed.text(R.id.information_update_status))

        val newer = information("1.2.0")
        assertEquals("New update 1.2.0", newer.text(R.id.information_update_status))
        newer.findViewById<View>(R.id.information_update_link).performClick()
        assertEquals(AppUpdateChecker.updatePageUrl, shadowOf(newer).nextStartedActivity.dataString)
    }

    @Test fun theDeveloperSiteOpensOrSaysThatNothingCan() {
        val activity = information("1.1.16")
        activity.findViewById<View>(R.id.information_website).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://developer.example", opened.dataString)

        // With activity checking on, a start that no activity resolves throws, so this second
        // click takes the toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<View>(R.id.information_website).performClick()
        assertEquals(context.getString(R.string.browser_open_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test fun aDueCheckOnTheMainScreenShowsTheUpdateItemWhichOpensTheUpdatePage() {
        release.writeText("2.0.0")
        val main = startMain().get()
        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_update)
        // The item appears only once the background check has finished, titled with the newer
        // version.
        waitFor { item.isVisible && item.title == "New update 2.0.0" }
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_update, 0)
        assertEquals(AppUpdateChecker.updatePageUrl, shadowOf(main).nextStartedActivity.dataString)

        // The next check is due in a day: a new start shows the last result.
        release.writeText("3.0.0")
        val again = startMain().get()
        // The wait gives a new check time to run; the title still naming 2.0.0 while the file
        // holds 3.0.0 shows the saved result was used.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("New update 2.0.0", again.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_update).title)
    }
}
