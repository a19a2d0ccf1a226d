package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MusicLibraryScreen(
    songs: List<Song>,
    currentSong: Song,
    progress: LessonProgress,
    tasks: List<SongPracticeTask>,
    onResume: () -> Unit,
    onOpen: (Song) -> Unit,
    onPractice: (Song) -> Unit,
    onOpenPlaylist: (CoursePlaylist) -> Unit,
    onDaily: () -> Unit = {},
    onMistakes: () -> Unit = {},
    mistakeCount: Int = 0,
    onDownloads: () -> Unit = {},
    unfinishedSession: ShortStudySession? = null,
    resumeLabel: String = "Слушание и разбор"
) {
    // Saveable, so the search text survives configuration changes and state restoration.
    var query by rememberSaveable { mutableStateOf("") }
    // An empty query matches every song, because contains("") is always true. The filter reruns
    // only when songs or query changes.
    val shown = remember(songs, query) {
        songs.filter {
            it.title.contains(query, ignoreCase = true) ||
                it.artist.contains(query, ignoreCase = true) ||
                it.level.contains(query, ignoreCase = true)
        }
    }
    val listState = rememberLazyListState()
    val playlists = rememberCoursePlaylists()
    val downloads = rememberLessonDownloads()
    // Read once here and passed to every row, so rows do not collect it themselves.
    val deliveryRunning = CourseDelivery.running.collectAsState()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Width is capped at 840dp, and the Box centers the column on wider screens.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 840.dp)
                .fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
        item { Studio() }
        item { ResumeCard(onResume, currentSong, resumeLabel) }
        if (query.isBlank()) {
            // Daily-study entry, shown only while no search query is entered.
            item(key = "daily-study") {
                DailyStudyCard(unfinishedSession, onDaily, mistakeCount, onMistakes)
            }
        }
            // Playlists are hidden while searching, like the daily-study card, and skipped
            // entirely when there are none.
            if (playlists.isNotEmpty() && query.isBlank()) item(key = "course-playlists") { CoursePlaylistsRow(playlists, onOpenPlaylist) }
            item { DownloadsSection(onDownloads, query = query, songs = songs) { query = it } }
        item { SearchResultsHeader(shown, query) { query = it } }
        if (shown.isEmpty()) item { EmptyResults(query) { query = it } }
        // Each song's id must be unique in the list, because LazyColumn rejects duplicate keys.
        items(shown, key = { it.id }) {
            SongRow(it, tasks, onOpen, downloads, progress, onPractice, deliveryRunning)
        }
        }
    }
}
