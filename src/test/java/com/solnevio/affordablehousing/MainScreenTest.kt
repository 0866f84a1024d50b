/*
 * Robolectric tests of MainActivity's WebView screen and of the links between screens, with the
 * tests calling the WebView clients, listeners and history directly instead of a real page doing
 * so. main stores the SignInState flag before building MainActivity, because the menus depend on
 * it. open idles the main looper after setup, so work posted during start has run. Loaded pages
 * are checked through the shadow's lastLoadedUrl. Started intents are taken one at a time from the
 * shadow's queue. As in the account tests, setUp starts Backend and runs AsyncTasks inline.
 */
package com.solnevio.affordablehousing

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import backend.Backend
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solnevio.affordablehousing.Activities.CreateAccountActivity
import com.solnevio.affordablehousing.Activities.LoginActivity
import com.solnevio.affordablehousing.Activities.MainActivity
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

/** The screen links and the main screen's jobs, with the tests playing the WebView host's part. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Base of every portal page the assertions compare against, with the page name appended, as in
     * portal + "index.php".
     */
    private val portal = "https://portal-app.example/webapp/mobileapp/"

    @Before
    fun setUp() {
        Backend.start()
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    }

    /**
     * Passing in the intent that another screen started checks the next screen the way it would
     * actually open.
     */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun main(signedIn: Boolean = false): MainActivity {
        // commit writes the flag before onCreate reads it; false is written explicitly as well, so
        // guest tests set their state too.
        app.getSharedPreferences("SignInState", Context.MODE_PRIVATE).edit().putBoolean("isSignIn", signedIn).commit()
        return open(MainActivity::class.java)
    }

    /**
     * nextStartedActivity removes the intent it returns, so a second call gets the next intent or
     * null.
     */
    private fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
    private fun Activity.startedScreen() = started()?.component?.className
    private fun MainActivity.webView() = shadowOf(findViewById<WebView>(R.id.webView)!!)

    @Test
    fun screenLinksOpenTheirScreens() {
        val login = open(LoginActivity::class.java)
        login.findViewById<View>(R.id.skipsignin)!!.performClick()
        // The skip link's intent is reused to open MainActivity, which then loads the portal's
        // index page.
        val skip = login.started()!!
        assertEquals(MainActivity::class.java.name, skip.component!!.className)
        assertEquals(portal + "index.php", open(MainActivity::class.java, skip).webView().lastLoadedUrl)
        login.findViewById<View>(R.id.createAccount)!!.performClick()
        assertEquals(CreateAccountActivity::class.java.name, login.startedScreen())
        login.findViewById<View>(R.id.forgotpassword)!!.performClick()
        // Forgot password opens MainActivity with the forgot-password form, on a different base
        // address than portal.
        val forgot = open(MainActivity::class.java, login.started())
        assertEquals("https://portal.example/webapp/mobileapp/forgotpassword.php", forgot.webView().lastLoadedUrl)
        // Back on the login screen starts MainActivity.
        login.onBackPressed()
        assertEquals(MainActivity::class.java.name, login.startedScreen())

        val create = open(CreateAccountActivity::class.java)
        create.findViewById<View>(R.id.signInButton)!!.performClick()
        assertEquals(LoginActivity::class.java.name, create.startedScreen())
    }

    @Test
    fun searchLoadsResultsAndFlagsShortTerms() {
        val main = main()
        val search = main.findViewById<EditText>(R.id.searchProperty)!!
        // An empty search and a two-letter one each set their own error, and neither changes the
        // loaded page.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("Enter property name to search", search.error.toString())
        search.setText("ab")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("Enter atleast 3 character to search properties", search.error.toString())
        assertEquals(portal + "index.php", main.webView().lastLoadedUrl)
        search.setText("two bed")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search text is URL-encoded into the query, so the space in two bed becomes %20.
        assertEquals(portal + "index.php?submitsearch=true&search=two%20bed", main.webView().lastLoadedUrl)
        search.setText("flat")
        // The searchNow button runs the same search as the keyboard action.
        main.findViewById<View>(R.id.searchNow)!!.performClick()
        assertEquals(portal + "index.php?submitsearch=true&search=flat", main.webView().lastLoadedUrl)
    }

    @Test
    fun bottomNavigationLoadsPagesOrLogin() {
        val guest = main()
        val guestNav = guest.findViewById<BottomNavigationView>(R.id.bottomNavView)!!
        // Guests get no orders item and signed-in users no login item, so the flag decides the
        // menu's contents.
        assertNull(guestNav.menu.findItem(R.id.navOrders))
        // performIdentifierAction selects the item as a tap would.
        guestNav.menu.performIdentifierAction(R.id.navPastProjects, 0)
        assertEquals(portal + "past_properties.php", guest.webView().lastLoadedUrl)
        guestNav.menu.performIdentifierAction(R.id.navLogin, 0)
        assertEquals(LoginActivity::class.java.name, guest.startedScreen())

        val customer = main(signedIn = true)
        val nav = customer.findViewById<BottomNavigationView>(R.id.bottomNavView)!!
        assertNull(nav.menu.findItem(R.id.navLogin))
        nav.menu.performIdentifierAction(R.id.navOrders, 0)
        assertEquals(portal + "myorders.php", customer.webView().lastLoadedUrl)
        nav.menu.performIdentifierAction(R.id.navHome, 0)
        assertEquals(portal + "index.php", customer.webView().lastLoadedUrl)
    }

    @Test
    fun optionsMenuLoadsPagesAndLogsOut() {
        // Log out appears only in the signed-in toolbar menu.
        assertNull(main().findViewById<Toolbar>(R.id.my_toolbar)!!.menu.findItem(R.id.menuLogOut))
        val main = main(signedIn = true)
        assertNotNull(main.findViewById<Toolbar>(R.id.my_toolbar)!!.menu.findItem(R.id.menuLogOut))
        // clickMenuItem returns whether the item was handled, and each item must load its page in
        // the same WebView.
        mapOf(R.id.menuAboutUs to "about_us.php", R.id.menuCP to "changepassword.php", R.id.menuContactUs to "contact_us.php",
            R.id.menuPastProjects to "past_properties.php", R.id.menuHome to "index.php").forEach { (item, page) ->
            assertTrue(shadowOf(main).clickMenuItem(item))
            assertEquals(portal + page, main.webView().lastLoadedUrl)
        }
        // Logging out clears the flag, shows a toast, starts LoginActivity and finishes
        // MainActivity.
        shadowOf(main).clickMenuItem(R.id.menuLogOut)
        assertFalse(app.getSharedPreferences("SignInState", Context.MODE_PRIVATE).getBoolean("isSignIn", true))
        assertEquals("Sign Out Successful", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, main.startedScreen())
        assertTrue(main.isFinishing)
    }

    /**
     * A minimal GET request that carries only its URL and whether it targets the main frame.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pagesShowProgressAndToolbar() {
        val main = main()
        val view = main.findViewById<WebView>(R.id.webView)!!
        val client = main.webView().webViewClient
        val progress = main.findViewById<View>(R.id.progressBarMain)!!
        val toolbar = main.findViewById<View>(R.id.my_toolbar)!!
        // Portal links are taken over: true tells the WebView not to load the URL itself, and the
        // client loads it instead.
        assertTrue(client.shouldOverrideUrlLoading(view, portal + "about_us.php"))
        assertEquals(portal + "about_us.php", main.webView().lastLoadedUrl)
        // Pages other than index show the progress bar while loading and hide the toolbar when
        // done. Index keeps the progress bar hidden and shows the toolbar again.
        client.onPageStarted(view, portal + "about_us.php", null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(view, portal + "about_us.php")
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.GONE, toolbar.visibility)
        client.onPageStarted(view, portal + "index.php", null)
        assertEquals(View.GONE, progress.visibility)
        client.onPageFinished(view, portal + "index.php")
        assertEquals(View.VISIBLE, toolbar.visibility)
        // An HTTP error on a subresource leaves the page alone, while one on the main frame sends
        // the view back to index.
        client.onReceivedHttpError(view, request(portal + "icon.png", mainFrame = false), null)
        assertEquals(portal + "about_us.php", main.webView().lastLoadedUrl)
        client.onReceivedHttpError(view, request(portal + "about_us.php", mainFrame = true), null)
        assertEquals(portal + "index.php", main.webView().lastLoadedUrl)
    }

    @Test
    fun pagesHandOverToScreensAndApps() {
        val main = main(signedIn = true)
        val view = main.findViewById<WebView>(R.id.webView)!!
        val client = main.webView().webViewClient
        // Each page starts and then finishes, and its screen or app opens once.
        for ((page, screen) in listOf("logincustomer.php" to LoginActivity::class.java, "register.php" to
                CreateAccountActivity::class.java, "AppScripts/destroysession.php" to LoginActivity::class.java)) {
            client.onPageStarted(view, portal + page, null)
            client.onPageFinished(view, portal + page)
            // destroysession.php also clears the signed-in flag, which is checked after the loop.
            assertEquals(screen.name, main.startedScreen())
            assertNull(main.started())
        }
        // Exactly one toast was shown across the three hand-overs.
        assertFalse(app.getSharedPreferences("SignInState", Context.MODE_PRIVATE).getBoolean("isSignIn", true))
        assertEquals(1, ShadowToast.shownToastCount())

        // Finishing past_properties.php makes it the last loaded page, and the outside links below
        // must leave it in place.
        client.onPageFinished(view, portal + "past_properties.php")
        // Messaging and phone links leave the app as ACTION_VIEW intents. They are compared
        // through toString because Intent does not override equals.
        for (link in listOf("https://wa.me/15550100", "tel:15550100")) {
            client.onPageStarted(view, link, null)
            client.onPageFinished(view, link)
            assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(link)).toString(), main.started().toString())
            assertNull(main.started())
            assertEquals(portal + "past_properties.php", main.webView().lastLoadedUrl)
        }
    }

    @Test
    fun downloadsBecomeDownloadManagerRequests() {
        val main = main()
        val url = "https://portal-app.example/files/brochure.pdf"
        // The cookie stored for the file's URL must be copied into the request's cookie header.
        android.webkit.CookieManager.getInstance().setCookie(url, "session=42")
        // The file name used as the title comes from the content disposition, and the last
        // argument is the content length.
        main.webView().downloadListener.onDownloadStart(url, "TestAgent", "attachment; filename=brochure.pdf", "application/pdf", 10)
        val manager = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("brochure.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "cookie" && it.second == "session=42" })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })
        // The second-to-last segment of the destination path is the public Downloads directory,
        // and the last segment is the file.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, request.destination.pathSegments.let { it[it.size - 2] })
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())
    }

    /** Stands in for the WebView provider's part of parseResult, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        /**
         * parseResult is a static method, so the shadow must supply it as a JvmStatic companion
         * function. It returns the picked URI only for RESULT_OK with data; a cancel or missing
         * data gives null.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileInputOpensChooserAndHandsBackThePick() {
        val main = main()
        val view = main.findViewById<WebView>(R.id.webView)!!
        val chrome = main.webView().webChromeClient
        // Parameters asking for a single file of any type.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val picked = mutableListOf<Array<Uri>?>()
        // Returning true means the client holds the callback, which must then receive exactly one
        // result.
        assertTrue(chrome.onShowFileChooser(view, ValueCallback { picked.add(it) }, params))
        val chooser = shadowOf(main).nextStartedActivityForResult
        // The chooser is started for result with request code 100, and its result is delivered
        // back with that same intent.
        assertEquals(100, chooser.requestCode)
        val file = Uri.parse("content://documents/plan.pdf")
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked.single()!!.toList())

        // checkActivities makes starting an unresolvable intent throw, so the chooser cannot open.
        // The client then returns false, shows a toast and leaves uploadMessage null.
        shadowOf(app).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(view, ValueCallback { picked.add(it) }, params))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
        assertNull(main.uploadMessage)
    }

    @Test
    fun javaScriptAlertsShowAsToasts() {
        val main = main()
        var confirmed = false
        // confirmed records the JsResult's result flag, so the assert below shows the alert was
        // confirmed.
        val result = JsResult { confirmed = it.result }
        assertTrue(main.webView().webChromeClient.onJsAlert(null, portal + "index.php", "Booking saved", result))
        assertEquals("Booking saved", ShadowToast.getTextOfLatestToast())
        assertTrue(confirmed)
    }

    @Test
    fun backGoesBackInThePortalHistory() {
        val main = main()
        // The WebView host records the pages it has shown.
        main.webView().pushEntryToHistory(portal + "index.php")
        main.webView().pushEntryToHistory(portal + "about_us.php")
        main.onBackPressed()
        assertEquals(1, main.webView().goBackInvocations)
        assertFalse(main.isFinishing)
    }
}
