/*
 * Draws one song's card in a column: cover art, title, artist, level with phrase count, open and
 * practice buttons, a delivery status line and a checked-tasks tally. SongCardContent is itself
 * the composable column content, built from data its caller passes in; it reads deliveryRunning
 * during composition, so a change in that state redraws the status line. Each click handler is a
 * small object holding the callback and the song, remembered per pair. russianCount picks the
 * Russian plural form, and songCoverPainter tries a decoded file, then a named drawable, then the
 * app's art.
 */
package com.lanmeto.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Implements the composable ColumnScope function type, so an instance can be passed wherever
 * column content is expected.
 */
internal class SongCardContent(
    private val downloads: List<LessonDownload>,
    private val ownTasks: List<SongPracticeTask>,
    private val progress: LessonProgress,
    private val song: Song,
    private val onOpen: (Song) -> Unit,
    private val onPractice: (Song) -> Unit,
    private val deliveryRunning: State<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Image(
                    painter = songCoverPainter(song),
                    contentDescription = null,
                    modifier = Modifier
                        .size(68.dp)
                        .clip(MaterialTheme.shapes.small),
                    contentScale = ContentScale.Crop,
                )
                // Weight 1f gives the text column whatever width is left after the 68dp cover and
                // the 14dp gap.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(song.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(song.artist, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // For example, a song with 22 lines shows its level followed by "22 фразы".
                    Text(
                        "${song.level} · ${russianCount(song.lines.size, "фраза", "фразы", "фраз")}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on onOpen and song, the same click object survives recompositions until
                // either of them changes.
                FilledTonalButton(
                    onClick = remember(onOpen, song) { OpenSongClick(onOpen, song) },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    shape = courseActionShape,
                    content = { Text("Открыть") },
                )
                // The label comes from SongTasksContent and shows the song's task count rather
                // than fixed text.
                OutlinedButton(
                    onClick = remember(onPractice, song) { PracticeSongClick(onPractice, song) },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    shape = courseActionShape,
                    content = SongTasksContent(ownTasks),
                )
            }
            // The first download whose lesson id equals the song id supplies the label, told
            // whether delivery is running; with no match the fixed "На телефоне" text is shown.
            Text(
                text = downloads.firstOrNull { it.lesson.id == song.id }
                    ?.label(deliveryRunning.value, true)
                    ?: "На телефоне",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // Counts the song's tasks that progress reports as checked; the tally line appears
            // only when at least one is checked.
            val checked = ownTasks.count(progress::practiceTaskChecked)
            if (checked > 0) {
                Text(
                    text = "Проверено $checked из ${ownTasks.size} заданий",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** "$n " and the Russian form of the noun for n: 1 фраза, 3 фразы, 11 фраз. */
internal fun russianCount(n: Int, one: String, few: String, many: String): String =
    "$n " + when {
        // 21 gives 21 % 10 == 1 with 21 % 100 == 21, so "one"; 11 fails the % 100 test, and so
        // does 111.
        n % 10 == 1 && n % 100 != 11 -> one
        // 23 gives "few"; 13 has 13 % 10 == 3 but 13 % 100 is in 12..14, so it falls to "many", as
        // do 0 and 25.
        n % 10 in 2..4 && n % 100 !in 12..14 -> few
        else -> many
    }

/**
 * Holds the callback and its song, so the button's onClick needs no new lambda on each
 * composition.
 */
internal class OpenSongClick(private val onOpen: (Song) -> Unit, private val song: Song) : () -> Unit {
    override fun invoke() = onOpen(song)
}

/**
 * Same role as OpenSongClick, for the practice callback.
 */
internal class PracticeSongClick(private val onPractice: (Song) -> Unit, private val song: Song) : () -> Unit {
    override fun invoke() = onPractice(song)
}

/** The practice button's label: how many tasks the song has. */
internal fun SongTasksContent(ownTasks: List<SongPracticeTask>): @Composable RowScope.() -> Unit = {
    Text(russianCount(ownTasks.size, "задание", "задания", "заданий"))
}

/** The installed package's cover, else the catalogue's drawable, else the app's art. */
@Composable
internal fun songCoverPainter(song: Song): Painter {
    // Read before remember because getIdentifier below needs the resources and package name.
    val context = LocalContext.current
    // Decoded once per coverFile value; a blank path skips decoding, and a file that fails to
    // decode yields null.
    val cover = remember(song.coverFile) {
        song.coverFile.takeIf { it.isNotBlank() }?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
    }
    // A successfully decoded file wins over any drawable name.
    if (cover != null) return BitmapPainter(cover)
    // getIdentifier returns 0 when no drawable has that name; the lookup is cached per
    // coverResource.
    val named = remember(song.coverResource) {
        context.resources.getIdentifier(song.coverResource, "drawable", context.packageName)
    }
    // Falls back to the app's own art whenever the named lookup gave 0.
    return painterResource(if (named != 0) named else R.drawable.ic_launcher_art)
}
