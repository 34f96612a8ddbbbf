// Stand-in for the device: the Application Robolectric creates (robolectric.properties names it), so
// that the keystore stand-in is installed in every sandbox before the app's first Vault is used, and the
// microphone delivers at a phone's pace: Robolectric's AudioRecord answers every read at once, so a call's
// audio loop would flood the socket. Here a read gives at most the requested bytes per 20 ms, silence.
package com.ixviria.messenger

import android.app.Application
import org.robolectric.shadows.ShadowAudioRecord

class StandInApplication : Application() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        super.onCreate()
    }
}
