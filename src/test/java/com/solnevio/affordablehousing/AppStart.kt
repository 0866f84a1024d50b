package com.solnevio.affordablehousing

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start, outside the normal test run (README: mvn -B -q test -Dtest=AppStart): with the
 * backend stand-in serving, opens the manifest's launcher activity the way the launcher does and
 * prints each visible view of its screen with its text or hint.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Backend.start()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        println("${app.javaClass.simpleName} started ${launcher.simpleName}:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (!view.isShown) return
        if (view.id != View.NO_ID && view !is ViewGroup) {
            val words = (view as? TextView)?.let { if (it.text.isNullOrEmpty()) "hint: ${it.hint}" else "\"${it.text}\"" }
            println("  ${view.resources.getResourceEntryName(view.id)} (${view.javaClass.simpleName}) ${words ?: ""}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
