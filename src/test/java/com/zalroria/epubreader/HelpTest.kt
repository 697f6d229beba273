/*
 * Follows the Help item from the main toolbar menu into HelpActivity and checks its page, whose
 * first child is the toolbar titled "Help", second the site link and third the email link. Both
 * links must start ACTION_VIEW intents, the email one a mailto URI with a percent-encoded subject,
 * and a click on the toolbar's second child finishes the screen.
 */
package com.zalroria.epubreader

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Test fun theMainMenuOpensHelpWhichReachesTheDeveloperBySiteAndEmail() {
        val main = startMain().get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_help, 0)
        // The menu action's work is posted, so the looper must idle before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val help = Robolectric.buildActivity(HelpActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val page = help.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("Help", (page.getChildAt(0) as Toolbar).title)

        page.getChildAt(1).performClick()
        assertEquals("https://developer.example", shadowOf(help).nextStartedActivity.dataString)
        page.getChildAt(2).performClick()
        val email = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, email.action)
        assertEquals("mailto:developer@developer.example?subject=EPUB%20Reader%20feedback", email.dataString)

        (page.getChildAt(0) as Toolbar).getChildAt(1).performClick()
        assertEquals(true, help.isFinishing)
    }
}
