/*
 * Tests that drive sign-in, the profile and sync through MainActivity's toolbar menu and dialogs,
 * with real requests to the sign-in and sync services. Each test uses a new address from newEmail.
 * It reads the PINs that the sign-in service writes under stubDir/pins. It checks outcomes through
 * toasts, SyncService.isSignedIn and serverBooks. Clicks are followed by idling the main looper,
 * and work that finishes later is awaited with waitFor.
 */
package com.zalroria.epubreader

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the app keeps its settings in, so tests can read, clear or restore
     * the sign-in state there.
     */
    private val prefs get() = context.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)
    private val syncDone get() = context.getString(R.string.sync_done)

    @Before fun servers() = awaitStandIns()

    /**
     * nanoTime makes each address unique, so accounts made by earlier tests or runs never collide.
     */
    private fun newEmail(name: String) = "$name-${System.nanoTime()}@example.com"
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Idling the main looper runs the work the click posted before the test goes on.
     */
    private fun AlertDialog.press(button: Int) { getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The dialog's custom view is a LinearLayout whose EditText children, in order, are the form
     * fields: for login, the email and then the password.
     */
    private fun AlertDialog.fields() = (shadowOf(this).view as LinearLayout).let { layout -> (0 until layout.childCount).mapNotNull { layout.getChildAt(it) as? EditText } }
    private fun menu(main: MainActivity, id: Int) { main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); shadowOf(Looper.getMainLooper()).idle() }
    private fun awaitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    private fun login(main: MainActivity, email: String, password: String = "") {
        // Resetting first keeps a toast left over from an earlier step from satisfying awaitToast.
        ShadowToast.reset()
        menu(main, R.id.nav_profile)
        val dialog = latestDialog()
        // With the default empty password, the login asks for a PIN, which requestPin relies on.
        dialog.fields()[0].setText(email); dialog.fields()[1].setText(password)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
    }

    private fun pinOf(email: String) = File(stubDir, "pins/$email")
    /**
     * Ready once the PIN file exists and the latest dialog's view is a bare EditText, which is the
     * PIN entry dialog.
     */
    private fun requestPin(main: MainActivity, email: String) { login(main, email); waitFor { pinOf(email).isFile && shadowOf(latestDialog()).view is EditText } }
    private fun enterPin(pin: String) { (shadowOf(latestDialog()).view as EditText).setText(pin); latestDialog().press(AlertDialog.BUTTON_POSITIVE) }

    private fun signInByPin(main: MainActivity, email: String) {
        requestPin(main, email)
        enterPin(pinOf(email).readText())
        awaitToast(syncDone)
    }

    /**
     * The reading records that the sync server holds for the signed-in account.
     */
    private fun serverBooks(): JSONArray? {
        // The request carries the stored oauth_email and oauth_token, so it reads the records of
        // whichever account is signed in now.
        val body = JSONObject().put("action", "read").put("email", prefs.getString("oauth_email", "")).put("token", prefs.getString("oauth_token", ""))
            .put("appId", "YOUR_APP_ID").put("keyName", "reading-sync")
        val request = Request.Builder().url("https://api.readersync.example/appdata").post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        // Any status other than 200 gives null. On 200 the test returns the books array under
        // value.
        return LegacyTls.client(context).newCall(request).execute().use { if (it.code() == 200) JSONObject(it.body()!!.string()).getJSONObject("value").getJSONArray("books") else null }
    }

    @Test fun signInByPinWithResend() {
        val email = newEmail("pin")
        val main = startMain().get()
        requestPin(main, email)
        val first = latestDialog()
        val pin = pinOf(email).readText()
        // The neutral button asks for a new PIN. The wait needs both a new dialog and a changed
        // PIN file, so the old PIN can't be entered by mistake.
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { latestDialog() != first && pinOf(email).readText() != pin }
        enterPin(pinOf(email).readText())
        awaitToast(syncDone)
        assertTrue(SyncService.isSignedIn(context))
    }

    @Test fun signInWithEmailAndPassword() {
        val email = newEmail("password")
        val main = startMain().get()
        signInByPin(main, email)
        OAuthApi.setPassword(context, email, "secret", null, false)
        // Dropping the token and the authenticated flag signs this install out while the password
        // stays set for the account, so the next login must use it.
        prefs.edit().remove("oauth_token").putBoolean("oauth_authenticated", false).commit()

        login(main, email, "wrong")
        awaitToast("Email or password is incorrect.")
        assertFalse(SyncService.isSignedIn(context))
        login(main, email, "secret")
        awaitToast(syncDone)
        assertTrue(SyncService.isSignedIn(context))
    }

    @Test fun anEmailWithoutAtAndAShortPasswordAreRefused() {
        val main = startMain().get()
        login(main, "reader.example.com", "secret")
        // The address without @ is refused at once, with no wait. The short password's toast comes
        // later and is awaited.
        assertEquals("Enter a valid email address", ShadowToast.getTextOfLatestToast())
        login(main, newEmail("short"), "abc")
        awaitToast("Password must be at least 4 characters.")
        assertFalse(SyncService.isSignedIn(context))
    }

    @Test fun theSignInServiceRefusalsShowTheirMessages() {
        val email = newEmail("refused")
        val main = startMain().get()
        requestPin(main, email)
        // Adds 1 to the real PIN modulo a million and pads the result to six digits, so the PIN is
        // always wrong: 999999 becomes 000000.
        enterPin("%06d".format((pinOf(email).readText().toInt() + 1) % 1_000_000))
        awaitToast("Sign-in session or PIN is invalid.")
        // After the PIN that requestPin already asked for, four more requests are accepted and the
        // next one is refused with the wait message.
        repeat(4) { OAuthApi.sendPin(context, email) }
        assertEquals("Please wait up to 5 minutes before requesting another code.", assertThrows(IllegalStateException::class.java) { OAuthApi.sendPin(context, email) }.message)
        // A password login for an account that has no password yet is refused with this message.
        login(main, email, "secret")
        awaitToast("Password already exists or has not been created yet.")
        assertFalse(SyncService.isSignedIn(context))
    }

    @Test fun theProfileCreatesThenChangesThePasswordAndSignsOut() {
        val email = newEmail("profile")
        val main = startMain().get()
        signInByPin(main, email)
        // The first pass creates a password (entry and confirmation). The second changes it (old,
        // new, confirmation). The profile's first item reads create until a password exists, and
        // change after that.
        for ((item, fields) in listOf(context.getString(R.string.create_password) to listOf("first", "first"), context.getString(R.string.change_password) to listOf("first", "second", "second"))) {
            menu(main, R.id.nav_profile)
            waitFor { runCatching { shadowOf(latestDialog()).items[0] == item }.getOrDefault(false) }
            assertTrue(shadowOf(latestDialog()).message.toString().startsWith("Email: $email\nDevice: Ebooks ("))
            shadowOf(latestDialog()).clickOnItem(0)
            latestDialog().fields().zip(fields).forEach { (field, text) -> field.setText(text) }
            latestDialog().press(AlertDialog.BUTTON_POSITIVE)
            awaitToast("Password saved")
        }
        OAuthApi.passwordLogin(context, email, "second") // refused unless the change took

        menu(main, R.id.nav_profile)
        // The profile list with two items; its second item signs out.
        waitFor { runCatching { shadowOf(latestDialog()).items.size == 2 }.getOrDefault(false) }
        shadowOf(latestDialog()).clickOnItem(1)
        assertFalse(SyncService.isSignedIn(context))
    }

    @Test fun syncRunsFromTheMenuPullToRefreshAtStartAndTheReaderOrSaysItIsNotSignedIn() {
        val main = startMain().get()
        menu(main, R.id.nav_sync)
        // Without a sign-in, the sync item only toasts, and it does so synchronously.
        assertEquals(context.getString(R.string.not_signed_in), ShadowToast.getTextOfLatestToast())

        signInByPin(main, newEmail("sync"))
        val reader = openReader(importBook(main, epub(temp.newFile("Synced.epub")))).get()
        ShadowToast.reset()
        menu(main, R.id.nav_sync)
        awaitToast(syncDone)
        // One record on the server, for the one book opened.
        assertEquals(1, serverBooks()!!.length())

        ShadowToast.reset()
        // The host draws no frames, so the pull's spinner never ends its animation, which calls
        // the listener: it is called here as that end would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(main.findViewById(R.id.reading_refresh), "mListener").onRefresh()
        awaitToast(syncDone)

        ShadowToast.reset()
        // A new MainActivity syncs on start while signed in.
        startMain()
        awaitToast(syncDone)

        ShadowToast.reset()
        val web = reader.findViewById<android.webkit.WebView>(R.id.book_webview)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "books://page/4/9")
        reader.findViewById<View>(R.id.book_sync).performClick()
        awaitToast(syncDone)
        assertEquals(4, serverBooks()!!.getJSONObject(0).getInt("pageIndex"))
    }

    @Test fun twoInstallsOfOneAccountGetEachOthersPositionAndBookmarks() {
        val email = newEmail("installs")
        val source = epub(temp.newFile("Shared.epub"))
        val first = startMain().get()
        signInByPin(first, email)
        val reader = openReader(importBook(first, source))
        val web = reader.get().findViewById<android.webkit.WebView>(R.id.book_webview)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "books://nextchapter")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "books://page/3/6")
        reader.pause()
        ShadowToast.reset()
        menu(first, R.id.nav_sync)
        awaitToast(syncDone)
        // Snapshot of the first install's preferences and files, restored later so that install
        // runs again.
        val firstPrefs = prefs.all
        val firstFiles = temp.newFolder("first-install")
        context.filesDir.copyRecursively(firstFiles)

        // Clearing the preferences and files makes a fresh second install of the same account on
        // this device.
        prefs.edit().clear().commit(); context.filesDir.deleteRecursively(); context.filesDir.mkdirs()
        val second = startMain().get()
        signInByPin(second, email)
        val opened = importBook(second, source)
        // The nextchapter and page/3/6 moves on the first install reach the second install's
        // import through the server: chapter index 1, page 3.
        assertEquals(1, JSONObject(opened.getStringExtra(BookViewActivity.EXTRA_BOOK)!!).getInt("chapterIndex"))
        assertEquals(3, JSONObject(opened.getStringExtra(BookViewActivity.EXTRA_BOOK)!!).getInt("pageIndex"))
        openReader(opened).get().findViewById<View>(R.id.book_add_bookmark).performClick()
        // The bookmark is uploaded without a sync press, so the test polls the server until it
        // appears.
        waitFor { serverBooks()!!.getJSONObject(0).getJSONArray("bookmarks").length() == 1 }

        // Only String, Boolean and Long values are put back; values of other types in the snapshot
        // are dropped.
        prefs.edit().clear().apply { firstPrefs.forEach { (key, value) -> when (value) { is String -> putString(key, value); is Boolean -> putBoolean(key, value); is Long -> putLong(key, value) } } }.commit()
        context.filesDir.deleteRecursively(); firstFiles.copyRecursively(context.filesDir)
        ShadowToast.reset()
        startMain()
        awaitToast(syncDone)
        // After the first install's start-up sync, its library.json holds the bookmark made on the
        // second install: pageIndex 3 and chapterIndex 1 read "3 of chapter 2".
        val book = JSONArray(File(context.filesDir, "library.json").readText()).getJSONObject(0)
        assertEquals("3 of chapter 2", "${book.getJSONArray("bookmarks").getJSONObject(0).getInt("pageIndex")} of chapter ${book.getJSONArray("bookmarks").getJSONObject(0).getInt("chapterIndex") + 1}")
    }
}
