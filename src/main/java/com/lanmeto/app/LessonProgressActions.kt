/*
 * Draws the "continue learning" heading and three full-width buttons that pass navigation to the
 * caller's callbacks. The player button reads the shared selected-song index when it is clicked,
 * so it follows whatever the song menu last set.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LessonProgressActions(
    onOpenPlayer: (Int) -> Unit,
    selectedSong: MutableIntState,
    onOpenKnowledge: () -> Unit,
    onOpenPractice: () -> Unit,
) {
    Text("Продолжить обучение", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(8.dp))
    // The lambda is remembered per callback and state object, and it reads intValue only at click
    // time, not during composition, so a new selection reaches onOpenPlayer without a new lambda.
    val openPlayer = remember(onOpenPlayer, selectedSong) { { onOpenPlayer(selectedSong.intValue) } }
    Button(onClick = openPlayer, modifier = Modifier.fillMaxWidth()) { Text("Открыть песню в плеере") }
    OutlinedButton(onOpenKnowledge, Modifier.fillMaxWidth()) { Text("Открыть знания") }
    OutlinedButton(onOpenPractice, Modifier.fillMaxWidth()) { Text("Открыть практику") }
}
