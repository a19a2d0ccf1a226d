/*
 * Renders the app's top bar as a composable object whose look depends on the current screen name
 * held in `view`. Each button changes the screen by writing a new name into `view`, so the screen
 * changes without any navigation library. Since `invoke` reads `view.value`, the bar is redrawn
 * whenever that name changes. Before opening the account screen, the account button pauses the
 * shared player and saves a bookmark of the current song, position, speed and translation setting
 * through `progress`.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

/**
 * Holds state shared with the rest of the screen: writing `view` switches screens, and the other
 * values are only read to build the bookmark.
 */
internal class AppScreenTopBarContent(
    private val view: MutableState<String>,
    private val player: Player,
    private val progress: LessonProgress,
    private val song: MutableState<Song>,
    private val speed: MutableFloatState,
    private val translation: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back appears only on the account, downloads, lesson progress and knowledge screens,
            // and always returns to the library.
            if (view.value in setOf("account", "downloads", "progress", "knowledge")) {
                IconButton(onClick = { view.value = "library" }) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = "Назад")
                }
            }
            // Weight 1f gives the title column all leftover width, so the trailing icons stay at
            // the right edge whether or not Back is shown.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only account and downloads have titles of their own; library, progress,
                // knowledge and any other name fall back to the app title.
                val title = when (view.value) {
                    "account" -> "Мой аккаунт"
                    "downloads" -> "Уроки на телефоне"
                    else -> "Aprende Español con Música"
                }
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                if (view.value == "library") {
                    Text(
                        "ИСПАНСКИЙ ЧЕРЕЗ ПЕСНИ",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The lesson progress opens from the library.
            if (view.value == "library") {
                IconButton(onClick = { view.value = "progress" }) {
                    Icon(Icons.Rounded.CheckCircle, contentDescription = "Прогресс уроков")
                }
            }
            // The account button shows on every screen except account itself, so Back is the only
            // way out of the account screen.
            if (view.value != "account") {
                IconButton(
                    onClick = {
                        player.pause()
                        progress.savePlayback(
                            PlaybackBookmark(
                                song.value.id,
                                player.currentPosition.coerceAtLeast(0L),
                                speed.floatValue,
                                translation.value
                            )
                        )
                        view.value = "account"
                    }
                ) {
                    Icon(Icons.Rounded.Person, contentDescription = "Мой аккаунт")
                }
            }
        }
    }
}
