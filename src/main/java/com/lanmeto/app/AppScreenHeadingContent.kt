/*
 * Draws the heading of the song player: an optional back button, a row with the cover, title,
 * current section and a translation toggle, and a playback error note. AppScreenHeadingContent is
 * a composable function object built from state holders that the caller owns, so each invocation
 * reads their current values. Its back action, shared by the button and system Back, pauses the
 * player. It restores the practice song when returning to exercises or review, then switches
 * viewState to the saved return screen and clears the return and dictionary flags.
 */
package com.lanmeto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

/**
 * Because it implements a composable () -> Unit, an instance can be passed wherever a composable
 * lambda is expected. ink, accent, currentLine and compactLandscape are plain values fixed at
 * construction, while the MutableState fields are read live.
 */
internal class AppScreenHeadingContent(
    private val playerReturnScreenState: MutableState<String?>,
    private val player: Player,
    private val allCourseSongs: List<Song>,
    private val practiceSongIdState: MutableState<String?>,
    private val progress: LessonProgress,
    private val songState: MutableState<Song>,
    private val speedState: androidx.compose.runtime.MutableFloatState,
    private val translationState: MutableState<Boolean>,
    private val viewState: MutableState<String>,
    private val returnToDictionaryState: MutableState<Boolean>,
    private val ink: Color,
    private val currentLine: Int,
    private val compactLandscape: Boolean,
    private val accent: Color,
    private val playbackErrorState: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The keys are the holder objects, not their values. The same lambda therefore survives
        // recompositions and still sees current values through .value.
        val back = androidx.compose.runtime.remember(
            player, playerReturnScreenState, allCourseSongs, practiceSongIdState,
            progress, songState, speedState, translationState, viewState,
            returnToDictionaryState
        ) {
            {
                // The pause comes first so audio stops before the view changes.
                player.pause()
                // Only the "exercises" and "review" return screens call restorePracticeSong. Every
                // other return screen skips it.
                if (playerReturnScreenState.value == "exercises" || playerReturnScreenState.value == "review") restorePracticeSong(allCourseSongs, practiceSongIdState, progress, player, songState, speedState, translationState)
                // This must run before the next line clears the return screen. A null return
                // screen falls back to "library". For example, a saved "grammar" sets the view to
                // "grammar", and then the return screen becomes null, which hides the back button
                // row.
                viewState.value = playerReturnScreenState.value ?: "library"
                playerReturnScreenState.value = null
                // The dictionary return flag is reset on every exit, whatever the target screen.
                returnToDictionaryState.value = false
            }
        }
        // System Back leaves the player the way its back button does.
        BackHandler(onBack = back)
        // Back button, shown only when the player was opened from another screen
        if (playerReturnScreenState.value != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The 48dp minimum height keeps the button large enough to tap, even with the
                // small vertical padding.
                OutlinedButton(
                    onClick = back,
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = CoursePalette.surface,
                        contentColor = CoursePalette.accent
                    ),
                    border = androidx.compose.foundation.BorderStroke(1.dp, CoursePalette.outline),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp),
                    content = { HeadingButtonContent(playerReturnScreenState) }
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = songCoverPainter(songState.value),
                contentDescription = "Обложка песни",
                modifier = Modifier.size(48.dp).clip(MaterialTheme.shapes.small),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Only the part before the " — " separator is shown, so "Name — Artist" displays
                // as "Name". A title without the separator is shown whole.
                Text(
                    text = songState.value.title.substringBefore(" — "),
                    color = ink,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                // A negative currentLine means playback is before the first lyric line, so the
                // intro label is shown. Otherwise currentLine indexes songState.value.lines and
                // must be below its size.
                Text(
                    text = if (currentLine < 0) "♫ Инструментальное вступление" else "♫ " + songState.value.lines[currentLine].section,
                    color = accent,
                    maxLines = if (compactLandscape) 1 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            TextButton(
                onClick = androidx.compose.runtime.remember(translationState) {
                    {
                        translationState.value = !translationState.value
                    }
                },
                modifier = Modifier.semantics(
                    mergeDescendants = false,
                    properties = androidx.compose.runtime.remember<SemanticsPropertyReceiver.() -> Unit>(translationState) {
                        { contentDescription = if (translationState.value) "Скрыть перевод" else "Показать перевод" }
                    })
            ) {
                ToggleTranslationLabel(accent, translationState)
            }
        }
        // Only the presence of an error is checked. The shown text is always the same fixed
        // message, whatever the error string holds.
        if (playbackErrorState.value != null) {
            Text(
                text = "Не удалось открыть аудио. Обнови урок в аккаунте и попробуй ещё раз.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The player's back button: an arrow and where it leads. */
@Composable
internal fun HeadingButtonContent(returnScreen: MutableState<String?>) {
    // The icon has no description because the text beside it already names the destination.
    Icon(Icons.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    // Each known return screen maps to its own label. "library" and any unlisted value fall to the
    // songs label.
    Text(
        when (returnScreen.value) {
            "exercises" -> "К заданиям"
            "review" -> "К проверке"
            "grammar" -> "К грамматике"
            "vocabulary" -> "К словарю"
            "daily" -> "К занятию"
            "knowledge" -> "К карточкам"
            "examples" -> "К примерам"
            "progress" -> "К плану уроков"
            else -> "К песням"
        },
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Labels the translation toggle with the action it will take: "Без перевода" while translation is
 * on, "Перевод" while it is off.
 */
@Composable
internal fun ToggleTranslationLabel(accent: Color, translation: MutableState<Boolean>) {
    Text(
        text = if (translation.value) "Без перевода" else "Перевод",
        color = accent,
        style = MaterialTheme.typography.labelLarge
    )
}
