/*
 * Checks streaming-service playlist links, loads them from a small JSON document that is cached in
 * shared preferences and refreshed over HTTPS, and shows them as buttons. coursePlaylistSource
 * wires a repository to a preference-backed cache and a size-capped network fetch.
 * rememberCoursePlaylists first shows the cached list and then the refreshed one, fetched on the
 * IO dispatcher. parseCoursePlaylists and openCoursePlaylist both pass links through
 * coursePlaylistUrl, so a URL is checked again right before an intent is launched.
 */
package com.lanmeto.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A linked map keeps insertion order, so parsed playlists always come out as YouTube Music,
 * Spotify, Apple Music, whatever the JSON key order; the labels also choose the glyph in
 * StreamingGlyph.
 */
private val playlistPlatforms = linkedMapOf("youtube" to "YouTube Music", "spotify" to "Spotify", "apple" to "Apple Music")

// Returns the canonical playlist URL for the platform, or null if the link is not an accepted https playlist link.
fun coursePlaylistUrl(platform: String, value: String): String? = runCatching {
    // The length cap applies before parsing; this require, every later one and any URI syntax
    // error are caught by runCatching and become null.
    require(value.length <= 1000)
    val uri = URI(value.trim())
    val host = uri.host.orEmpty().lowercase(Locale.ROOT)
    // A port of -1 means none was written, so even an explicit default port 443 is rejected, as is
    // any user-info part.
    require(uri.scheme.equals("https", true) && uri.userInfo == null && uri.port == -1)
    when (platform) {
        "spotify" -> {
            // The id must be exactly 22 letters or digits; the query is dropped and a trailing
            // slash is trimmed from the canonical form.
            require(host == "open.spotify.com" && Regex("""/playlist/[A-Za-z0-9]{22}/?""").matches(uri.path))
            "https://open.spotify.com${uri.rawPath.trimEnd('/')}"
        }
        "youtube" -> {
            require(host in listOf("music.youtube.com", "youtube.com", "www.youtube.com") && uri.path == "/playlist")
            // Each pair splits on its first '=' only; a pair with no '=' has no second element, so
            // the list value becomes empty and fails the pattern below.
            val params = uri.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
            val list = params.firstOrNull { URLDecoder.decode(it[0], "UTF-8") == "list" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
            // Only the first "list" parameter counts, and any of the three accepted hosts is
            // rebuilt on the music subdomain with just that parameter.
            require(list.matches(Regex("""[A-Za-z0-9_-]{2,128}""")))
            "https://music.youtube.com/playlist?list=$list"
        }
        "apple" -> {
            // The match runs on rawPath, so percent-encoded storefront and name segments stay
            // encoded in the result; the last segment must be "pl." or "pl.u-" plus alphanumerics.
            require(host == "music.apple.com" && Regex("""/.+/playlist/.+/pl\.(?:u-)?[A-Za-z0-9]+/?""").matches(uri.rawPath))
            "https://music.apple.com${uri.rawPath.trimEnd('/')}"
        }
        else -> error("Unknown platform")
    }
}.getOrNull()

fun parseCoursePlaylists(text: String): List<CoursePlaylist> {
    // The cap counts UTF-8 bytes, the same 8000 limit the download enforces.
    require(text.toByteArray().size <= 8_000)
    val links = JSONObject(text).getJSONObject("links")
    return playlistPlatforms.mapNotNull { (platform, label) ->
        val value = links.opt(platform)
        // A missing key, JSON null or empty string skips that platform; any other non-string or a
        // link that fails validation throws, so one bad entry fails the whole parse.
        if (value == null || value == JSONObject.NULL || value == "") null
        else {
            require(value is String)
            CoursePlaylist(platform, label, requireNotNull(coursePlaylistUrl(platform, value)))
        }
    }
}

fun coursePlaylistSource(context: Context): CoursePlaylistSource {
    // Using the application context keeps the preferences independent of the calling activity.
    val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("course-playlists", Context.MODE_PRIVATE)
    return CoursePlaylistRepository(
        readCache = { preferences.getString("public-links", null) },
        saveCache = { preferences.edit().putString("public-links", it).apply() },
        loadRemote = {
            val connection = URL("https://playlists.example/listening-links.json").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 6_000
                connection.readTimeout = 6_000
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                require(connection.responseCode == HttpURLConnection.HTTP_OK)
                // An unknown length reports -1 and passes; the read loop enforces the cap on the
                // real body.
                require(connection.contentLengthLong <= 8_000)
                connection.inputStream.use { input ->
                    // Read at most 8000 bytes, failing if the body is larger.
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1_024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The check comes before writing: with 7,500 bytes held, a 600-byte read
                        // throws.
                        require(output.size() + read <= 8_000)
                        output.write(buffer, 0, read)
                    }
                    output.toString(Charsets.UTF_8.name())
                }
            } finally {
                // Disconnect in finally also runs when a require above throws.
                connection.disconnect()
            }
        },
    )
}

val LocalCoursePlaylistSource: ProvidableCompositionLocal<CoursePlaylistSource?> = staticCompositionLocalOf { null }

@Composable
fun rememberCoursePlaylists(): List<CoursePlaylist> {
    val context = LocalContext.current
    val supplied = LocalCoursePlaylistSource.current
    // A supplied source wins; otherwise one repository is built and kept across recompositions for
    // this context.
    val source = remember(supplied, context) {
        supplied ?: coursePlaylistSource(context)
    }
    // Starts with the cached links and replaces them with the refreshed ones.
    return produceState(initialValue = source.cached(), source) {
        value = withContext(Dispatchers.IO) { source.refresh() }
    }.value
}

fun openCoursePlaylist(context: Context, playlist: CoursePlaylist) {
    // A stored URL that no longer validates is dropped silently with no toast.
    if (coursePlaylistUrl(playlist.platform, playlist.url) == null) return
    // startActivity throws when no app can handle the view intent; that failure shows a long
    // toast.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playlist.url))) }
        .onFailure { Toast.makeText(context, "Не удалось открыть плейлист. Проверь, установлен ли браузер.", Toast.LENGTH_LONG).show() }
}

@Composable
fun CoursePlaylistLinks(links: List<CoursePlaylist>, onOpen: (CoursePlaylist) -> Unit) {
    // An empty list emits nothing, not even the heading.
    if (links.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text("Плейлисты курса", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            links.forEach { playlist ->
                OutlinedButton(onClick = { onOpen(playlist) }, Modifier.heightIn(min = 48.dp).semantics { contentDescription = "Открыть плейлист курса в ${playlist.name}" }, shape = courseActionShape) {
                    StreamingGlyph(playlist.name)
                    Spacer(Modifier.width(8.dp))
                    Text(playlist.name, maxLines = 1)
                }
            }
        }
    }
}

// One solid shape per service, in the button's colour: a play triangle, a disc, a rounded square.
@Composable
private fun StreamingGlyph(name: String) {
    val color = LocalContentColor.current
    Canvas(Modifier.size(18.dp)) {
        // Shapes are drawn on a 24-unit grid; at 18dp one unit is 0.75dp, so the disc's 9-unit
        // radius is 6.75dp around the centre.
        val unit = size.minDimension / 24f
        // The match is on the label, so any label other than these two gets the rounded square.
        when (name) {
            "YouTube Music" -> drawPath(Path().apply {
                moveTo(7f * unit, 4f * unit)
                lineTo(20f * unit, 12f * unit)
                lineTo(7f * unit, 20f * unit)
                close()
            }, color)
            "Spotify" -> drawCircle(color, radius = 9f * unit)
            else -> drawRoundRect(color, Offset(4f * unit, 4f * unit), Size(16f * unit, 16f * unit), CornerRadius(5f * unit))
        }
    }
}
