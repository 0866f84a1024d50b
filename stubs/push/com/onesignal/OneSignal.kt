// Stand-in for the OneSignal push SDK, which isn't served here and gets its push id from OneSignal's
// servers. Only the members the app calls; the push id is made on this phone once the app id is set
// and kept in the app's preferences across launches.
package com.onesignal

import android.content.Context
import java.util.UUID

class OSDeviceState(val userId: String?)

object OneSignal {
    private var context: Context? = null
    private var appId: String? = null

    @JvmStatic
    fun initWithContext(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun setAppId(appId: String) {
        this.appId = appId
        val preferences = context?.getSharedPreferences("OneSignal", Context.MODE_PRIVATE) ?: return
        if (preferences.getString("userId", null) == null) {
            preferences.edit().putString("userId", UUID.randomUUID().toString()).apply()
        }
    }

    /** Null until the SDK has a context and an app id, like the SDK before its start. */
    @JvmStatic
    fun getDeviceState(): OSDeviceState? {
        if (appId == null) return null
        return OSDeviceState(context?.getSharedPreferences("OneSignal", Context.MODE_PRIVATE)?.getString("userId", null))
    }
}
