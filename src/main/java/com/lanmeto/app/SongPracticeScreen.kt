/*
 * Draws the practice screen for one song, either browsing the song's tasks through a filter, a
 * goal and a saved cursor, or stepping through a short session supplied by the caller. Filter,
 * goal, cursor and draft are read from progress and re-read whenever the local revision counter or
 * navigationRevision changes, and every write through progress bumps revision so those remembered
 * values refresh. The selected task's draft is edited through the local save function and
 * submitted once by the check button, which records the result and reports it to the session
 * callback. Scroll position is stored per task key when that key is left and restored when a task
 * opens. AnswerOption draws one radio choice of a test task.
 */
package com.lanmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState

/**
 * Draws nothing when songId is not among songs. A non-null shortSession switches the screen from
 * free browsing to session steps, where the task comes from the session cursor and the session
 * callbacks drive navigation.
 */
@Composable
fun SongPracticeScreen(
    songs: List<Song>,
    tasks: List<SongPracticeTask>,
    questions: List<CourseQuestion>,
    songId: String,
    progress: LessonProgress,
    index: CourseIndex,
    onSelectSong: (Song) -> Unit,
    onBackToSong: () -> Unit,
    onReview: () -> Unit,
    onOpenLine: (CourseExample) -> Unit,
    onOpenGrammar: (String) -> Unit,
    onOpenWord: (String) -> Unit,
    onProgressChanged: () -> Unit,
    navigationRevision: Int = 0,
    planControl: @Composable () -> Unit = {},
    shortSession: ShortStudySession? = null,
    onSessionAnswer: (Boolean) -> Unit = {},
    onSessionNext: () -> Unit = {},
    onSessionExit: () -> Unit = {},
) {
    val context = LocalContext.current
    // The collected value is used only as a key of practiceDraft, so a change reported by
    // NativeStudy reloads the draft.
    val nativeChanges by NativeStudy.changes.collectAsState()
    // The early return happens before any later remember call, so an unknown songId composes
    // nothing at all.
    val song = songs.find { it.id == songId } ?: return
    // Local counter bumped after each write to progress; the remember blocks below list it as a
    // key so they re-read stored state.
    var revision by remember { mutableIntStateOf(0) }
    // Filter and goal are re-read from progress when the song, the local revision or the caller's
    // navigationRevision changes.
    val filter = remember(songId, revision, navigationRevision) { progress.practice.filter(songId) }
    val goal = remember(songId, revision, navigationRevision) { progress.practice.goal(songId) }
    // Cursors are stored per filter and goal pair: filter "tests" with goal "all" gives key
    // "tests", with goal "transfer" it gives "tests:transfer".
    val goalFilterKey = if (goal == "all") filter else "$filter:$goal"
    var goalMenuOpen by remember { mutableStateOf(false) }
    // Unfiltered task list of the song, used for chip counts, the checked total and the
    // stale-cursor notice.
    val songTasks = remember(tasks, songId) { practiceTaskForSong(tasks, songId) }
    val filtered = remember(tasks, songId, filter, goal) {
        goalPracticeForSong(tasks, songId, filter, goal)
    }
    // The saved id may name a task that no longer exists; the notice further down checks that case
    // against songTasks.
    val savedCursorId = remember(songId, goalFilterKey, revision, navigationRevision) {
        progress.practice.cursor(songId, goalFilterKey)
    }
    // Outside a session the task is resolved from the filtered list and the saved id; in a session
    // it is the item at the session cursor, and a cursor past the end yields null, which leads to
    // the finished or missing-task branch.
    val selectedTask = if (shortSession == null) practiceTaskLocation(filtered, savedCursorId) else {
        val item = shortSession.items.getOrNull(shortSession.cursor)
        item?.task(tasks)
    }
    var controlsOpen by rememberSaveable { mutableStateOf(false) }
    // Each task gets its own scroll key, for example "practice:s1:tests:transfer:t7" outside a
    // session, or the session id in place of the filter key inside one.
    val scrollKey = "practice:$songId:${shortSession?.id ?: goalFilterKey}:${selectedTask?.id}"
    val scrollState = rememberScrollState(progress.navigation.scroll(scrollKey))
    // The dispose closure captures the key it was created with, so on a key change the old
    // position is saved under the old key before the new effect starts.
    DisposableEffect(scrollKey, scrollState) {
        onDispose { progress.navigation.scroll(scrollKey, scrollState.value) }
    }
    var songMenuOpen by remember { mutableStateOf(false) }
    // Saved across configuration changes and reset when the song changes.
    var phraseMode by rememberSaveable(songId) { mutableStateOf("translation") }
    // Tasks without a phrase are tests; the chosen phrase mode applies only outside sessions and
    // for non-transfer goals, so sessions and transfer tasks always use "translation" and never
    // gap.
    val interactionMode = if (selectedTask?.phrase == null) "test"
    else if (shortSession == null && selectedTask.goal != "transfer") phraseMode
    else "translation"
    // Each step of a short session keeps its own draft.
    val draftMode = if (shortSession != null) "short:${shortSession.id}:${shortSession.cursor}" else interactionMode
    val draftSignature = selectedTask?.signature
    // Recomputed when the task signature, draft mode, revision or NativeStudy changes differ; with
    // no task selected an empty PracticeDraft is used.
    val practiceDraft = remember(draftSignature, draftMode, revision, nativeChanges) {
        selectedTask?.let {
            // Gap drafts come from progress only; other modes pass the stored draft to
            // NativeStudy.practiceDraft and use what it returns.
            if (interactionMode == "gap") progress.practice.draft(it, draftMode)
            else (NativeStudy.practiceDraft(context, songId, it, progress.practice.draft(it, draftMode)))
        } ?: PracticeDraft()
    }
    // Runs when the song, the filter/goal key or the task changes: it stores the cursor only
    // outside a session, then calls NativeStudy.resume in "practice" mode with the task id and the
    // saved playback position, or 0 when none is saved.
    LaunchedEffect(songId, goalFilterKey, selectedTask?.id) {
        selectedTask?.let {
            if (shortSession == null) progress.practice.setCursor(songId, goalFilterKey, it.id)
            val resume = progress.playback(songId)
            NativeStudy.resume(
                context,
                song,
                -1,
                resume?.positionMs ?: 0L,
                null,
                null,
                "practice",
                it.id,
            )
        }
        // rememberScrollState applies its initial value only when first created and has no key, so
        // a new task keeps the same state object; this scroll restores the position stored for the
        // new key.
        scrollState.scrollTo(progress.navigation.scroll(scrollKey))
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(scrollState)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Bumping revision here makes every revision-keyed value re-read stored progress.
        StudySyncNotice { revision += 1 }
        // A session shows an exit button, a mode heading, the song title and whether the current
        // item is a review; free practice shows the song picker and controls instead.
        if (shortSession != null) {
            val target = shortSession.items.getOrNull(shortSession.cursor)
            TextButton(onClick = onSessionExit) { Text("Прервать занятие") }
            Text(
                if (shortSession.mode == "daily") "10 минут сегодня" else "Разберём ошибки",
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(song.title, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                if (target?.review == true) "ПОВТОРЕНИЕ" else "НОВОЕ ЗАДАНИЕ",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
        Text("Практика", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)

        // The Box anchors the song dropdown under the full-width button.
        Box(Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { songMenuOpen = true },
                shape = courseActionShape,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Выбранная песня", style = MaterialTheme.typography.labelSmall)
                    Text(song.title, style = MaterialTheme.typography.titleMedium)
                }
                Text("Сменить ▾")
            }
            DropdownMenu(expanded = songMenuOpen, onDismissRequest = { songMenuOpen = false }) {
                // Songs are listed with 1-based numbers; picking one closes the menu before
                // calling onSelectSong.
                songs.forEachIndexed { idx, item ->
                    DropdownMenuItem(
                        text = { Text("${idx + 1}. ${item.title}") },
                        onClick = { songMenuOpen = false; onSelectSong(item) }
                    )
                }
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(onClick = onBackToSong, modifier = Modifier.weight(1f)) { Text("Петь дальше") }
            OutlinedButton(onClick = onReview, modifier = Modifier.weight(1f), shape = courseActionShape) {
                Text("Проверка")
            }
        }

        // The toggle is saveable, so the settings panel keeps its open state across configuration
        // changes.
        TextButton(onClick = { controlsOpen = !controlsOpen }) {
            Text(if (controlsOpen) "Скрыть настройки" else "Фильтры и план занятия")
        }

        if (controlsOpen) {
        planControl()

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip counts the song's tasks: "all" counts every task, the others only tasks
            // whose kind matches the value.
            listOf("all" to "Все", "tests" to "Тесты", "phrases" to "Фразы").forEach { (value, label) ->
                val count = songTasks.count { value == "all" || it.kind == value }
                FilterChip(
                    selected = filter == value,
                    onClick = { progress.practice.setFilter(songId, value); revision += 1 },
                    label = { Text("$label · $count") },
                )
            }
        }

        Box(Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { goalMenuOpen = true },
                modifier = Modifier.fillMaxWidth(),
                shape = courseActionShape,
            ) {
                // getValue throws NoSuchElementException unless goal is a key of practiceGoals.
                Text("Учебная цель: ${practiceGoals.getValue(goal)}")
            }
            DropdownMenu(expanded = goalMenuOpen, onDismissRequest = { goalMenuOpen = false }) {
                practiceGoals.forEach { (value, label) ->
                    val count = songTasks.count { value == "all" || it.goal == value }
                    // Picking a goal also resets the filter to "all", so the new goal starts from
                    // the full set of kinds.
                    DropdownMenuItem(text = { Text("$label · $count") }, onClick = {
                        progress.practice.setGoal(songId, value)
                        progress.practice.setFilter(songId, "all")
                        goalMenuOpen = false
                        revision += 1
                    })
                }
            }
        }
        }
        }

        // Counted over all the song's tasks, not only the filtered ones.
        val checked = songTasks.count { progress.practiceTaskChecked(it) }
        if (shortSession == null) {
            Text("Проверено: $checked из ${songTasks.size}", style = MaterialTheme.typography.bodyMedium)
        }

        // With no task there are three cases: a finished session shows its totals, an unfinished
        // session item that could not be resolved offers to move on, and free practice shows an
        // empty-filter message with a reset when the song has any tasks.
        if (selectedTask == null) {
            if (shortSession?.finished == true) {
                // The session's end: its result and the way back.
                Text("Занятие завершено", style = MaterialTheme.typography.titleMedium)
                Text("Верно: ${shortSession.correct} из ${shortSession.items.size} · пропущено: ${shortSession.skipped}")
                Button(onClick = onSessionExit, shape = courseActionShape) { Text("К песням") }
            } else if (shortSession != null) {
                Text("Это задание обновилось или больше недоступно. Продолжи с остальными заданиями.")
                Button(onClick = onSessionNext) { Text("Дальше") }
            } else {
                Text(
                    if (songTasks.isEmpty()) "Упражнения к этой песне ещё не добавлены" else "По этому фильтру заданий нет",
                    style = MaterialTheme.typography.titleMedium,
                )
                if (songTasks.isNotEmpty()) {
                    TextButton(onClick = {
                        progress.practice.setFilter(songId, "all")
                        progress.practice.setGoal(songId, "all")
                        revision += 1
                    }) { Text("Показать все задания") }
                }
            }
            // Ends the Column content here, so none of the task UI below is drawn.
            return@Column
        }

        // Persists the draft under draftMode, mirrors it to NativeStudy outside gap mode (the
        // answer while unsubmitted, null once submitted), and bumps revision so practiceDraft is
        // reloaded.
        fun save(next: PracticeDraft) {
            progress.practice.save(selectedTask, draftMode, next)
            if (interactionMode != "gap") NativeStudy.draft(context, songId, selectedTask, if (next.submitted) null else next.answer)
            revision += 1
        }

        // Free practice takes the task's index in the filtered list; a session uses its own cursor
        // and item count.
        val position = if (shortSession == null) filtered.indexOfFirst { it.id == selectedTask.id } else shortSession.cursor
        val count = shortSession?.items?.size ?: filtered.size
        Text("Задание ${position + 1} из $count", style = MaterialTheme.typography.labelLarge)
        if (shortSession == null && savedCursorId != null && songTasks.none { it.id == savedCursorId }) {
            Text(
                "Сохранённое задание обновилось. Открыто доступное задание этой песни.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The bar shows tasks before the current one: position 2 of 5 gives 0.4; coerceAtLeast(1)
        // keeps an empty count from dividing by zero.
        LinearProgressIndicator(
            progress = { position.toFloat() / count.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
        )

        // Mode chips appear under the same conditions that let interactionMode follow phraseMode.
        if (shortSession == null && selectedTask.phrase != null && selectedTask.goal != "transfer") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("translation" to "Перевод", "gap" to "Пропуск").forEach { (value, label) ->
                    FilterChip(
                        selected = phraseMode == value,
                        onClick = { phraseMode = value },
                        label = { Text(label) },
                    )
                }
            }
        }

        // In gap mode the first word of four or more letters is blanked out.
        val words = selectedTask.answer.trim().split(Regex("\\s+"))
        // Word length includes punctuation; with no word of four or more characters, -1 is coerced
        // to 0. For "Yo te quiero." the words are Yo, te, quiero., so index 2 is chosen and the
        // blank word is "quiero".
        val blankIndex = words.indexOfFirst { it.length >= 4 }.coerceAtLeast(0)
        val blankWord = words[blankIndex].trim('.', ',', '!', '?', '¿', '¡', ';', ':', '«', '»')
        // In gap mode only the blanked word is checked and shown as the sample; otherwise the
        // whole answer is.
        val expected = if (interactionMode == "gap") blankWord else selectedTask.answer

        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The heading follows the mode, with transfer tasks checked before the plain
                // translation case.
                Text(
                    when {
                        interactionMode == "test" -> "Выберите верный вариант"
                        interactionMode == "gap" -> "Восстановите слово"
                        selectedTask.goal == "transfer" -> "Преобразуйте предложение"
                        else -> "Переведите на испанский"
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    if (interactionMode == "gap") {
                        // The sentence is rebuilt from the split words joined by single spaces,
                        // with the chosen word replaced by underscores.
                        words.mapIndexed { i, word -> if (i == blankIndex) "_____" else word }.joinToString(" ")
                    } else {
                        selectedTask.prompt
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }

        // Tasks with a question are answered by choosing an option; all others by typed text.
        val question = selectedTask.question
        if (question != null) {
            question.options.forEach { option ->
                AnswerOption(
                    option,
                    practiceDraft.answer == option,
                    !practiceDraft.submitted,
                    { save(practiceDraft.copy(answer = option)) },
                )
            }
        } else {
            OutlinedTextField(
                value = practiceDraft.answer,
                onValueChange = { save(practiceDraft.copy(answer = it.take(20000))) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !practiceDraft.submitted,
                label = {
                    Text(
                        when {
                            interactionMode == "gap" -> "Пропущенное слово"
                            selectedTask.goal == "transfer" -> "Ваш ответ"
                            else -> "Ваш перевод"
                        }
                    )
                },
                minLines = 2,
            )
            // Tasks without a question are expected to carry a phrase; the non-null assertion
            // throws otherwise. The hint toggle is stored in the draft like the answer.
            if (selectedTask.phrase!!.hint.isNotBlank()) {
                TextButton(onClick = { save(practiceDraft.copy(hint = !practiceDraft.hint)) }) {
                    Text(if (practiceDraft.hint) "Скрыть подсказку" else "Подсказка")
                }
                if (practiceDraft.hint) Text(selectedTask.phrase.hint)
            }
        }

        // The check block exists only while the draft is unsubmitted, and the button is also
        // disabled for a blank answer. A test answer is correct on exact equality with the
        // question answer; a typed answer is correct when checkPhraseDraft reports an exact match
        // against expected.
        if (!practiceDraft.submitted) {
            // The answer is recorded once, and only in non-gap modes when the sample was not
            // revealed first. The session counts a success only for a correct, credited answer.
            Button(
                onClick = {
                    val correct = if (question != null) practiceDraft.answer == question.answer
                    else checkPhraseDraft(practiceDraft.answer, expected).exact
                    progress.practice.save(selectedTask, draftMode, practiceDraft)
                    if (interactionMode != "gap") NativeStudy.draft(context, songId, selectedTask, null)
                    val submitted = progress.practice.submit(selectedTask, draftMode, correct) { result ->
                        progress.recordPracticeAnswer(selectedTask, result, questions)
                        // The result given by submit is passed both to the progress record,
                        // together with the course questions, and to NativeStudy.review.
                        NativeStudy.review(context, songId, selectedTask, result)
                    }
                    if (shortSession != null) onSessionAnswer(submitted.correct && submitted.credited)
                    revision += 1
                    onProgressChanged()
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = practiceDraft.answer.isNotBlank() && !practiceDraft.submitted,
                shape = courseActionShape,
            ) { Text("Проверить") }
        }

        if (practiceDraft.submitted) {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The title separates a correct answer, a wrong test answer and a typed answer
                    // that differs from the sample.
                    Text(
                        if (practiceDraft.correct) "Верно"
                        else if (question != null) "Нужно повторить"
                        else "Сравним с образцом",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (!practiceDraft.correct && question == null) {
                        // The explanation is recomputed from the submitted answer and the same
                        // expected text used for the check.
                        Text(checkPhraseDraft(practiceDraft.answer, expected).explanation)
                    }
                    if (!practiceDraft.correct) {
                        Text("Образец: $expected")
                    }
                    Text(selectedTask.explanation)
                    // The last line explains why an uncredited answer did not count: gap mode, or
                    // a sample revealed before answering.
                    Text(
                        if (practiceDraft.credited) "Результат сохранён"
                        else if (interactionMode == "gap") "Ответ сохранён. Полная фраза проверяется в режиме «Перевод»."
                        else "Ответ сверён после просмотра образца. Попробуйте ответить самостоятельно в следующей попытке.",
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            if (shortSession == null) {
                // Saving an empty draft clears the answer and the submitted flag; a session offers
                // no retry, so each step is answered once.
                OutlinedButton(onClick = { save(PracticeDraft()) }, shape = courseActionShape) {
                    Text("Попробовать ещё раз")
                }
            }
        }

        if (question == null) {
            // Revealing the sample is stored in the draft and affects whether a later check is
            // credited.
            TextButton(onClick = { save(practiceDraft.copy(revealed = true)) }) { Text("Показать образец") }
            if (practiceDraft.revealed) {
                Text(expected, style = MaterialTheme.typography.titleMedium)
                Text(selectedTask.explanation)
            }
        }

        Text(
            if (selectedTask.sources.isEmpty()) "Дополнительный пример этого урока" else "Связь с песней",
            style = MaterialTheme.typography.labelLarge,
        )
        // Links only to lines of this song, one per lyric context, at most two, numbered from 1;
        // the cursor is saved before each link opens so a return lands on this task.
        selectedTask.sources
            .filter { it.songId == songId }
            .distinctBy { lyricContextKey(it.line.es) }
            .take(2)
            .forEach { source ->
                TextButton(onClick = {
                    progress.practice.setCursor(songId, goalFilterKey, selectedTask.id)
                    onOpenLine(source)
                }) {
                    Text(
                        (if (question == null) "♫ Строка "
                        else if (selectedTask.goal != null) "♫ Исходная строка "
                        else "♫ Контекст правила · строка ") + (source.lineIndex + 1)
                    )
                }
            }
        // Each grammar topic of the task opens the rule after saving the cursor.
        selectedTask.grammarRefs.forEach { topic ->
            TextButton(onClick = {
                progress.practice.setCursor(songId, goalFilterKey, selectedTask.id)
                onOpenGrammar(topic)
            }) {
                // A topic missing from topicTitles shows an empty title.
                Text("Правило · ${index.topicTitles[topic] ?: ""}")
            }
        }
        // At most four word keys are linked; the label falls back to the raw key when index has no
        // lexeme for it.
        selectedTask.phrase?.wordKeys?.take(4)?.forEach { word ->
            TextButton(onClick = {
                progress.practice.setCursor(songId, goalFilterKey, selectedTask.id)
                onOpenWord(word)
            }) {
                Text("Слово · ${index.lexeme(word)?.word?.displayLabel ?: word}")
            }
        }

        // In a session, the next button is enabled only after checking, and a skip button stands
        // in before that; the last step reads as finishing the session.
        if (shortSession != null) {
            Button(
                onClick = onSessionNext,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = practiceDraft.submitted,
                shape = courseActionShape,
            ) {
                Text(if (position + 1 >= count) "Завершить занятие" else "Дальше →")
            }
            if (!practiceDraft.submitted) {
                TextButton(onClick = onSessionNext) { Text("Пропустить") }
            }
        } else {
            // Moves the saved cursor to the next filtered task and wraps after the last: with 5
            // tasks, position 4 finds nothing at 5 and takes the first. The revision bump re-reads
            // the cursor.
            Button(
                onClick = {
                    val next = filtered.getOrNull(position + 1) ?: filtered.firstOrNull()
                    if (next != null) progress.practice.setCursor(songId, goalFilterKey, next.id)
                    revision += 1
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = courseActionShape,
            ) {
                // The label announces the wrap-around on the last filtered task.
                Text(if (position == filtered.lastIndex) "К началу подборки" else "Следующее задание →")
            }
        }
    }
}

/** One choice of a test task; the chosen one is marked. */
@Composable
private fun AnswerOption(option: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The whole row is the click target; the RadioButton has a null onClick, so it only shows the
    // selected and enabled state.
    Row(
        Modifier.fillMaxWidth().selectable(selected, enabled, onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(option, Modifier.padding(start = 8.dp))
    }
}
