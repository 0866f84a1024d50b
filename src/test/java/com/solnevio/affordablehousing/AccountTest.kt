/*
 * Robolectric tests that fill in and submit the sign-in and create-account screens against the
 * HTTPS server in Backend. They then inspect what the screens and Backend recorded: toasts,
 * started activities, field errors, SignInState preferences, stored accounts and the request log.
 * setUp calls start, which returns early when a server is already running, and makes AsyncTasks
 * run inline. After that, one click followed by one main-looper idle in submit completes a whole
 * request and its reply. account seeds Backend through answer directly, bypassing the app.
 */
package com.solnevio.affordablehousing

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import backend.Backend
import com.onesignal.OneSignal
import com.solnevio.affordablehousing.Activities.CreateAccountActivity
import com.solnevio.affordablehousing.Activities.LoginActivity
import com.solnevio.affordablehousing.Activities.MainActivity
import com.solnevio.affordablehousing.HelperCLass.ProfileData
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

/** Sign in, create account and the signed-in start, through the screens and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Preferences are read from the same application instance the activities write to.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same preferences file in which the screens keep the signed-in flag, the name and
     * the id.
     */
    private val signInState = app.getSharedPreferences("SignInState", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Backend.start()
        // This executor runs each task immediately on the caller, so an AsyncTask's background
        // work happens inside the click.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    }

    /** Fills the screen's fields in order, clicks [button] and lets the script's answer arrive. */
    private fun <T : android.app.Activity> submit(screen: Class<T>, button: Int, vararg fields: Pair<Int, String>): T {
        // setup drives the activity through create, start and resume, so its views and listeners
        // exist before the fields are filled.
        val activity = Robolectric.buildActivity(screen).setup().get()
        // Pairs are applied in the given order; the !! fails the test if an id is absent from the
        // screen's layout.
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id)!!.setText(text) }
        activity.findViewById<View>(button)!!.performClick()
        // Runs the main-thread work posted by the task, such as its completion, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun signIn(email: String, password: String) =
        submit(LoginActivity::class.java, R.id.loginButton, R.id.userid to email, R.id.password to password)

    private fun create(name: String, email: String, password: String, contact: String) =
        submit(CreateAccountActivity::class.java, R.id.createAccountNow, R.id.fullname to name,
            R.id.emailID to email, R.id.newpassword to password, R.id.contact1 to contact)

    /**
     * Calls answer directly, with no HTTP request and no log entry, so the account exists before
     * any screen runs. approved = false leaves it awaiting approval, so a sign-in with it gets Not
     * Approved.
     */
    private fun account(name: String, email: String, password: String, approved: Boolean = true) {
        Backend.answer("createaccount.php", mapOf("fullname" to name, "email" to email, "password" to password))
        if (approved) Backend.approve(email)
    }

    @Test
    fun createAccountStoresItAndOpensLogin() {
        // An empty contact passes validation, while the eight-digit one in
        // createAccountFlagsFieldsInOrder is flagged.
        val screen = create("Ann Lee", "ann@example.com", "secret", "")
        assertEquals("Account created successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals("Ann Lee", Backend.accounts.getValue("ann@example.com").fullname)
        // The log holds each request's method and URI, so this shows the password was not sent in
        // the query string.
        assertFalse(Backend.log.any { "secret" in it })

        // The same email again makes Backend answer Email Exists, and no screen is started.
        val again = create("Ann Other", "ann@example.com", "other", "")
        assertEquals("Email ID is already registered.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun createAccountWithTheBackendDownIsNoSuccess() {
        // With the server stopped the request cannot connect, which gives the generic failure
        // toast. The server is restarted before the asserts, so it is running even if one of them
        // fails.
        Backend.stop()
        val screen = create("Al Bo", "al@example.com", "secret", "")
        Backend.start()
        assertEquals("Something Went Wrong", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun createAccountFlagsFieldsInOrder() {
        val field = { screen: CreateAccountActivity, id: Int -> screen.findViewById<EditText>(id)!!.error?.toString() }
        // Each call fills one more field, so the next rule is the first to fail: name, then email,
        // then password, then contact number.
        var screen = create("", "", "", "")
        assertEquals("Enter fullname to continue", field(screen, R.id.fullname))
        screen = create("Bo", "", "", "")
        assertEquals("Enter email ID to continue", field(screen, R.id.emailID))
        screen = create("Bo", "bo@example.com", "", "")
        assertEquals("Enter password to continue", field(screen, R.id.newpassword))
        screen = create("Bo", "bo@example.com", "pw", "12345678")
        assertEquals("Enter correct contact no. to continue", field(screen, R.id.contact1))
        // None of the rejected forms reached Backend, and none of them produced a toast.
        assertFalse("bo@example.com" in Backend.accounts)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun signInStoresTheCustomerAndOpensMain() {
        account("Cy Dee", "cy@example.com", "pw1")
        val login = signIn("cy@example.com", "pw1")
        // Ids are assigned as accounts.size + 1 when an account is created, so the id is read from
        // the stored account rather than assumed.
        val id = Backend.accounts.getValue("cy@example.com").id
        assertEquals("Sign In Successful", ShadowToast.getTextOfLatestToast())
        assertTrue(signInState.getBoolean("isSignIn", false))
        assertEquals("Cy Dee", signInState.getString("name", null))
        assertEquals(id, signInState.getInt("id", 0))
        // ProfileData.customerprofile.profileData must carry the same id as the preferences.
        assertEquals(id, ProfileData.customerprofile.profileData.getInt("id"))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The progress bar is hidden again once the reply has been handled.
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBarLogin)!!.visibility)
        assertFalse(Backend.log.any { "pw1" in it })
    }

    @Test
    fun signInRefusalsToast() {
        // Backend checks the password before approval, so the correct password gives Not Approved
        // and a wrong one gives Wrong Credentials.
        account("Di Eve", "di@example.com", "pw2", approved = false)
        signIn("di@example.com", "pw2")
        assertEquals("Account is yet Not Approved by Admin", ShadowToast.getTextOfLatestToast())
        val login = signIn("di@example.com", "wrong")
        assertEquals("No Customer Found With this Id or Credentials is Wrong", ShadowToast.getTextOfLatestToast())
        assertFalse(signInState.getBoolean("isSignIn", false))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun signInFlagsEmptyFieldsAndSendsNothing() {
        // An empty email is flagged before the password is checked. Neither case shows a toast or
        // leaves the progress bar visible.
        var login = signIn("", "pw")
        assertEquals("Enter email Id to Continue", login.findViewById<EditText>(R.id.userid)!!.error.toString())
        login = signIn("someone@example.com", "")
        assertEquals("Enter password to Continue", login.findViewById<EditText>(R.id.password)!!.error.toString())
        assertNull(ShadowToast.getLatestToast())
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBarLogin)!!.visibility)
    }

    @Test
    fun signedInMainStartUploadsPushIdAndStartsSession() {
        // Sign-in stores isSignIn true, so the MainActivity built next starts in its signed-in
        // state.
        account("Ed Fox", "ed@example.com", "pw3")
        signIn("ed@example.com", "pw3")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The idle lets the push-id upload finish, so Backend has set pushId before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val customer = Backend.accounts.getValue("ed@example.com")
        // The pushId that updatetoken.php stored from its oid field must be the device's OneSignal
        // user id.
        assertEquals(OneSignal.getDeviceState()!!.userId, customer.pushId)
        // The session URL carries the name URL-encoded, with the space as %20, followed by the
        // account's id.
        assertEquals("https://portal-app.example/webapp/mobileapp/AppScripts/startsession.php?name=Ed%20Fox&id=${customer.id}",
            shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
