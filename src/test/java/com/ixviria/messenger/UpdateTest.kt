/*
 * Drives ApkUpdates against the test release feed. publish puts an APK and its JSON manifest into
 * feed.files, and the tests run check or install either directly or through the settings screen,
 * then read the outcome from ApkUpdates.status. check and install run under runBlocking, so status
 * is read only after they return.
 */
package com.ixviria.messenger

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J31: the release feed, the banner, the download checks and the installer's result. */
class UpdateTest : AppTest() {
    /**
     * Unless hash is given, the manifest carries the real SHA-256 of apk as lowercase hex, so the
     * content check passes. apkUrl is root plus the file name, so a different root changes only
     * the advertised URL and not where the file is kept.
     */
    private fun publish(apk: ByteArray, code: Int = 11, name: String = "1.0.5", packageName: String = "com.ixviria.messenger", hash: String? = null, root: String = BuildConfig.RELEASE_URL) {
        val sha = hash ?: MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        feed.files["VovaMessenger-Android-$name.apk"] = apk
        feed.files["messenger-android.json"] = json(
            "packageName" to packageName, "versionCode" to code, "versionName" to name,
            "apkUrl" to "${root}VovaMessenger-Android-$name.apk", "sha256" to sha, "size" to apk.size,
        ).toString().toByteArray()
    }

    /**
     * A manual check, run to completion on the test thread.
     */
    private fun check() = runBlocking { ApkUpdates.check(context, manual = true) { false } }

    @Test
    fun aManualCheckWithoutAReleaseSaysTheAppIsCurrentAndANewerOneShowsTheBanner() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
        click("Настройки")
        click("Настройки приложения")
        click("Проверить обновления")
        waitForText("Установлена последняя версия")
        publish("apk".toByteArray())
        click("Проверить обновления")
        waitForText("Доступна версия 1.0.5")
        // Without the right to install packages, the banner's button opens Android's settings for it.
        click("Обновить")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context as android.app.Application).nextStartedActivity.action)
    }

    @Test
    fun feedsForAnotherPackageOrHostAreRefusedAndAFailedCheckRetriesLater() {
        publish("apk".toByteArray(), packageName = "com.example.other")
        check()
        assertTrue(ApkUpdates.status.value is ApkUpdateState.Failed)
        publish("apk".toByteArray(), root = BuildConfig.RELEASE_URL.replace("127.0.0.1", "localhost"))
        check()
        assertTrue(ApkUpdates.status.value is ApkUpdateState.Failed)
        // After a failure the automatic check asks again in five minutes, not in six hours.
        publish("apk".toByteArray())
        runBlocking { ApkUpdates.check(context) { false } }
        assertTrue(ApkUpdates.status.value is ApkUpdateState.Failed)
        advance(5 * 60_000)
        runBlocking { ApkUpdates.check(context) { false } }
        assertTrue(ApkUpdates.status.value is ApkUpdateState.Available)
        // versionCode 10 is not above the installed build, so the result is Current rather than
        // Available.
        publish("apk".toByteArray(), code = 10)
        check()
        assertEquals(ApkUpdateState.Current, ApkUpdates.status.value)
        // A build above 10 is not offered its own release again.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 11
        publish("apk".toByteArray())
        check()
        assertEquals(ApkUpdateState.Current, ApkUpdates.status.value)
    }

    @Test
    fun aDownloadWithAWrongHashIsNotInstalled() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Sixty-four zeros form a well-formed hex digest that does not match the bytes, so the
        // download has to be rejected by its content and not by the manifest's format.
        publish("apk".toByteArray(), hash = "0".repeat(64))
        check()
        assertTrue(ApkUpdates.status.value is ApkUpdateState.Available)
        runBlocking { ApkUpdates.install(context) { true } }
        assertEquals(ApkUpdateState.Failed("Обновление не установлено. Проверьте соединение и попробуйте снова."), ApkUpdates.status.value)
    }

    @Test
    fun theInstallersResultReachesTheReceiver() {
        // The intent carries only the status extra of an installer result. advance runs before
        // status is read.
        context.sendBroadcast(Intent(context, ApkUpdateReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        advance()
        assertEquals(ApkUpdateState.Current, ApkUpdates.status.value)
    }
}
