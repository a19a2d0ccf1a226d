/*
 * Draws the audio transport for the lyrics player: a seek slider with elapsed and total time, a
 * speed toggle, a play/pause button and a follow button. All state is hoisted. The composable
 * reads and writes the caller's state holders and drives the media3 Player directly, so each
 * handler updates both the state and the player to keep them in step. Seeking and following call
 * releasePhrase on playback. Both the play button and the follow button switch followLyrics back
 * on and ask PlayerPlayback for a resume position before calling play.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

@Composable
internal fun TransportControls(
    accent: Color,
    duration: Long,
    followLyrics: MutableState<Boolean>,
    playback: MutableState<PlayerPlayback>,
    player: Player,
    position: MutableLongState,
    audioLoaded: MutableState<Boolean>,
    speed: MutableFloatState,
    selectedLine: MutableIntState,
    playing: MutableState<Boolean>
) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
        // The label appears only while a fragment is set, and its text follows the repeat flag.
        if (playback.value.fragment != null) {
            Text(
                if (playback.value.repeat) "Повтор фрагмента включён" else "Фрагмент · один раз",
                color = accent,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // This is the played fraction of the track; for example, position 30_000 with duration
        // 120_000 gives 0.25. Coercing keeps a position past the end at a full bar, and a zero
        // duration yields 0 instead of dividing by zero.
        val sliderValue = if (duration > 0L) {
            (position.longValue.toFloat() / duration).coerceIn(0f, 1f)
        } else {
            0f
        }
        Slider(
            value = sliderValue,
            onValueChange = { fraction ->
                if (duration > 0L) {
                    followLyrics.value = true
                    playback.releasePhrase()
                    // The fraction maps back to milliseconds, so 0.25 of 120_000 is 30_000.
                    val target = (duration * fraction).toLong()
                    // Position is written before seeking so the slider and the elapsed label move
                    // with the drag rather than waiting on the player.
                    position.longValue = target
                    player.seekTo(target)
                }
            },
            enabled = audioLoaded.value && duration > 0L,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "Позиция воспроизведения" },
            colors = SliderDefaults.colors(
                thumbColor = CoursePalette.accent,
                activeTrackColor = CoursePalette.accent,
                inactiveTrackColor = CoursePalette.outline
            )
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Milliseconds are shown as minutes and zero-padded seconds, so 125_000 becomes
            // "2:05".
            Text(
                "%d:%02d".format(
                    position.longValue / 60_000,
                    (position.longValue / 1_000) % 60
                ),
                color = CoursePalette.muted,
                fontSize = 12.sp
            )
            Text(
                "%d:%02d".format(
                    duration / 60_000,
                    (duration / 1_000) % 60
                ),
                color = CoursePalette.muted,
                fontSize = 12.sp
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 1.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = {
                    speed.floatValue = when (speed.floatValue) {
                        1f -> 0.75f
                        0.75f -> 1.25f
                        else -> 1f
                    }
                    player.setPlaybackSpeed(speed.floatValue)
                },
                colors = ButtonDefaults.textButtonColors(contentColor = CoursePalette.accent)
            ) {
                // The float prints as Kotlin formats it, giving labels such as "1.0×" or "0.75×".
                Text("${speed.floatValue}×")
            }
            FilledIconButton(
                onClick = {
                    if (player.isPlaying) {
                        // Pausing leaves the position and playback untouched.
                        player.pause()
                    } else {
                        followLyrics.value = true
                        // Playback is updated first because resumePosition is then read from the
                        // new value, so swapping these two steps would compute the resume point
                        // from stale state.
                        playback.value = playback.value.forResume(player.currentPosition)
                        val resume = playback.value.resumePosition(player.currentPosition, duration)
                        // The seek is skipped when the player already sits at the resume point.
                        if (resume != player.currentPosition) {
                            player.seekTo(resume)
                        }
                        player.play()
                    }
                },
                enabled = audioLoaded.value,
                modifier = Modifier.size(60.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = CoursePalette.accent,
                    contentColor = CoursePalette.onAccent
                )
            ) {
                // The icon follows the hoisted playing flag, not player.isPlaying, so it changes
                // only when the caller updates that flag.
                Icon(
                    if (playing.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (playing.value) "Пауза" else "Воспроизведение",
                    modifier = Modifier.size(34.dp)
                )
            }
            // Unlike the play button, this one calls releasePhrase, resets selectedLine to -1 and
            // calls play without checking whether the player is already playing.
            TextButton(
                onClick = {
                    playback.releasePhrase()
                    selectedLine.intValue = -1
                    followLyrics.value = true
                    val resume = playback.value.resumePosition(player.currentPosition, duration)
                    if (resume != player.currentPosition) {
                        // As with the play button, the player seeks only when the computed resume
                        // point differs from its current position.
                        player.seekTo(resume)
                    }
                    player.play()
                },
                enabled = audioLoaded.value,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = CoursePalette.accent,
                    disabledContentColor = CoursePalette.muted
                )
            ) {
                Icon(Icons.Rounded.Autorenew, "Следовать", Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("Следовать", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
