package com.lanmeto.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseTypeImpl
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.android.internal.pm.pkg.parsing.ParsingPackageUtils
import com.lanmeto.stubs.AppUpdatesStandIn
import com.lanmeto.stubs.StubServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/** The update card's jobs against the update stand-in; the test does the device's part. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppUpdateTest.Downloads::class])
class AppUpdateTest {
    // The card's coroutines come back from their IO work on the test's clock, not on the IO thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val packages get() = shadowOf(context.packageManager)
    private val downloads get() = shadowOf(context.getSystemService(DownloadManager::class.java))

    /** The device's DownloadManager hands over the file it downloaded. */
    @Implements(DownloadManager::class)
    class Downloads : ShadowDownloadManager() {
        @Implementation
        protected fun openDownloadedFile(id: Long): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(shadowOf(getRequest(id)).destination.path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private companion object {
        val work: File by lazy { Files.createTempDirectory("updates").toFile() }

        fun tool(vararg command: String) = check(ProcessBuilder(*command).directory(work).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }

        /**
         * Version 0.56.0 (65) of the app, made with Debian's aapt and signed by apksigner with
         * [signer]'s key (keytool); without a v4 .idsig beside it, as the app downloads it alone.
         */
        fun signed(signer: String) = File(work, "$signer.apk").also {
            if (it.isFile) return it
            File(work, "AndroidManifest.xml").writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.lanmeto.app" android:versionCode="65" android:versionName="0.56.0"><uses-sdk android:minSdkVersion="26"/></manifest>"""
            )
            tool("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "plain.apk")
            tool("keytool", "-genkeypair", "-keystore", "$signer.p12", "-storepass", "secreto", "-alias", signer, "-keyalg", "RSA", "-dname", "CN=$signer")
            tool("apksigner", "sign", "--ks", "$signer.p12", "--ks-pass", "pass:secreto", "--v4-signing-enabled", "false", "--out", it.name, "plain.apk")
        }

        /**
         * The certificates an APK carries, as the device's parser reads them. Robolectric's
         * getPackageArchiveInfo fails when asked for them: its verifying read needs ART's DirectByteBuffer.
         */
        fun signers(apk: File) = SigningInfo().also {
            shadowOf(it).setSignatures(
                ParsingPackageUtils.getSigningDetails(ParseTypeImpl.forParsingWithoutPlatformCompat(), apk.path, true, false, SigningDetails.UNKNOWN, 26).result.signatures
            )
        }
    }

    @Before
    fun stubs() {
        StubServer.start()
        // The installed app carries the certificate of the app's own key.
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signers(signed("app"))
        // AppUpdates outlives a test: the start's automatic check sets it from this test's empty prefs.
        AppUpdatesStandIn.serve(null, null)
        runBlocking { AppUpdates.check(context) }
        compose.mainClock.autoAdvance = false
    }

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).hexDigest()

    private fun manifest(code: Int, apk: ByteArray, sha256: String = sha(apk)) =
        """{"formatVersion": 1, "applicationId": "com.lanmeto.app", "versionName": "0.56.0", "versionCode": $code, "size": ${apk.size},
            "url": "https://downloads.example/downloads/Update-0.56.0.apk", "sha256": "$sha256", "minSdk": 26, "notes": "Новые песни"}"""

    private fun card() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
        setContent { MaterialTheme(darkColorScheme()) { AppUpdateCard() } }
        until("Проверить обновления")
    }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out ${AppUpdates.state.value}" }
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(5)
        }
    }

    private fun until(text: String) = until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun cached() = File(context.cacheDir, "app-updates").list()!!.toList()

    /** The card, with the stand-in's manifest for [apk] checked. */
    private fun offered(apk: File, sha256: String = sha(apk.readBytes())) = card().also {
        AppUpdatesStandIn.serve(manifest(65, apk.readBytes(), sha256), apk.readBytes())
        tap("Проверить обновления")
        until("Обновить приложение")
    }

    /**
     * [button] starts the download, and the device does its part: DownloadManager fetches what it
     * was handed from the stand-in and finishes; the package manager reads that APK at the paths
     * the app copies it to.
     */
    private fun download(button: String, apk: File) {
        tap(button)
        until("Загрузка обновления")
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signers(apk) }
        listOf("download.part", "update-65.apk").forEach { packages.setPackageArchiveInfo(File(context.cacheDir, "app-updates/$it").path, info) }
        val request = shadowOf(downloads.getRequest(context.getSharedPreferences("app_updates_v1", 0).getLong("download_id", -1)))
        File(request.destination.path).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun checkOffersOnlyANewerVersion() {
        val apk = signed("app").readBytes()
        AppUpdatesStandIn.serve(manifest(64, apk), apk)
        card()
        tap("Проверить обновления")
        until("Установлена актуальная версия")
        AppUpdatesStandIn.serve(manifest(65, apk).replace("Update-", "update-"), apk)
        tap("Проверить обновления")
        until("Не удалось проверить обновления")
        AppUpdatesStandIn.serve(manifest(65, apk), apk)
        tap("Повторить")
        until("Обновление 0.56.0")
        compose.onNodeWithText("Новые песни").assertExists()
        compose.onNodeWithText("Обновить приложение").assertExists()
        // Each field out of its rule refuses the manifest.
        listOf("downloads.example/" to "downloads.example:443/", "\"minSdk\": 26" to "\"minSdk\": 25", "\"size\": " to "\"size\": -",
            "\"formatVersion\": 1" to "\"formatVersion\": 2", "\"sha256\": \"" to "\"sha256\": \"A", "0.56.0\"" to "0.56\"")
            .forEach { (from, to) -> assertThrows(Exception::class.java) { parseAppRelease(manifest(65, apk).replace(from, to)) } }
    }

    @Test
    fun goodDownloadBecomesReadyAndInstalls() {
        val apk = signed("app")
        val activity = offered(apk)
        download("Обновить приложение", apk)
        until("Установить")
        assertEquals(listOf("update-65.apk"), cached())
        // Installs from this app not allowed yet: the settings page; then the installer.
        tap("Установить")
        until("Разреши установку")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.lanmeto.app", "${settings.action} ${settings.data}")
        packages.setCanRequestPackageInstalls(true)
        tap("Установить")
        var installer: Intent? = null
        until { shadowOf(activity).nextStartedActivity?.also { installer = it } != null }
        assertEquals(
            "android.intent.action.VIEW content://com.lanmeto.app.updates/app_updates/update-65.apk application/vnd.android.package-archive 1",
            installer!!.run { "$action $data $type ${flags and Intent.FLAG_GRANT_READ_URI_PERMISSION}" }
        )
    }

    @Test
    fun downloadsFailingTheChecksAreRefusedAndDeleted() {
        // A download whose hash differs from the manifest's, then ("Повторить") one signed with
        // another certificate: each is refused, its files deleted and DownloadManager's entry removed.
        val apk = signed("app")
        val other = signed("other")
        fun refused() {
            until("не прошло проверку")
            assertEquals(emptyList<String>(), cached())
            assertEquals(0, downloads.requestCount)
        }
        offered(apk, sha256 = "0".repeat(64))
        download("Обновить приложение", apk)
        refused()
        AppUpdatesStandIn.serve(manifest(65, other.readBytes()), other.readBytes())
        download("Повторить", other)
        refused()
    }
}
