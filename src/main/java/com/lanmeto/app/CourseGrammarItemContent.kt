/*
 * Draws the header and filter controls of the whole-course grammar view: the plan control, an
 * optional back button, a title with song and topic counts, a search field and two rows of
 * selectable chips. It keeps no state of its own, and every input writes straight into a
 * MutableState owned by the caller, which recomposes whatever reads it.
 */
package com.lanmeto.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CourseGrammarItemContent(
    courseIndex: CourseIndex,
    topics: List<CourseGrammarLesson>,
    queryState: MutableState<String>,
    moduleState: MutableState<String>,
    reviewModeState: MutableState<String>,
    backLabel: String,
    onBackToSource: (() -> Unit)?,
    planControl: @Composable () -> Unit
) {
    planControl()
    // The back button shows only when a callback is given; passing null hides it.
    if (onBackToSource != null) {
        TextButton(onClick = onBackToSource) {
            Text("← $backLabel")
        }
    }
    Text("Грамматика всего курса", style = MaterialTheme.typography.headlineSmall)
    Text("${courseIndex.songs.size} песен · ${topics.size} тем. Карточка собирает все подходящие строки.")
    OutlinedTextField(
        value = queryState.value,
        onValueChange = { queryState.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Найти тему, правило или пример") },
        singleLine = true
    )
    // The chips are "Все" plus each topic's module once, in first-seen order, so modules A, B, A
    // give Все, A, B; a stored module matching none of them leaves every chip unselected.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        (listOf("Все") + topics.map { it.module }.distinct()).forEach { module ->
            FilterChip(
                selected = moduleState.value == module,
                onClick = { moduleState.value = module },
                label = { Text(module) }
            )
        }
    }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The labels double as the stored mode values, so code comparing reviewModeState must use
        // these exact strings.
        listOf("Все темы", "Не проверены", "С ошибками").forEach { mode ->
            FilterChip(
                selected = reviewModeState.value == mode,
                onClick = { reviewModeState.value = mode },
                label = { Text(mode) }
            )
        }
    }
}
