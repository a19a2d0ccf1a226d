/*
 * Serves course playlists through caller-supplied cache and network functions; refresh writes
 * remote text to the cache only once it parses.
 */
package com.lanmeto.app

class CoursePlaylistRepository(
    private val readCache: () -> String?,
    private val saveCache: (String) -> Unit,
    private val loadRemote: () -> String,
) : CoursePlaylistSource {
    override fun cached(): List<CoursePlaylist> = runCatching {
        // A missing cache is parsed as an empty links object; any parse failure gives an empty
        // list.
        parseCoursePlaylists(readCache() ?: "{\"links\":{}}")
    }.getOrDefault(emptyList())

    override fun refresh(): List<CoursePlaylist> = runCatching {
        val document = loadRemote()
        // If loading, parsing or saving fails, refresh falls back to the cached list.
        parseCoursePlaylists(document).also { saveCache(document) }
    }.getOrElse { cached() }
}
