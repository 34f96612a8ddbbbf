// Stand-in for the device: the Application Robolectric creates (robolectric.properties names it), so
// that the keystore stand-in is installed in every sandbox before the app's first Vault is used.
package com.ixviria.messenger

import android.app.Application

class StandInApplication : Application() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        super.onCreate()
    }
}
