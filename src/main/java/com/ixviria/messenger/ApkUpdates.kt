/*
 * Checks a release feed for a newer build of this app, downloads and verifies its APK, and submits
 * it to PackageInstaller, publishing progress through the status StateFlow. check and install both
 * take the Mutex with tryLock, so an overlapping call returns at once instead of waiting. check
 * loads the feed and then may call installLocked, which runs download, verification and submit in
 * that order. The install result arrives later in receive, which clears pendingSession; while a
 * session is pending, check and install return early. The fields release, pendingSession,
 * nextCheckAt and autoAttemptedRelease carry state between these calls.
 */
package com.ixviria.messenger

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object ApkUpdates {
  private const val releaseRoot = BuildConfig.RELEASE_URL
  /**
   * 160 MiB, or 167,772,160 bytes, is the largest size the feed may declare.
   */
  private const val maxApkSize = 160L * 1024 * 1024
  /**
   * Six hours is 21,600,000 ms, compared against elapsedRealtime so changes to the wall clock do
   * not matter.
   */
  private const val checkInterval = 6 * 60 * 60 * 1000L
  private const val retryInterval = 5 * 60 * 1000L

  /**
   * The host and port of this URL are the ones the feed's apkUrl must match in loadRelease.
   */
  private val feed: HttpUrl = "${releaseRoot}messenger-android.json".toHttpUrl()

  /**
   * Redirects are not followed, so a 3xx reply is not successful and both fetches throw
   * IOException. callTimeout covers the whole call including the body, so a full APK must arrive
   * within three minutes.
   */
  private val client = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .callTimeout(3, TimeUnit.MINUTES)
    .build()

  private val lock = Mutex()
  private val state = MutableStateFlow<ApkUpdateState>(ApkUpdateState.Idle)
  /**
   * The id of a session created by submit and not yet resolved by receive.
   */
  private var pendingSession: Int? = null
  /**
   * Kept across checks, so a failed periodic check still shows Available for a release found
   * earlier.
   */
  private var release: ApkRelease? = null
  /**
   * Zero makes the first automatic check run at once.
   */
  private var nextCheckAt = 0L
  /**
   * The versionCode already tried; check will not auto-install the same code again, but install
   * ignores this field.
   */
  private var autoAttemptedRelease: Long? = null

  val status: StateFlow<ApkUpdateState> = state.asStateFlow()

  /**
   * manual forces a fetch and shows Working, Current or Failed, while an automatic call fetches
   * only when due and keeps Idle. For example, now=1,000,000 with nextCheckAt=0 fetches, and
   * success sets nextCheckAt to 22,600,000.
   */
  suspend fun check(context: Context, manual: Boolean = false, canInstall: () -> Boolean) {
    // Skip when another check or install is already running.
    if (!lock.tryLock()) return
    try {
      // A return inside try still runs the finally block, so the lock is released.
      if (pendingSession != null) return
      val now = SystemClock.elapsedRealtime()
      if (manual || now >= nextCheckAt) {
        if (manual) state.value = ApkUpdateState.Working("Проверяем обновления…")
        // Replaced on every successful fetch: a 404 or a versionCode not above the installed one
        // clears it. With installed 41, a feed of 42 is kept and 41 becomes null.
        release = try {
          // Only releases newer than the installed build are offered.
          withContext(Dispatchers.IO) { loadRelease() }
            ?.takeIf { it.code > context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }
        } catch (e: IOException) {
          checkFailed(manual, now)
          return
        } catch (e: IllegalArgumentException) {
          checkFailed(manual, now)
          return
        } catch (e: JSONException) {
          checkFailed(manual, now)
          return
        }
        nextCheckAt = now + checkInterval
        state.value = release?.let { ApkUpdateState.Available(it) }
          ?: if (manual) ApkUpdateState.Current else ApkUpdateState.Idle
      }
      // Also reached when no fetch was due, so a release found earlier can trigger an automatic
      // install on a later call.
      val candidate = release ?: return
      if (autoAttemptedRelease != candidate.code &&
        context.packageManager.canRequestPackageInstalls() &&
        canInstall()
      ) {
        installLocked(context, candidate, canInstall)
      }
    } finally {
      lock.unlock()
    }
  }

  /**
   * Schedules a retry, e.g. now=1,000,000 gives 1,300,000, and leaves any known release in place.
   */
  private fun checkFailed(manual: Boolean, now: Long) {
    nextCheckAt = now + retryInterval
    state.value = if (manual) {
      ApkUpdateState.Failed("Не удалось проверить обновления. Попробуйте ещё раз.")
    } else {
      release?.let { ApkUpdateState.Available(it) } ?: ApkUpdateState.Idle
    }
  }

  /**
   * The user-driven path reuses the known release without fetching and without checking
   * autoAttemptedRelease.
   */
  suspend fun install(context: Context, canInstall: () -> Boolean) {
    if (!lock.tryLock()) return
    try {
      val candidate = release ?: return
      if (pendingSession != null || !context.packageManager.canRequestPackageInstalls()) return

      installLocked(context, candidate, canInstall)
    } finally {
      lock.unlock()
    }
  }

  /**
   * The caller must hold lock. canInstall is asked again after the download, since conditions may
   * change while it runs. If submit returns false, the release is unmarked so it can be tried
   * again.
   */
  private suspend fun installLocked(context: Context, candidate: ApkRelease, canInstall: () -> Boolean) {
    try {
      state.value = ApkUpdateState.Working("Скачиваем обновление…")
      val apk = withContext(Dispatchers.IO) { download(context, candidate) }
      if (!canInstall()) {
        state.value = ApkUpdateState.Available(candidate)
        return
      }
      autoAttemptedRelease = candidate.code
      state.value = ApkUpdateState.Working("Устанавливаем обновление…")
      val started = submit(context, apk, candidate.size, canInstall)
      if (!started) {
        autoAttemptedRelease = null
        state.value = ApkUpdateState.Available(candidate)
      }
    } catch (e: CancellationException) {
      if (pendingSession == null) state.value = ApkUpdateState.Available(candidate)
      throw e
    } catch (e: Exception) {
      autoAttemptedRelease = candidate.code
      state.value = ApkUpdateState.Failed("Обновление не установлено. Проверьте соединение и попробуйте снова.")
    }
  }

  /**
   * A 404 means no release and returns null. Other non-2xx replies throw IOException, and bad
   * fields throw IllegalArgumentException or JSONException, the three types check catches.
   */
  private fun loadRelease(): ApkRelease? {
    val request = Request.Builder()
      .url(feed)
      .header("Cache-Control", "no-cache")
      .build()
    client.newCall(request).execute().use { response ->
      if (response.code == 404) return null
      if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
      val body = response.body ?: throw IOException("Empty update feed")
      val source = body.source()
      // request(8193) is true when at least 8193 bytes can be buffered, so the body may hold at
      // most 8192 bytes, and readUtf8 then reads that buffer.
      require(!source.request(8193)) { "Update feed is too large" }
      val json = JSONObject(source.readUtf8())
      require(json.getString("packageName") == "com.ixviria.messenger")

      val code = json.getLong("versionCode")
      val name = json.getString("versionName")
      val url = json.getString("apkUrl").toHttpUrl()
      val sha256 = json.getString("sha256").lowercase(Locale.ROOT)
      val size = json.getLong("size")
      // The URL must equal the fixed form, e.g. versionName "1.4.2" gives releaseRoot +
      // "VovaMessenger-Android-1.4.2.apk". The digest is lowercased before the 64-hex-digit match.
      require(
        code > 0 &&
          name.length in 1..40 &&
          size in 1..maxApkSize &&
          url.isHttps &&
          url.host == feed.host &&
          url.port == feed.port &&
          url.username.isEmpty() &&
          url.password.isEmpty() &&
          url.query == null &&
          url.fragment == null &&
          url.toString() == "${releaseRoot}VovaMessenger-Android-$name.apk" &&
          sha256.matches(Regex("[0-9a-f]{64}")),
      )
      return ApkRelease(code, name, url, sha256, size)
    }
  }

  /**
   * A cached file named by its digest is reused only if its length, hash and signers pass.
   * Otherwise the directory is cleared and the body is streamed to a temp file, renamed only after
   * every check.
   */
  private fun download(context: Context, candidate: ApkRelease): File {
    val cache = File(context.cacheDir, "apk-update")
    check(cache.isDirectory || cache.mkdirs())
    val final = File(cache, "${candidate.sha256}.apk")
    if (final.isFile && final.length() == candidate.size && checkArchive(context, final, candidate)) return final
    // Removes APKs of earlier releases and any leftover temp file.
    cache.listFiles()?.forEach { it.delete() }

    val temp = File(cache, "download-tmp.apk")
    try {
      val digest = MessageDigest.getInstance("SHA-256")
      var transferred = 0L
      client.newCall(Request.Builder().url(candidate.url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("Empty APK")
        // -1 means the length is unknown; a known length must equal the declared size.
        require(body.contentLength() == -1L || body.contentLength() == candidate.size)
        body.byteStream().use { input ->
          temp.outputStream().buffered().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              transferred += read
              // Checked before write, so the temp file never holds more than candidate.size bytes.
              require(transferred <= candidate.size)
              digest.update(buffer, 0, read)
              output.write(buffer, 0, read)
            }
          }
        }
      }
      require(transferred == candidate.size)
      require(digest.digest().toHex() == candidate.sha256)
      require(matchesInstalledApp(context, temp, candidate))
      // check throws IllegalStateException if the rename fails; the catch below then deletes the
      // temp file.
      check(temp.renameTo(final))
    } catch (e: Throwable) {
      temp.delete()
      throw e
    }
    temp.delete()
    return final
  }

  /**
   * The full file is hashed again because only its length was compared before this call.
   */
  private fun checkArchive(context: Context, file: File, candidate: ApkRelease): Boolean {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().toHex() == candidate.sha256 && matchesInstalledApp(context, file, candidate)
  }

  /**
   * The archive must have this package name, the feed's versionCode above the installed one, and
   * the same non-empty signer set as the installed app; set comparison ignores order. An archive
   * that cannot be parsed returns false.
   */
  private fun matchesInstalledApp(context: Context, file: File, candidate: ApkRelease): Boolean {
    val packageManager = context.packageManager
    val flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
    val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
    val installed = packageManager.getPackageInfo(context.packageName, flags)
    val incomingSigners = archive.signingInfo?.apkContentsSigners?.toSet().orEmpty()
    return archive.packageName == context.packageName &&
      archive.longVersionCode == candidate.code &&
      archive.longVersionCode > installed.longVersionCode &&
      incomingSigners.isNotEmpty() &&
      incomingSigners == installed.signingInfo?.apkContentsSigners?.toSet()
  }

  /**
   * pendingSession is set before writing, so check and install back off at once. The file is
   * written as base.apk and fsynced, and canInstall is asked again before commit. True means
   * committed, with the outcome delivered to receive.
   */
  private suspend fun submit(context: Context, apk: File, size: Long, canInstall: () -> Boolean): Boolean {
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
      setAppPackageName(context.packageName)
      setSize(size)
      setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
      // Asks to install without a prompt where the platform allows; otherwise receive gets
      // STATUS_PENDING_USER_ACTION.
      setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
    val sessionId = installer.createSession(params)
    pendingSession = sessionId
    try {
      withContext(Dispatchers.IO) {
        installer.openSession(sessionId).use { session ->
          session.openWrite("base.apk", 0, size).use { output ->
            apk.inputStream().use { input -> input.copyTo(output) }
            session.fsync(output)
          }
        }
      }
      if (!canInstall()) {
        pendingSession = null
        runCatching { installer.abandonSession(sessionId) }
        return false
      }
      val intent = Intent(context, ApkUpdateReceiver::class.java)
        .setAction("${context.packageName}.APK_UPDATE_RESULT")
      // Using sessionId as the request code keeps each session's PendingIntent distinct.
      // FLAG_MUTABLE lets the installer add its result extras.
      val callback = PendingIntent.getBroadcast(
        context,
        sessionId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
      )
      installer.openSession(sessionId).use { session ->
        session.commit(callback.intentSender)
      }
      return true
    } catch (e: Throwable) {
      pendingSession = null
      runCatching { installer.abandonSession(sessionId) }
      throw e
    }
  }

  /**
   * While a session is pending, results for other session ids are ignored; with none pending, any
   * id is accepted. A missing status counts as failure.
   */
  fun receive(result: Intent) {
    val sessionId = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
    val pending = pendingSession
    if (pending != null && sessionId != pending) return
    when (result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        if (confirmation != null) {
          // A missing session id (-1) stores null.
          pendingSession = sessionId.takeIf { it >= 0 }
          state.value = ApkUpdateState.Confirm(confirmation)
        } else {
          pendingSession = null
          state.value = ApkUpdateState.Failed("Android не открыл подтверждение установки.")
        }
      }
      PackageInstaller.STATUS_SUCCESS -> {
        pendingSession = null
        state.value = ApkUpdateState.Current
      }
      else -> {
        pendingSession = null
        state.value = ApkUpdateState.Failed("Android не завершил установку. Можно повторить проверку.")
      }
    }
  }

  /**
   * Changes only the Confirm state and leaves any other state as it is.
   */
  fun confirmationOpened() {
    if (state.value is ApkUpdateState.Confirm) {
      state.value = ApkUpdateState.Working("Ожидаем подтверждение Android…")
    }
  }

  /**
   * For a Byte, %02x formats negative values as unsigned, so -1 gives "ff", and a 32-byte digest
   * gives 64 characters matching the feed's format.
   */
  private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
