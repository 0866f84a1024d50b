/*
 * Checks the app's start without the backend. The application must be MyApp, OneSignal must
 * already report a user id, and the manifest's launcher intent must resolve to LoginActivity. With
 * no sign-in state the login form shows, the progress bar is hidden and nothing else starts. With
 * isSignIn stored as true, building LoginActivity immediately starts MainActivity.
 */
package com.solnevio.affordablehousing

import android.content.Context
import android.view.View
import android.widget.EditText
import com.onesignal.OneSignal
import com.solnevio.affordablehousing.Activities.LoginActivity
import com.solnevio.affordablehousing.Activities.MainActivity
import com.solnevio.affordablehousing.HelperCLass.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherOpensTheLoginForm() {
        assertTrue(app is MyApp)
        assertNotNull(OneSignal.getDeviceState()!!.userId)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<EditText>(R.id.userid)!!.visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBarLogin)!!.visibility)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun signedInLaunchGoesOnToMain() {
        // commit writes synchronously, so the flag is stored before the activity's create step
        // reads it.
        app.getSharedPreferences("SignInState", Context.MODE_PRIVATE).edit().putBoolean("isSignIn", true).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
