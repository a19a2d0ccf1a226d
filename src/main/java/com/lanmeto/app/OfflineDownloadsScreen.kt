/*
 * Builds the offline lessons screen in Compose. It reads the download journal and the background
 * work queue, then lays out a status card, one card per journaled lesson, and one card per song id
 * that has no journal row. rememberLessonDownloads and rememberDownloadQueued each turn
 * SharedPreferences change callbacks into a revision counter, so any change re-reads the journal
 * or the session's work name. OfflineDownloadsScreen gathers these with CourseDelivery.running,
 * the access status and the song titles, then hands them to DownloadOverview. Every retry there
 * goes through CourseBackground.download, and the buttons stay disabled while a download runs or
 * is queued.
 */
package com.lanmeto.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.work.WorkManager

@Composable
fun rememberLessonDownloads(): List<LessonDownload> {
    val context = LocalContext.current
    val preferences = remember(context) { downloadPreferences(context) }
    val cloud = remember(context) { ProgressCloud.preferences(context) }
    // Bumped on every preference change so the journal is read again.
    var revision by remember { mutableIntStateOf(0) }
    // One listener instance is registered on both preference files, so a change in either bumps
    // revision. onDispose must unregister that same object, which is why it is created inside the
    // effect.
    DisposableEffect(preferences, cloud) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision += 1 }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        cloud.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
            cloud.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    // The journal is read once per revision and kept by remember. Without the key it would never
    // be re-read after a preference change.
    return remember(revision) { downloadJournal(context).read() }
}

@Composable
fun OfflineDownloadsScreen(content: CourseContent, onBack: () -> Unit) {
    val context = LocalContext.current
    val downloads = rememberLessonDownloads()
    val active by CourseDelivery.running.collectAsState()
    val queued = rememberDownloadQueued()
    val access = CourseAccess.status(context)
    // DownloadOverview receives this map as available, so every song id in content counts as a
    // lesson on the phone.
    val titles = content.songs.associate { it.id to it.title }
    // This value is read on each recomposition rather than observed, so it refreshes only when
    // something else recomposes the screen.
    val deliveryError = ProgressCloud.preferences(context).getString("delivery_error", null)
    // The lambda is remembered per context, so the same instance is passed down on every
    // recomposition.
    val reload = remember(context) { { lessonId: String -> CourseBackground.download(context, lessonId) } }
    DownloadOverview(downloads, titles, access, active, deliveryError, onBack, reload, queued)
}

@Composable
fun rememberDownloadQueued(): Boolean {
    val context = LocalContext.current
    val preferences = remember(context) { ProgressCloud.preferences(context) }
    // Bumped on every preference change so the session's work name is read again.
    var revision by remember { mutableIntStateOf(0) }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision += 1 }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The work name is re-read whenever any cloud preference changes, because the session may have
    // switched.
    val name = remember(revision) { BackgroundSession.current(context).downloadName }
    // The flow is keyed on the name, so a new name starts observing the new unique work. The
    // initial empty list means queued reads false until WorkManager emits.
    val work = remember(context, name) {
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(name)
    }.collectAsState(initial = emptyList())
    // Queued means at least one work item under the name is still enqueued, running or blocked.
    // Succeeded, failed and cancelled items don't count.
    return work.value.any { !it.state.isFinished }
}

@Composable
fun DownloadOverview(
    rows: List<LessonDownload>,
    available: Map<String, String>,
    access: LocalCourseAccess,
    running: Boolean,
    error: String?,
    onBack: () -> Unit,
    onRetry: (String) -> Unit,
    queued: Boolean = false,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { DownloadOverviewHeader(onBack, available) }
        item { DownloadOverviewStatus(access, running, queued, onRetry, error) }
        // Journal rows are keyed by lesson id, and LazyColumn needs these ids to be unique across
        // rows.
        items(rows.size, key = { rows[it].lesson.id }) { index ->
            DownloadRowItem(rows[index], available, running, queued, onRetry)
        }
        val journaled = rows.map { it.lesson.id }.toSet()
        // This keeps the available entries that have no journal row. For example, rows {a} and
        // available {a:A, b:B} give one local item, for b, keyed "local:b". The prefix keeps its
        // key apart from the row keys.
        val unjournaled = available.filterKeys { it !in journaled }.toList()
        items(unjournaled.size, key = { "local:${unjournaled[it].first}" }) { index ->
            LocalDownloadItem(unjournaled[index])
        }
        // The empty message appears only when there are no journal rows and no available titles.
        if (rows.isEmpty() && available.isEmpty()) item { EmptyDownloads() }
    }
}

@Composable
fun DownloadLessonCard(row: LessonDownload, available: Boolean, running: Boolean, queued: Boolean = false, onRetry: () -> Unit) {
    StudySection(row.lesson.title) {
        // Only a FAILED phase switches the label to the error colour.
        Text(row.label(running, available), style = MaterialTheme.typography.titleSmall, color = if (row.phase == DownloadPhase.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        Text("Размер загрузки: ${downloadSize(row.lesson.bytes)}", style = MaterialTheme.typography.bodySmall)
        if (row.phase == DownloadPhase.DOWNLOADING) {
            LinearProgressIndicator(progress = { row.fraction }, modifier = Modifier.fillMaxWidth())
            Text("${downloadSize(row.received)} из ${downloadSize(row.lesson.bytes)}", style = MaterialTheme.typography.bodySmall)
        }
        // This tells the user they can still study from the saved copy while a newer one is
        // missing, downloading or failed.
        if (available && row.phase != DownloadPhase.READY) {
            Text("Предыдущая версия сохранена — можно продолжать учиться.", style = MaterialTheme.typography.bodySmall)
        }
        if (row.phase == DownloadPhase.FAILED) row.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The button is hidden only when the lesson is READY and available. A READY lesson missing
        // from available still gets "Загрузить снова".
        if (row.phase != DownloadPhase.READY || !available) {
            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !running && !queued) { DownloadRetryLabel(row, available) }
        }
    }
}

/** A titled card that the account and downloads screens share. */
@Composable
fun StudySection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun DownloadOverviewHeader(onBack: () -> Unit, available: Map<String, String>) {
    TextButton(onClick = onBack) { Text("← Назад") }
    Text("Уроки на телефоне · ${available.size}", style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun DownloadOverviewStatus(access: LocalCourseAccess, running: Boolean, queued: Boolean, onRetry: (String) -> Unit, error: String?) {
    StudySection("Доступ к урокам") {
        // The expiry date is appended only when access is allowed and expiresAt is set. In any
        // other case takeIf yields null and nothing is added.
        Text(access.message + (access.expiresAt?.let { " ${date(it)}" }.takeIf { access.allowed } ?: ""))
        // A running delivery shows progress and hides the queued note, even when work is also
        // queued.
        when {
            running -> LinearProgressIndicator(Modifier.fillMaxWidth())
            queued -> Text("Загрузка в очереди: начнётся, когда будет сеть.", style = MaterialTheme.typography.bodySmall)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // A blank lesson id asks for the whole catalogue.
        OutlinedButton(onClick = { onRetry("") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !running && !queued) {
            Text("Проверить и загрузить уроки")
        }
    }
}

@Composable
private fun DownloadRowItem(row: LessonDownload, available: Map<String, String>, running: Boolean, queued: Boolean, onRetry: (String) -> Unit) =
    DownloadLessonCard(row, row.lesson.id in available, running, queued) { onRetry(row.lesson.id) }

@Composable
private fun LocalDownloadItem(entry: Pair<String, String>) = StudySection(entry.second) { Text("На телефоне") }

@Composable
private fun EmptyDownloads() = Text("На телефоне пока нет уроков.")

@Composable
private fun DownloadRetryLabel(row: LessonDownload, available: Boolean) = Text(
    when {
        row.phase == DownloadPhase.FAILED -> "Повторить загрузку"
        row.phase == DownloadPhase.READY -> "Загрузить снова"
        available -> "Обновить урок"
        else -> "Загрузить"
    }
)
