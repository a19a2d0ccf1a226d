/*
 * Builds the song-library screen as one scrolling Compose list: a header, a resume card, the
 * daily-study and playlist entries, a downloads button with the search field, a results header,
 * and one card per matching song. The search text lives only in MusicLibraryScreen. Child
 * composables receive it with an onQueryChange lambda that writes back into it, and the screen
 * refilters on the next recomposition. Every other action goes out through the callbacks the
 * caller passes in.
 */
package com.lanmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Most callbacks are forwarded unchanged to the child cards. The defaulted ones (daily, mistakes,
 * downloads) are empty lambdas, so a caller that omits them gets buttons that do nothing.
 */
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
    // rememberSaveable keeps the search text across configuration changes. The initial empty
    // string matches every song, because contains("") is always true.
    var query by rememberSaveable { mutableStateOf("") }
    // The filter reruns only when songs or query change. It is case-insensitive over title, artist
    // and level, so the query "rock" also keeps a song whose level is "Rock".
    val shown = remember(songs, query) {
        songs.filter {
            it.title.contains(query, ignoreCase = true) ||
                it.artist.contains(query, ignoreCase = true) ||
                it.level.contains(query, ignoreCase = true)
        }
    }
    // The scroll position is held here so it survives recompositions caused by typing in the
    // search field.
    val listState = rememberLazyListState()
    val playlists = rememberCoursePlaylists()
    val downloads = rememberLessonDownloads()
    // Only the State object is passed down and its value is never read in this function. Delivery
    // changes are therefore read inside the song cards, not here.
    val deliveryRunning = CourseDelivery.running.collectAsState()

    // The Box centres the list, and widthIn caps it at 840dp so rows do not stretch across wide
    // screens.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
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
            // Playlist links appear only when at least one playlist exists and the search text is
            // blank, so searching shows just the song results.
            if (playlists.isNotEmpty() && query.isBlank()) item(key = "course-playlists") { CoursePlaylistLinks(playlists, onOpenPlaylist) }
            // The search field sits in this section, and its edits come back through the trailing
            // lambda into query. The full songs list is passed so the field can show the course
            // total rather than the filtered count.
            item { DownloadsSection(onDownloads, query = query, songs = songs) { query = it } }
        item { SearchResultsHeader(shown, query) { query = it } }
        // This branch is reached only when the current query filters out every song. Its button
        // resets query to "", which shows the whole list again.
        if (shown.isEmpty()) item { EmptyResults(query) { query = it } }
        // Rows are keyed by song id, so ids must be unique within shown. LazyColumn rejects
        // duplicate keys at runtime.
        items(shown, key = { it.id }) {
            SongRow(it, tasks, onOpen, downloads, progress, onPractice, deliveryRunning)
        }
        }
    }
}

@Composable
private fun Studio() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Музыкальная студия", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(
            "Слушай песню, читай строки с переводом и разбирай каждую фразу.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun ResumeCard(onResume: () -> Unit, song: Song, label: String) {
    // The whole card is the click target for onResume. The song title and the caller's label only
    // describe what will resume.
    Card(onClick = onResume, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(52.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center
            ) { PlaybackGlyph(false) }
            // weight(1f) lets the text column take all the width left after the fixed 52dp circle.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Продолжить", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                Text(song.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// The sessions themselves open through the shell's callbacks.
@Composable
private fun DailyStudyCard(session: ShortStudySession?, onDaily: () -> Unit, mistakeCount: Int, onMistakes: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Занятие на каждый день", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onDaily, modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = courseActionShape) {
                    // The label depends only on whether an unfinished session was passed in. Both
                    // labels trigger the same onDaily callback.
                    Text(if (session != null) "Продолжить занятие" else "10 минут сегодня")
                }
                // The button is disabled when mistakeCount is zero or below. Its label always
                // shows the raw count, for example "(3)".
                OutlinedButton(
                    onClick = onMistakes,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    enabled = mistakeCount > 0,
                    shape = courseActionShape
                ) { Text("Разберём ошибки ($mistakeCount)") }
            }
        }
    }
}

/**
 * The field is fully controlled: it shows query and reports each edit through onQueryChange
 * without keeping its own copy. The supporting text passes the singular, few and many Russian
 * forms to russianCount for the total song count.
 */
@Composable
private fun DownloadsSection(onDownloads: () -> Unit, query: String, songs: List<Song>, onQueryChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = onDownloads, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = courseActionShape) {
            Text("Уроки на телефоне")
        }
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Поиск песни") },
            placeholder = { Text("Название, исполнитель или уровень") },
            supportingText = { Text("В курсе ${russianCount(songs.size, "песня", "песни", "песен")}") }
        )
    }
}

@Composable
private fun SearchResultsHeader(shown: List<Song>, query: String, onQueryChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A blank query shows the "all songs" title. Otherwise the title shows how many songs
        // matched, so a query matching 2 songs reads "Найдено: 2".
        Text(
            if (query.isBlank()) "Все песни" else "Найдено: ${shown.size}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        // The reset button appears only while a search is active. Pressing it clears the query
        // back to "".
        if (query.isNotBlank()) TextButton(onClick = { onQueryChange("") }) { Text("Сбросить") }
    }
}

@Composable
private fun EmptyResults(query: String, onQueryChange: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The query is echoed exactly as typed between the guillemets, including any spaces.
        Text("По запросу «$query» ничего не найдено", textAlign = TextAlign.Center)
        Button(onClick = { onQueryChange("") }, shape = courseActionShape) { Text("Показать все песни") }
    }
}

@Composable
private fun SongRow(
    song: Song,
    tasks: List<SongPracticeTask>,
    onOpen: (Song) -> Unit,
    downloads: List<LessonDownload>,
    progress: LessonProgress,
    onPractice: (Song) -> Unit,
    deliveryRunning: State<Boolean>
) {
    // Called here rather than passed as Card's content: the Compose compiler gives a class with a
    // composable function supertype no bridge for calls through the function type.
    Card(Modifier.fillMaxWidth()) {
        // The practice task for this song is looked up from tasks by song.id before the call.
        // SongCardContent returns a value that is then invoked with the Card's ColumnScope
        // receiver as this.
        SongCardContent(downloads, practiceTaskForSong(tasks, song.id), progress, song, onOpen, onPractice, deliveryRunning)(this)
    }
}
