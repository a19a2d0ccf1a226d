package com.lanmeto.app

import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

internal fun parseAppRelease(text: String): AppRelease {
    // Rejects manifests over 16 KB before any JSON parsing.
    require(text.length <= 16_384)
    val value = JSONObject(text)
    require(
        value.getInt("formatVersion") == 1 &&
            value.getString("applicationId") == "com.lanmeto.app"
    )
    val version = value.getString("versionName")
    // Three numeric parts, e.g. 1.4.0, because the version forms the expected download path.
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
    // Size must be 1 byte to 100 MB; verifyUpdateBytes checks the file against it.
    require(code > 0 && size in 1L..100_000_000L)
    // Lowercase hex only, because the digest is compared as an exact string.
    require(sha.matches(Regex("""[a-f0-9]{64}""")) && minSdk >= 26)
    // Notes are optional and cut to 1,200 characters.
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

internal fun verifyUpdateBytes(file: File, release: AppRelease) {
    // Checks the length first, so a wrong-size file fails before hashing.
    require(file.isFile && file.length() == release.size) { "Размер обновления не совпадает" }
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buffer = ByteArray(32_768)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Stops reading once more bytes arrive than declared, even if the file grew after the
            // length check.
            require(total <= release.size)
            digest.update(buffer, 0, read)
        }
        // A short read or a digest mismatch both fail here.
        require(total == release.size && digest.digest().hexDigest() == release.sha256) {
            "Не удалось проверить обновление"
        }
    }
}
