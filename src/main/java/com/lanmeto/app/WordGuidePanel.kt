/*
 * Builds a reference panel for one word from the current course data: a usage guide looked up by
 * lemma and a list of verb tables produced by verbTables. The tables become filter chips; the
 * selected chip picks which table's forms are shown against six fixed Spanish subject pronouns. If
 * a guide exists, the panel goes on to show gerund, participle, commands and examples, then a
 * self-check prompt whose answer can be toggled. The chip index and the answer toggle are saved
 * per lemma.
 */
package com.lanmeto.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Emits nothing at all when the data has neither a guide for lemma nor any verb tables, so the
 * panel then takes no space in the caller's layout.
 */
@Composable
fun WordGuidePanel(
    lemma: String,
    modifier: Modifier = Modifier,
) {
    val data = CourseReferences.current
    val guide = data.wordGuides[lemma]
    // Keyed on lemma plus the data's revision and sha256, so the tables are rebuilt only when the
    // word or the loaded data changes, not on every recomposition.
    val tables = remember(lemma, data.revision, data.sha256) {
        verbTables(lemma, data)
    }
    if (guide == null && tables.isEmpty()) return

    // rememberSaveable keyed on lemma survives configuration changes but starts over at the first
    // table and a hidden answer whenever lemma changes.
    var selectedTable by rememberSaveable(lemma) { mutableIntStateOf(0) }
    var showAnswer by rememberSaveable(lemma) { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxWidth().testTag("word-guide-$lemma"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (guide != null) {
            Text("Как употреблять", style = MaterialTheme.typography.titleMedium)
            Text(guide.usage)
            if (guide.note.isNotBlank()) {
                Text(guide.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (tables.isNotEmpty()) {
            Text("Спряжение · $lemma", style = MaterialTheme.typography.titleMedium)
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chip label is the title text before the first " ·", so "A · B" gives "A"; a
                // title without that separator is shown whole.
                tables.forEachIndexed { index, (tenseName, _) ->
                    FilterChip(
                        selected = selectedTable == index,
                        onClick = { selectedTable = index },
                        label = { Text(tenseName.substringBefore(" ·")) },
                    )
                }
            }
            // coerceIn keeps a saved index inside the current list, e.g. index 3 saved when there
            // were four tables shows index 1 if only two tables remain.
            val (tenseTitle, forms) = tables[selectedTable.coerceIn(tables.indices)]
            Text(tenseTitle, style = MaterialTheme.typography.labelLarge)
            val subjects = listOf(
                "yo", "tú", "él / ella / usted", "nosotros / nosotras",
                "vosotros / vosotras", "ellos / ellas / ustedes",
            )
            // zip stops at the shorter list, so a table with fewer than six forms shows only the
            // first persons, and forms beyond the sixth are not shown.
            subjects.zip(forms).forEach { (subject, form) ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(subject, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        form,
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // Everything from here to the end depends on the guide, so a word with tables but no guide
        // shows only the conjugation.
        if (guide != null) {
        if (guide.gerund.isNotBlank()) Text("Gerundio: ${guide.gerund}")
        if (guide.participle.isNotBlank()) Text("Participio: ${guide.participle}")
        if (guide.commands.isNotEmpty()) {
            HorizontalDivider()
            Text("Просьба и запрет", style = MaterialTheme.typography.titleMedium)
            guide.commands.forEach { command ->
                Text(
                    "${command.person}: ${command.positive} / ${command.negative}",
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Text("Пример для жизни", style = MaterialTheme.typography.titleMedium)
        guide.examples.forEach { example ->
            Text(example.es, fontWeight = FontWeight.SemiBold)
            Text(example.ru, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        HorizontalDivider()
        Text("Скажи сам", style = MaterialTheme.typography.titleMedium)
        // The prompt shows the Russian text of the first example; the button below reveals that
        // same example's Spanish text, hidden again on the next press.
        Text("Закрой пример выше и скажи по-испански: ${guide.examples.first().ru}")
        TextButton(
            onClick = { showAnswer = !showAnswer },
            modifier = Modifier.testTag("word-guide-answer-$lemma"),
        ) {
            Text(if (showAnswer) "Скрыть вариант" else "Показать вариант ответа")
        }
        if (showAnswer) {
            Text(guide.examples.first().es, color = MaterialTheme.colorScheme.primary)
        }
        }
    }
}
