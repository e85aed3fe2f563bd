/*
 * Updates the app either through Google Play in-app updates or by downloading, verifying and
 * opening the system installer for a self-hosted APK. Which path applies depends on whether the
 * build requests the install-packages permission: allowsApkUpdates gates every APK function and
 * makes the Play flow back off. downloadApk streams into a temporary candidate file, checks its
 * size, SHA-256 and package identity, then renames it to update.apk. installApk only hands that
 * verified file to the installer.
 */
package app.lorvero.updates

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

class LorveroUpdatesModule : Module() {
  /**
   * The whole URL must match: HTTPS only, an optional www prefix and an optional suffix of
   * letters, digits and hyphens before .apk.
   */
  private val validUrl = Regex("https://(?:www\\.)?updates\\.example/downloads/app-android(?:-[A-Za-z0-9-]+)?\\.apk")
  /**
   * 64 hex digits, the length of a hex SHA-256 digest; either case passes because the comparison
   * lowercases it.
   */
  private val validHash = Regex("[a-fA-F0-9]{64}")
  /**
   * 400 MiB, or 419,430,400 bytes, checked against both the declared length and the running byte
   * count.
   */
  private val maxBytes = 400L * 1024L * 1024L
  private val installerPermission = Manifest.permission.REQUEST_INSTALL_PACKAGES
  /**
   * Also the FileProvider authority suffix in installApk, so the provider's paths must cover this
   * cache subdirectory.
   */
  private val directoryName = "verified-apk-updates"
  private val requestCode = 3791
  private val downloadLock = Any()

  override fun definition() = ModuleDefinition {
    Name("LorveroUpdates")
    Events("apkProgress")

    Function("hasMapsKey") {
      val context = appContext.reactContext ?: return@Function false
      val application =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
      !application.metaData?.getString("com.google.android.geo.API_KEY").isNullOrBlank()
    }

    // Play in-app updates are only used by builds that can't update themselves from an APK.
    fun startPlayUpdate(resumeOnly: Boolean, promise: Promise?) {
      val activity = appContext.currentActivity
      // Builds that can self-update from an APK never start a Play flow and resolve false.
      if (activity == null || allowsApkUpdates(activity.packageManager, activity.packageName)) {
        promise?.resolve(false)
        return
      }

      val manager = AppUpdateManagerFactory.create(activity)
      val options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
      manager.appUpdateInfo.addOnSuccessListener { info ->
        val launched = when {
          // An immediate update that was already started is resumed even when resumeOnly is true.
          info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
            runCatching { manager.startUpdateFlowForResult(info, activity, options, requestCode) }.getOrDefault(false)
          // Only an explicit call starts a new update; the foreground hook only resumes one.
          !resumeOnly &&
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            info.isUpdateTypeAllowed(options) ->
            runCatching { manager.startUpdateFlowForResult(info, activity, options, requestCode) }.getOrDefault(false)
          else -> false
        }
        promise?.resolve(launched)
      }.addOnFailureListener {
        promise?.resolve(false)
      }
    }

    AsyncFunction("startPlayUpdate") { promise: Promise -> startPlayUpdate(false, promise) }
    // The promise is null here, so the result is dropped.
    OnActivityEntersForeground { startPlayUpdate(true, null) }

    // The lock is held for the whole download, so concurrent calls wait instead of writing the
    // same candidate file.
    AsyncFunction("downloadApk") { url: String, sha256: String, minimumBuild: Int ->
      synchronized(downloadLock) { downloadApk(url, sha256, minimumBuild) }
    }

    AsyncFunction("installApk") {
      val activity = appContext.currentActivity ?: error("Tessera is not in the foreground.")
      if (!allowsApkUpdates(activity.packageManager, activity.packageName)) error("Check failed.")
      val apk = File(File(activity.cacheDir, directoryName), "update.apk")
      // Only downloadApk creates this file, and only after every check has passed.
      if (!apk.isFile) error("Download and verify the update first.")

      // On Android O and later, false tells the caller to open install settings first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !activity.packageManager.canRequestPackageInstalls()
      ) return@AsyncFunction false

      // A content URI with a read grant lets the installer read a file from private cache.
      val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.$directoryName", apk)
      activity.startActivity(
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
      )
      true
    }

    AsyncFunction("openInstallSettings") {
      val activity = appContext.currentActivity ?: error("Tessera is not in the foreground.")
      // The per-app unknown-sources screen exists only from Android O.
      if (!allowsApkUpdates(activity.packageManager, activity.packageName) ||
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O
      ) error("Check failed.")
      activity.startActivity(
        Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${activity.packageName}"),
        ),
      )
    }
  }

  // APK self-updates are only allowed for builds that request the install-packages permission.
  private fun allowsApkUpdates(manager: PackageManager, packageName: String) = manager
    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
    .requestedPermissions?.contains(installerPermission) == true

  private fun buildNumber(info: PackageInfo) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
    else info.versionCode.toLong()

  private fun downloadApk(url: String, sha256: String, minimumBuild: Int) {
    require(validUrl.matches(url) && validHash.matches(sha256) && minimumBuild > 0)

    val context = appContext.reactContext ?: error("Tessera is not available.")
    if (!allowsApkUpdates(context.packageManager, context.packageName)) error("Check failed.")
    val directory = File(context.cacheDir, directoryName).apply { mkdirs() }
    val candidate = File(directory, "download.part.apk")
    val verified = File(directory, "update.apk")
    // Removing the previous verified file first means a failed download leaves nothing for
    // installApk.
    verified.delete()

    val connection = (URL(url).openConnection() as HttpsURLConnection).apply {
      // Redirects are not followed, so a 3xx response fails the 200 check below.
      instanceFollowRedirects = false
      connectTimeout = 15_000
      readTimeout = 30_000
    }
    val digest = MessageDigest.getInstance("SHA-256")

    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Update download unavailable.")
      // This is -1 when no length is sent; the check then passes, the loop limit still applies,
      // and progress events report total as -1.
      val total = connection.contentLengthLong
      if (total > maxBytes) error("Update download is too large.")

      connection.inputStream.buffered().use { input ->
        candidate.outputStream().buffered().use { output ->
          val buffer = ByteArray(64 * 1024)
          var received = 0L
          var lastProgress = 0L
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            received += read
            if (received > maxBytes) error("Update download is too large.")
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            // Events go out about every 512 KiB, e.g. every eighth 64 KiB read.
            if (received - lastProgress >= 512 * 1024) {
              sendEvent("apkProgress", mapOf("received" to received, "total" to total))
              lastProgress = received
            }
          }
        }
      }

      // Lowercase hex so it matches the lowercased expected string byte for byte; isEqual's timing
      // does not depend on where they differ.
      val actual = digest.digest()
        .joinToString("") { "%02x".format(it) }
        .toByteArray()
      val expected = sha256.lowercase().toByteArray()
      if (!MessageDigest.isEqual(actual, expected)) error("Update checksum did not match.")

      val archive = context.packageManager
        .getPackageArchiveInfo(candidate.absolutePath, 0)
      val current = context.packageManager
        .getPackageInfo(context.packageName, 0)
      // The archive must parse, carry this package name, reach minimumBuild and be strictly newer,
      // e.g. installed 41 and minimum 40: build 41 fails, 42 passes.
      if (
        archive == null ||
        archive.packageName != context.packageName ||
        buildNumber(archive) < minimumBuild ||
        buildNumber(archive) <= buildNumber(current)
      ) error("The download is not a newer build of Tessera.")

      check(candidate.renameTo(verified)) { "Couldn't prepare the verified update." }
    } finally {
      connection.disconnect()
      // After a successful rename the candidate is gone, so this only clears leftovers from failed
      // attempts.
      candidate.delete()
    }
  }
}
