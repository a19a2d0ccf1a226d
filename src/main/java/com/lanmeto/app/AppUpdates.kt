/*
 * Checks a remote JSON manifest for a newer build, downloads the APK through the system
 * DownloadManager, verifies it and hands it to the package installer. parseAppRelease turns
 * manifest text into an AppRelease or throws. check fetches the manifest and caches its raw text
 * in shared preferences. download enqueues the APK and stores its download id. refreshLocked polls
 * that id; on success it copies the file into the cache and checks size, SHA-256, package identity
 * and signing certificates. install repeats those checks before launching the installer. Every
 * state change goes through one StateFlow, and a single Mutex serialises check, download, refresh
 * and install's verification. A stored "download_id" marks a download in flight, and while it
 * exists check only refreshes.
 */
package com.lanmeto.app

import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Any mismatch throws: require gives IllegalArgumentException and the JSON getters give
 * JSONException, so callers get either a fully checked release or an exception. Example:
 * versionName "1.4.2" must come with a URL path of exactly /downloads/Update-1.4.2.apk.
 */
internal fun parseAppRelease(text: String): AppRelease {
    // Caps characters before parsing; the network reader separately caps bytes at 16 KiB.
    require(text.length <= 16_384)
    val value = JSONObject(text)
    require(
        value.getInt("formatVersion") == 1 &&
            value.getString("applicationId") == "com.lanmeto.app"
    )
    val version = value.getString("versionName")
    // Needs exactly three dot-separated digit groups, so "1.4" or "1.4.2-beta" fail, and the path
    // comparison below only ever embeds digits and dots.
    require(version.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+""")))
    val downloadUrl = value.getString("url")
    val downloadPath = URI(downloadUrl)
    // Only a plain https link to the expected release file is accepted.
    require(
        downloadPath.scheme == "https" &&
            downloadPath.host == "downloads.example" &&
            downloadPath.port == -1 &&
            downloadPath.userInfo == null &&
            downloadPath.rawQuery == null &&
            downloadPath.rawFragment == null &&
            downloadPath.rawPath == "/downloads/Update-$version.apk"
    )
    val code = value.getInt("versionCode")
    val size = value.getLong("size")
    val sha = value.getString("sha256")
    val minSdk = value.getInt("minSdk")
    // A zero or negative versionCode fails, as does a size outside 1 to 100,000,000 bytes.
    require(code > 0 && size in 1L..100_000_000L)
    // The digest must be exactly 64 lowercase hex characters, because verifyUpdateBytes compares
    // it as an exact string; a minSdk below 26 is rejected.
    require(sha.matches(Regex("""[a-f0-9]{64}""")) && minSdk >= 26)
    // Stores the URI re-serialised from the parsed value. A missing notes field becomes an empty
    // string through optString, and long notes are cut to 1,200 characters.
    return AppRelease(
        version,
        code,
        size,
        sha,
        downloadPath.toString(),
        value.optString("notes").take(1_200),
        minSdk
    )
}

/**
 * Throws unless the file's length and SHA-256 digest both match the release. Size is checked
 * before reading and again while streaming, so a file that grows during the read fails as soon as
 * it passes the expected size.
 */
internal fun verifyUpdateBytes(file: File, release: AppRelease) {
    require(file.isFile && file.length() == release.size) { "Размер обновления не совпадает" }
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buffer = ByteArray(32_768)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            require(total <= release.size)
            digest.update(buffer, 0, read)
        }
        require(total == release.size && digest.digest().hexDigest() == release.sha256) {
            "Не удалось проверить обновление"
        }
    }
}

/**
 * Always runs a manual check, which skips the 12-hour throttle and sets user-facing messages.
 */
suspend fun checkForUpdates(context: Context) = AppUpdates.check(context, manual = true)

suspend fun downloadUpdate(context: Context) = AppUpdates.download(context)

suspend fun installUpdate(context: Context) = AppUpdates.install(context)

internal object AppUpdates {
    private const val MANIFEST = "https://updates.example/download/android.json"
    // Kotlin's Mutex is not reentrant, so code that already holds it calls refreshLocked directly
    // rather than refresh.
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutableState.asStateFlow()

    private fun prefs(context: Context) =
        context.getSharedPreferences("app_updates_v1", Context.MODE_PRIVATE)

    private fun manager(context: Context) =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    // The APK is cached under a name keyed by versionCode. It is only renamed into place after
    // verification, and its presence is what selects READY over AVAILABLE.
    private fun target(context: Context, release: AppRelease) =
        File(File(context.cacheDir, "app-updates"), "update-${release.code}.apk")

    // Re-parses the cached raw manifest, so stored text is validated again; missing or invalid
    // text yields null.
    private fun savedRelease(context: Context) =
        prefs(context).getString("release", null)
            ?.let { runCatching { parseAppRelease(it) }.getOrNull() }

    suspend fun check(context: Context, manual: Boolean = false): Unit = withContext(Dispatchers.IO) { mutex.withLock {
        val preferences = prefs(context)
        if (preferences.getLong("download_id", -1) >= 0) {
            refreshLocked(context)
            return@withLock
        }
        // A saved release is kept only while it is still newer than the installed build and
        // supported by this SDK level.
        val previous = savedRelease(context)
            ?.takeIf { it.code > BuildConfig.VERSION_CODE && it.minSdk <= Build.VERSION.SDK_INT }
        previous
            ?.let {
                mutableState.value = AppUpdateState(
                    if (target(context, it).isFile) AppUpdatePhase.READY else AppUpdatePhase.AVAILABLE,
                    it
                )
            }
            ?: run {
                // With no eligible release, everything in the update cache folder is deleted,
                // including stale APKs and leftover download.part files, and the state resets to
                // IDLE.
                File(context.cacheDir, "app-updates").listFiles()?.forEach { it.delete() }
                mutableState.value = AppUpdateState()
            }
        val checked = preferences.getLong("checked_at", 0)
        // Automatic checks run at most once every 12 hours.
        val recentlyChecked = System.currentTimeMillis() - checked in 0..12 * 60 * 60 * 1000L
        if (!manual && recentlyChecked) return@withLock
        // copy keeps any restored release while the phase shows CHECKING.
        mutableState.value = mutableState.value.copy(AppUpdatePhase.CHECKING, message = "")
        try {
            val connection = URL(MANIFEST).openConnection() as HttpURLConnection
            val value = try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                // Redirects are not followed, so a 3xx answer fails the 200 requirement.
                connection.instanceFollowRedirects = false
                require(connection.responseCode == 200)
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(2048)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The manifest is limited to 16 KiB.
                        require(output.size() + count <= 16 * 1024)
                        output.write(buffer, 0, count)
                    }
                    String(output.toByteArray(), Charsets.UTF_8)
                }
            } finally {
                connection.disconnect()
            }
            // Parsed before anything is saved, so an invalid manifest is never stored and
            // checked_at stays old, which lets the next automatic check retry.
            val latest = parseAppRelease(value)
            preferences.edit().putLong("checked_at", System.currentTimeMillis()).putString("release", value).apply()
            mutableState.value = if (latest.code > BuildConfig.VERSION_CODE && latest.minSdk <= Build.VERSION.SDK_INT)
                AppUpdateState(if (target(context, latest).isFile) AppUpdatePhase.READY else AppUpdatePhase.AVAILABLE, latest)
            else AppUpdateState(message = if (manual) "Установлена актуальная версия" else "")
        } catch (e: Exception) {
            mutableState.value = previous?.let {
                AppUpdateState(
                    if (target(context, it).isFile) AppUpdatePhase.READY else AppUpdatePhase.AVAILABLE,
                    it,
                    message = if (manual) "Нет связи с сервером. Сохранённое обновление доступно." else ""
                )
            } ?: AppUpdateState(
                phase = if (manual) AppUpdatePhase.ERROR else AppUpdatePhase.IDLE,
                message = if (manual) "Не удалось проверить обновления. Проверь интернет и повтори." else ""
            )
        }
    } }

    // First runs a manual check under its own lock, then takes the lock again to enqueue. Other
    // callers can run between the two steps, so the guards below re-read state and preferences.
    suspend fun download(context: Context) {
        check(context, true)
        withContext(Dispatchers.IO) { mutex.withLock {
            val release = mutableState.value.release ?: return@withContext
            // A stored download id blocks a second enqueue of the same or another release.
            if (release.code <= BuildConfig.VERSION_CODE || prefs(context).getLong("download_id", -1) >= 0) return@withContext
            try {
                val request = DownloadManager.Request(Uri.parse(release.url))
                    .setTitle("Aprende Español con Música · ${release.version}")
                    .setDescription("Обновление приложения")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(
                        context,
                        Environment.DIRECTORY_DOWNLOADS,
                        "update-${release.code}-${System.currentTimeMillis()}.apk"
                    )
                val downloadId = manager(context).enqueue(request)
                // commit writes synchronously, so the id is persisted before the state reports
                // DOWNLOADING and before check or refresh can read it.
                prefs(context).edit().putLong("download_id", downloadId).commit()
                mutableState.value = AppUpdateState(AppUpdatePhase.DOWNLOADING, release)
            } catch (e: Exception) {
                mutableState.value = AppUpdateState(
                    AppUpdatePhase.ERROR,
                    release,
                    message = "Не удалось начать загрузку. Повтори попытку."
                )
            }
        } }
    }

    // Public entry that takes the shared lock around refreshLocked.
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) { mutex.withLock {
        refreshLocked(context)
    } }

    // The caller must hold the mutex. It does nothing without a stored download id or a valid
    // saved release. A successful download is copied, verified and moved into the cache, giving
    // READY. Pending, running or paused downloads only report progress and keep the id. A failed
    // status, missing row or any Exception falls through to the discard block at the end.
    private fun refreshLocked(context: Context) {
        val preferences = prefs(context)
        val downloadId = preferences.getLong("download_id", -1).takeIf { it >= 0 } ?: return
        val release = savedRelease(context) ?: return
        try {
            manager(context).query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                require(cursor.moveToFirst())
                when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        mutableState.value = AppUpdateState(AppUpdatePhase.VERIFYING, release, 100)
                        val output = target(context, release).apply { parentFile!!.mkdirs() }
                        // Bytes are staged in a fixed partial file, and only a file that passed
                        // every check is renamed to the target name.
                        val partial = File(output.parentFile, "download.part")
                        try {
                            manager(context).openDownloadedFile(downloadId).use { descriptor ->
                                ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                                    FileOutputStream(partial).use { stream ->
                                        val buffer = ByteArray(32 * 1024)
                                        var copied = 0L
                                        while (true) {
                                            val count = input.read(buffer)
                                            if (count < 0) break
                                            copied += count
                                            // Stops copying as soon as the source exceeds the
                                            // manifest size, so an oversized file is never fully
                                            // written.
                                            require(copied <= release.size)
                                            stream.write(buffer, 0, count)
                                        }
                                    }
                                }
                            }
                            verifyUpdateBytes(partial, release)
                            verifyIdentity(context, partial, release)
                            require(partial.renameTo(output))
                        } catch (error: Throwable) {
                            partial.delete()
                            throw error
                        }
                        partial.delete()
                        // Once the verified copy is in the cache, the system's copy and the stored
                        // id are dropped.
                        manager(context).remove(downloadId)
                        preferences.edit().remove("download_id").commit()
                        mutableState.value = AppUpdateState(AppUpdatePhase.READY, release, 100)
                        return
                    }
                    DownloadManager.STATUS_FAILED -> error("Download failed")
                    else -> {
                        val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        // The byte count is multiplied as a Long before dividing. Example:
                        // 25,000,000 of 100,000,000 bytes gives 25. A negative count is clamped to
                        // 0 first.
                        val progress = ((bytes.coerceAtLeast(0) * 100) / release.size).toInt().coerceIn(0, 100)
                        // Only a paused download gets the waiting-for-network message; pending and
                        // running downloads show none.
                        val waiting = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                            DownloadManager.STATUS_PAUSED
                        mutableState.value = AppUpdateState(
                            AppUpdatePhase.DOWNLOADING,
                            release,
                            progress,
                            if (waiting) "Ожидаем сеть — загрузка продолжится автоматически" else ""
                        )
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure discards the download below.
        }
        // Reached only after an Exception, including the one raised for STATUS_FAILED and every
        // verification failure.
        manager(context).remove(downloadId)
        preferences.edit().remove("download_id").commit()
        mutableState.value = AppUpdateState(
            AppUpdatePhase.ERROR,
            release,
            message = "Обновление не загружено или не прошло проверку. Повтори загрузку."
        )
    }

    // Requires the archive to parse, to carry this package name, and to match the manifest's
    // versionCode and versionName. Its versionCode must be strictly above the installed one, and
    // its set of signing-certificate digests must equal the installed app's, non-empty set.
    private fun verifyIdentity(context: Context, file: File, release: AppRelease) {
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val downloaded = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("Invalid APK")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val sameApp = downloaded.packageName == context.packageName &&
            downloaded.versionCodeLong() == release.code.toLong() &&
            downloaded.versionName == release.version &&
            downloaded.versionCodeLong() > installed.versionCodeLong()
        require(sameApp)
        val expected = certificateDigests(installed)
        require(expected.isNotEmpty() && certificateDigests(downloaded) == expected) {
            "Подпись обновления не совпадает"
        }
    }

    // From Android P onward the full long version code is used; earlier releases only have the int
    // field.
    private fun PackageInfo.versionCodeLong() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    // Hashes each signer certificate with SHA-256. Comparing sets ignores order and duplicates,
    // and missing signing info yields an empty set.
    private fun certificateDigests(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: emptyArray()
        return signers.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).hexDigest()
        }.toSet()
    }

    // Re-verifies the cached APK under the lock, because the file may have changed since download;
    // on failure the file is deleted and the state becomes ERROR. Without install permission it
    // opens the system settings page and returns, so the user must call install again. Otherwise
    // it passes a read-granted content URI to the installer.
    suspend fun install(context: Context) {
        // Does nothing while the state holds no release.
        val release = mutableState.value.release ?: return
        val verified = withContext(Dispatchers.IO) { mutex.withLock {
            runCatching {
                verifyUpdateBytes(target(context, release), release)
                verifyIdentity(context, target(context, release), release)
            }.isSuccess
        } }
        if (!verified) {
            target(context, release).delete()
            mutableState.value = AppUpdateState(
                AppUpdatePhase.ERROR,
                release,
                message = "Скачай обновление повторно — файл недоступен или изменён."
            )
            return
        }
        try {
            if (!context.packageManager.canRequestPackageInstalls()) {
                mutableState.value = mutableState.value.copy(
                    message = "Разреши установку из этого приложения, вернись и нажми «Установить»."
                )
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                return
            }
            // The content URI uses the authority formed from the package name plus ".updates".
            val apk = FileProvider.getUriForFile(
                context,
                "${context.packageName}.updates",
                target(context, release)
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Exception) {
            // A failed launch keeps the current phase and release and changes only the message.
            mutableState.value = mutableState.value.copy(
                message = "Android не открыл установку. Проверь разрешение на установку приложений."
            )
        }
    }
}
