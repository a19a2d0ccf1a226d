package com.lanmeto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The course's lines for a word, pattern or phrase (view "examples"); a tap opens one in the player. */
@Composable
internal fun CourseExamplesScreen(
    courseIndex: CourseIndex,
    request: CourseExampleRequest,
    onBack: () -> Unit,
    onOpenLine: (Int, Int) -> Unit,
) {
    val examples = remember(courseIndex, request) { courseIndex.referencesFor(request) }
    val expandedRepetition = remember(request) { mutableStateOf(emptySet<String>()) }
    BackHandler(onBack = onBack)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            TextButton(onClick = onBack) { Text("← К карточкам") }
            Text(request.title, style = MaterialTheme.typography.headlineSmall)
            CourseScopeSummary(courseIndex, examples)
        }
        if (examples.isEmpty()) item { Text("В песнях курса пока нет таких строк.") }
        courseExampleItems(examples, expandedRepetition.value, toggleRepeats = { key -> expandedRepetition.value = if (key in expandedRepetition.value) expandedRepetition.value - key else expandedRepetition.value + key }, onOpenLine = onOpenLine)
    }
}
