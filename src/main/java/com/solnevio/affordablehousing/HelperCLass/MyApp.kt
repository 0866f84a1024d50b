/*
 * Initializes the OneSignal push SDK once when the application process starts, printing and
 * swallowing any exception so startup continues.
 */
package com.solnevio.affordablehousing.HelperCLass

import android.app.Application
import com.onesignal.OneSignal

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        try {
            OneSignal.initWithContext(this)
            OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
        }
        catch (e :Exception)
        {
            e.printStackTrace()
        }


    }

}
