package app.lorvero.updates

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LorveroUpdatesModuleTest {
    /**
     * The path under /downloads/ matters; the same host with /uploads/ is refused without a
     * request.
     */
    private val url = "https://updates.example/downloads/app-android.apk"
    private val server = MockWebServer()
    private lateinit var activity: Activity
    private lateinit var expo: AppContext
    /**
     * The single location where a verified download lands; tests check its presence or absence.
     */
    private lateinit var updateApk: File

    @Before
    fun loadModule() {
        // setup() drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        expo = AppContext(activity.application)
        expo.load(LorveroUpdatesModule())
        // This sets currentActivity and runs the module's foreground hooks before any function is
        // called.
        enterForeground()
        updateApk = File(activity.cacheDir, "verified-apk-updates/update.apk")
        // FileProvider caches its paths by authority, while each test gets a new cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }

        // The subject alternative name must match the URL's host, or hostname verification fails.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Port 443 is required because the URL names no port, so HTTPS uses its default.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        // HttpsURLConnections opened after this trust only the server's held certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Idling the main looper runs work the function posted to the main thread before the promise
     * is inspected.
     */
    private fun call(function: String, vararg args: Any?): Promise =
        expo.call("LorveroUpdates", function, *args).also { shadowOf(Looper.getMainLooper()).idle() }

    private fun enterForeground() {
        expo.activityEntersForeground(activity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The shadow answers package queries from this object, so changes to it are seen by the
     * module.
     */
    private fun packageInfo() = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)

    /** Makes this a build that updates through Play. */
    private fun dropInstallPermission() {
        // With no requested permissions, the module takes the Play path rather than installing
        // APKs itself.
        packageInfo().requestedPermissions = arrayOf()
    }

    /**
     * The shadow factory keeps one fake per application context, so this is the same manager the
     * module uses.
     */
    private fun play() = AppUpdateManagerFactory.create(activity) as FakeAppUpdateManager

    /** A real APK from aapt, padded past 512 KiB. */
    private fun apk(packageName: String, versionCode: Int): ByteArray {
        // Each package and version pair gets its own build folder under target.
        val dir = File("target/test-apks/$packageName-$versionCode")
        File(dir, "assets").mkdirs()
        // Seeding with versionCode makes the padding repeatable, and 600 KiB (614400 bytes)
        // exceeds 512 KiB (524288 bytes).
        File(dir, "assets/padding").writeBytes(Random(versionCode).nextBytes(600 * 1024))
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android"
              package="$packageName" android:versionCode="$versionCode" />""",
        )
        // -f overwrites, -M names the manifest, -A adds the assets, -I links against the framework
        // resources and -F writes the APK. This needs aapt and framework-res.apk at that path.
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/app.apk",
        ).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return File(dir, "app.apk").readBytes()
    }

    /**
     * Lowercase hex at two digits per byte gives the 64 characters the module expects.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun hasMapsKeyTellsWhetherTheManifestCarriesAKey() {
        assertEquals(false, call("hasMapsKey").value)
        // Editing the metadata through the shadow's package info makes the manifest appear to
        // carry a key.
        packageInfo().applicationInfo!!.metaData = Bundle().apply { putString("com.google.android.geo.API_KEY", "key") }
        assertEquals(true, call("hasMapsKey").value)
    }

    @Test
    fun startPlayUpdateStartsAnImmediateUpdateOnlyWhenAskedOnAPlayBuild() {
        // An update is available, yet the call returns false because this build still requests the
        // install permission.
        play().setUpdateAvailable(42, AppUpdateType.IMMEDIATE)
        assertEquals(false, call("startPlayUpdate").value)
        assertFalse(play().isImmediateFlowVisible)

        dropInstallPermission()
        play().setUpdateNotAvailable()
        // On a Play build with no update available, the call also returns false.
        assertEquals(false, call("startPlayUpdate").value)
        play().setUpdateAvailable(42, AppUpdateType.IMMEDIATE)
        // The foreground hook only resumes an update in progress.
        enterForeground()
        assertFalse(play().isImmediateFlowVisible)
        // Only an explicit call starts the immediate flow.
        assertEquals(true, call("startPlayUpdate").value)
        assertTrue(play().isImmediateFlowVisible)
    }

    @Test
    fun downloadApkKeepsAVerifiedNewerBuild() {
        val bytes = apk("app.lorvero.mobile", 42)
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        val download = call("downloadApk", url, sha256(bytes), 42)
        // errorMessage is null when the promise was resolved rather than rejected.
        assertNull(download.errorMessage)
        assertTrue(download.isSettled)
        assertArrayEquals(bytes, updateApk.readBytes())
        val progress = expo.sentEvents.last { it.first == "apkProgress" }.second
        // The last progress event reports the full size as total.
        assertEquals(bytes.size.toLong(), progress["total"])
        // At least 512 KiB must have been reported as received, so progress is sent during the
        // download.
        assertTrue(progress["received"] as Long >= 512 * 1024)
    }

    @Test
    fun downloadApkRefusesBadArgumentsWithoutARequest() {
        // A hash of 64 hex characters has the valid form. Each triple breaks one rule: the wrong
        // path, 63 characters, or a minimum build of 0.
        val hash = "a".repeat(64)
        for ((url, sha256, minimumBuild) in listOf(
            Triple("https://updates.example/uploads/app-android.apk", hash, 42),
            Triple(url, "a".repeat(63), 42),
            Triple(url, hash, 0),
        )) {
            assertTrue(call("downloadApk", url, sha256, minimumBuild).errorMessage != null)
        }
        assertEquals(0, server.requestCount)
        assertFalse(updateApk.exists())
    }

    // Robolectric keeps an archive it parsed by its path, and every download lands on one path,
    // so each of these tests parses one archive at most.
    private fun assertRefused(body: ByteArray?, sha256: String, minimumBuild: Int, message: String) {
        updateApk.parentFile!!.mkdirs()
        // An earlier file is planted to show that a refused download also removes any previous
        // update.
        updateApk.writeText("an earlier update")
        // A null body makes the server answer 404.
        server.enqueue(if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(Buffer().write(body)))
        assertEquals(message, call("downloadApk", url, sha256, minimumBuild).errorMessage)
        assertFalse(updateApk.exists())
    }

    @Test
    fun downloadApkLeavesNoUpdateWhenTheDownloadIsRefused() {
        val other = apk("app.lorvero.other", 42)
        // The checks run in turn: a 404 fails first, then a wrong hash, and only a correct hash
        // gets the archive parsed and its package compared.
        assertRefused(null, sha256(other), 42, "Update download unavailable.")
        assertRefused(other, "a".repeat(64), 42, "Update checksum did not match.")
        assertRefused(other, sha256(other), 42, "The download is not a newer build of Tessera.")
    }

    @Test
    fun downloadApkRefusesABuildThatIsNotNewer() {
        val installed = apk("app.lorvero.mobile", 41)
        // The checksum and minimum both pass, so only the comparison with the installed build can
        // refuse it.
        assertRefused(installed, sha256(installed), 41, "The download is not a newer build of Tessera.")
    }

    @Test
    fun downloadApkRefusesABuildBelowTheMinimum() {
        val newer = apk("app.lorvero.mobile", 42)
        // Build 42 is parsed, but it falls below the minimum of 43.
        assertRefused(newer, sha256(newer), 43, "The download is not a newer build of Tessera.")
    }

    @Test
    fun installApkHandsTheVerifiedFileToTheInstaller() {
        val bytes = apk("app.lorvero.mobile", 42)
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        call("downloadApk", url, sha256(bytes), 42)
        // The install right is granted so that the call can start the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)

        assertEquals(true, call("installApk").value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The authority is the package name followed by .verified-apk-updates.
        assertEquals("app.lorvero.mobile.verified-apk-updates", intent.data!!.authority)
        // The read grant lets the installer open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading back through FileProvider yields exactly the downloaded bytes.
        assertArrayEquals(bytes, activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun installApkNeedsAVerifiedDownloadAndTheRightToInstall() {
        // With no file at the update path, the call rejects.
        assertEquals("Download and verify the update first.", call("installApk").errorMessage)
        updateApk.parentFile!!.mkdirs()
        updateApk.writeText("a verified update")
        // The file exists but the install right is not granted, so the call resolves false and
        // starts nothing.
        assertEquals(false, call("installApk").value)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openInstallSettingsOpensThisAppsUnknownSourcesScreen() {
        assertTrue(call("openInstallSettings").isSettled)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The data URI names this app's own package.
        assertEquals("package:app.lorvero.mobile", intent.dataString)

        dropInstallPermission()
        // "Check failed." is the default message of Kotlin's check(), so the call fails a check
        // once the install permission is gone.
        assertEquals("Check failed.", call("openInstallSettings").errorMessage)
    }
}
