/*
 * Draws two screens of the lesson app: a per-song progress plan and a knowledge section.
 * LessonProgressScreen counts finished stages in LessonProgress, using stageKey to build each
 * stage's key, and lays the counts out in one LazyColumn of section composables. KnowledgeScreen
 * keeps the saved category, the open card id and the chosen song, and builds a shared header with
 * tabs and a category menu. It then sends the category to the vocabulary, course or grammar
 * screens, or to buildKnowledgeList. Both screens read a revision counter that they pass to their
 * child content, so any write to it recomposes the whole screen.
 */
package com.lanmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shows the study plan for one song picked from courseSongs, a summary over all songs, and the
 * course's exercises. It draws nothing at all when the course has no songs.
 */
@Composable
fun LessonProgressScreen(
    progress: LessonProgress,
    courseSongs: List<Song>,
    onOpenPlayer: (Int) -> Unit,
    onOpenKnowledge: () -> Unit,
    onOpenPractice: () -> Unit,
    courseIndex: CourseIndex? = null,
    exercises: List<Exercise> = emptyList()
) {
    // The counter is passed to the stage section. Any write to it there redraws the counts
    // computed below, because the screen reads it.
    val revision = remember { mutableIntStateOf(0) }
    // With no songs there is no plan to show.
    if (courseSongs.isEmpty()) return

    // Read so the screen recomposes when a stage is marked as done
    revision.intValue
    // The song index survives configuration changes. A song removed since it was saved brings it
    // back within courseSongs, because stageKey indexes with it.
    val selectedSong = rememberSaveable { mutableIntStateOf(0) }
    // For example, with four songs and a saved index of 6, the index becomes 3. The new value is
    // written back into the saved state.
    selectedSong.intValue = selectedSong.intValue.coerceIn(0, courseSongs.lastIndex)
    val songTitles = courseSongs.map { it.title }
    // The first element of each lessonStages entry is the stage key that stageKey combines with
    // the song id. The count covers only the selected song.
    val completedCount = lessonStages.count { progress.done(stageKey(courseSongs, it.first, selectedSong.intValue)) }
    // Sums the finished stages over every song. For example, two songs with 3 and 5 stages done
    // give 8.
    val totalCompleted = songTitles.indices.sumOf { songIndex ->
        lessonStages.count { progress.done(stageKey(courseSongs, it.first, songIndex)) }
    }
    // Integer division rounds down. For example, 3 of 8 stages done gives 300 / 8 = 37 percent.
    val percent = completedCount * 100 / lessonStages.size


    // The sections run in a fixed order: header, summary, song picker, stage list, actions,
    // exercises. The picker and the stage list share selectedSong, so a choice in the picker
    // changes which song's stages are shown.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { LessonProgressHeader(songTitles) }
        item { LessonProgressSummary(songTitles, totalCompleted) }
        item { LessonProgressSongs(songTitles, selectedSong) }
        item { LessonProgressStages(songTitles, completedCount, selectedSong, percent, progress, courseSongs, revision) }
        item { LessonProgressActions(onOpenPlayer, selectedSong, onOpenKnowledge, onOpenPractice) }
        item { LessonProgressExercises(progress, courseIndex, exercises) }
    }
}

/**
 * Builds a progress key from the song id and the stage key. For example, song id 3 and key
 * "listen" give "stage_3_listen". The index must lie within courseSongs, or the list lookup
 * throws.
 */
internal fun stageKey(courseSongs: List<Song>, key: String, index: Int) = "stage_${courseSongs[index].id}_$key"

/**
 * The subtitle passes the three Russian forms of the noun to russianCount along with the song
 * count. It also states the number of stages per song.
 */
@Composable
internal fun LessonProgressHeader(songTitles: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Прогресс уроков", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(
            "${russianCount(songTitles.size, "песня", "песни", "песен")} · ${lessonStages.size} шагов в каждой",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** The course's exercises with their status; the topics they train come from courseIndex. */
@Composable
internal fun LessonProgressExercises(progress: LessonProgress, courseIndex: CourseIndex?, exercises: List<Exercise>) {
    // With no exercises the section draws nothing, not even its heading.
    if (exercises.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Упражнения", style = MaterialTheme.typography.titleLarge)
        Text(
            "Освоено ${exercises.count { progress.exerciseStatus(it.id) == 2 }} из ${exercises.size}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // Status 1 reads as being studied and status 2 as mastered. Any other value reads as not
        // yet studied. Only status 2 counts toward the total shown above.
        exercises.forEach { exercise ->
            val status = when (progress.exerciseStatus(exercise.id)) { 1 -> "Изучается"; 2 -> "Освоено"; else -> "Ещё не изучено" }
            // References missing from topicTitles are dropped. When courseIndex is null every
            // topic is dropped, and the topics line is left out.
            val topics = exercise.grammarRefs.mapNotNull { courseIndex?.topicTitles?.get(it) }
            Text("${exercise.ru} · $status", style = MaterialTheme.typography.bodyMedium)
            if (topics.isNotEmpty()) Text(topics.joinToString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun KnowledgeScreen(
    progress: LessonProgress,
    courseIndex: CourseIndex,
    onOpenExercise: (Int) -> Unit,
    initialCategory: String = KnowledgeWords,
    initialItem: String? = null,
    onBackToSong: (() -> Unit)? = null,
    initialSongIndex: Int = 0,
    onOpenSongLine: (Int, Int) -> Unit = { _, _ -> },
    onOpenExamples: (CourseExampleRequest) -> Unit = {},
    exercises: List<Exercise> = emptyList(),
) {
    // Keyed on the initial category and item, so opening the screen with a new target resets the
    // category the user picked.
    val category = rememberSaveable(initialCategory, initialItem) { mutableStateOf(initialCategory) }
    // Reads the current category on every access.
    val selectedCategory by category
    // Passed down to the card content in the reference list. A write to it recomposes this screen,
    // because the screen reads it below.
    val revision = remember { mutableIntStateOf(0) }
    // The song chosen in the song review is saved across configuration changes. It resets when
    // initialSongIndex changes.
    val selectedSongIndex = rememberSaveable(initialSongIndex) { mutableIntStateOf(initialSongIndex) }
    // Holds the key of the one open card, or null. It starts at initialItem, so a linked item
    // opens at once, and it resets along with the category.
    val expanded = rememberSaveable(initialCategory, initialItem) { mutableStateOf(initialItem) }
    // Keeps each category screen's saveable state under its own key. Switching categories and back
    // restores scroll position and inputs.
    val categoryScreens = rememberSaveableStateHolder()
    // Reading the revision makes the screen recompose when it changes.
    revision.intValue
    
    // Words and Phrases always use the vocabulary screen. Grammar, Rules and Connectors use it
    // only when initialItem is "conmigo"; with any other item they go to the grammar screen.
    val dictionaryCategory = selectedCategory == KnowledgeWords ||
        selectedCategory == KnowledgePhrases ||
        (
            (
                selectedCategory == KnowledgeGrammar ||
                    selectedCategory == KnowledgeRules ||
                    selectedCategory == KnowledgeConnectors
                ) && initialItem == "conmigo"
            )
    // Turns each course song into its title plus a list of (Spanish, Russian, explanation)
    // triples, one per line. The song review reads these by song index.
    val songLessons = courseIndex.songs.map { song ->
        song.title to song.lines.map { Triple(it.es, it.ru, it.explanation) }
    }
    // Keys from verbPresent plus course lexemes listed in verbKeys, de-duplicated and sorted;
    // for example {"ser","estar"} plus lexeme "ser" gives ["estar","ser"]. The verb scroll target
    // uses its position in this list, so the sort order matters.
    val courseVerbs = (verbPresent.keys + courseIndex.lexemes
        .filter { it.word.key in courseIndex.verbKeys }
        .map { it.word.key }).distinct().sorted()

    // Shared header. It is handed to the vocabulary screen to draw inside its own layout, and it
    // is called directly above the other screens. The "Знания" title is left out on vocabulary
    // screens.
    val knowledgeHeader: @Composable () -> Unit = {
        onBackToSong?.let { backToSong ->
            TextButton(onClick = backToSong, modifier = Modifier.fillMaxWidth()) { Text("← К строке песни") }
        }
        if (!dictionaryCategory) {
        Text(
            text = "Знания",
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(14.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Two tabs. "Справочник" is active for every category except Songs, and tapping it
            // always switches to Words. "Разбор песен" is active only for Songs.
            listOf(KnowledgeSongs to "Разбор песен", KnowledgeWords to "Справочник").forEach { (target, label) ->
                val active = if (target == KnowledgeSongs) {
                    selectedCategory == KnowledgeSongs
                } else {
                    selectedCategory != KnowledgeSongs
                }
                // weight(1f) splits the row evenly between the two tabs. The minimum height keeps
                // a two-line label from squeezing the button.
                OutlinedButton(
                    onClick = { category.value = target },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                        contentColor = if (active) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                    ),
                    border = BorderStroke(1.dp, if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant),
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) {
                    Text(label, maxLines = 2, softWrap = true, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        val categoriesExpanded = remember { mutableStateOf(false) }
        val allCategories = listOf(
            KnowledgeWords,
            KnowledgeVerbs,
            KnowledgePhrases,
            KnowledgeLivingPhrases,
            KnowledgeGrammar,
            KnowledgeRules,
            KnowledgeTime,
            KnowledgeConnectors,
            KnowledgeSongs,
            KnowledgeTraining,
            KnowledgeRepetition,
            KnowledgeExam,
            KnowledgeStatistics,
            KnowledgeAddSong,
        )
        if (selectedCategory != KnowledgeSongs) Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The category menu is hidden on the Songs tab. Elsewhere it lets the user jump to any
            // of the fourteen categories.
            Box(modifier = Modifier.weight(1f)) {
                OutlinedButton(
                    onClick = { categoriesExpanded.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Several categories share the label "Справочник / Категории". Any category
                    // missing from this list shows its raw name.
                    val categoryLabel = when (selectedCategory) {
                        KnowledgeWords -> "Справочник / Категории"
                        KnowledgePhrases -> "Справочник / Категории"
                        KnowledgeGrammar -> "Справочник / Категории"
                        KnowledgeVerbs -> "Справочник / Категории"
                        KnowledgeSongs -> "Разбор песен / Песни"
                        KnowledgeAddSong -> "Добавить песню"
                        KnowledgeRules -> "Грамматика / Правила"
                        KnowledgeConnectors -> "Грамматика / Связи"
                        KnowledgeTime -> "Правила / Времена"
                        KnowledgeTraining -> "Повторение / Тренировка"
                        KnowledgeExam -> "Повторение / Экзамен"
                        KnowledgeRepetition -> "Повторение / Повторение"
                        KnowledgeStatistics -> "Повторение / Статистика"
                        KnowledgeLivingPhrases -> "Справочник / Категории"
                        else -> selectedCategory
                    }
                    Text("$categoryLabel ▾", maxLines = 2, softWrap = true, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
                // The open state uses plain remember, so the menu comes back closed after the
                // header leaves composition. Choosing an item closes it.
                DropdownMenu(expanded = categoriesExpanded.value, onDismissRequest = { categoriesExpanded.value = false }) {
                    // The current category gets a dot and bold text in primary color, so it stands
                    // out in the list.
                    allCategories.forEach {
                        DropdownMenuItem(
                            text = {
                                val isActive = selectedCategory == it
                                Text(
                                    text = if (isActive) "● $it" else it,
                                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                    color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                )
                            },
                            onClick = {
                                category.value = it
                                categoriesExpanded.value = false
                            },
                        )
                    }
                }
            }
        }
    }

    // Vocabulary screens get no outer padding, because they draw the header inside their own
    // layout. The other screens get 18 dp on the sides and 16 dp at the top and bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = if (dictionaryCategory) 0.dp else 18.dp, vertical = if (dictionaryCategory) 0.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (dictionaryCategory) {
            // State is saved under the bare category name. This keeps Words and Phrases separate
            // while both use the same vocabulary screen.
            categoryScreens.SaveableStateProvider(selectedCategory) {
                // The arguments are positional. initialItem is resolved to a word key, and the
                // filter text is "Фразы" for Phrases and "Все" otherwise.
                CourseVocabularyScreen(
                    progress,
                    courseIndex,
                    -1,
                    courseIndex.resolveWordKey(initialItem),
                    onBackToSong,
                    if (selectedCategory == KnowledgePhrases) "Фразы" else "Все",
                    null,
                    0,
                    false,
                    0,
                    null,
                    knowledgeHeader,
                    onOpenSongLine,
                )
            }
        } else {
            // Outside the vocabulary screens, the header sits above the content. weight(1f) below
            // gives that content the rest of the height.
            knowledgeHeader()
            // Only these five categories reach the course screens; every other category falls
            // through to the grammar branch or the reference list.
            if (selectedCategory in listOf(KnowledgeTraining, KnowledgeRepetition, KnowledgeStatistics, KnowledgeExam, KnowledgeAddSong)) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The "course-" prefix keeps these saved states apart from the bare category
                    // keys used by the grammar and vocabulary screens.
                    categoryScreens.SaveableStateProvider("course-$selectedCategory") {
                        when (selectedCategory) {
                            KnowledgeAddSong -> CoursePackageScreen()
                            // Training and Repetition both fall to the else branch, so they share
                            // the review screen. Each still keeps its own saved state through the
                            // key.
                            KnowledgeStatistics -> CourseLearningStatistics(courseIndex, exercises, progress)
                            KnowledgeExam -> CourseExamScreen(courseIndex, progress)
                            else -> CourseReviewScreen(courseIndex, exercises, progress, onReviewLine = onOpenSongLine)
                        }
                    }
                }
            } else if (selectedCategory in listOf(KnowledgeGrammar, KnowledgeRules, KnowledgeConnectors)) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    categoryScreens.SaveableStateProvider(selectedCategory) {
                        // initialItem is resolved to a grammar key, so a linked topic opens in the
                        // grammar screen.
                        CourseGrammarScreen(
                            courseIndex,
                            courseIndex.resolveGrammarKey(initialItem),
                            progress,
                            onOpenSongLine = onOpenSongLine,
                        )
                    }
                }
            } else {
            // Lesson items for the current category, the same filter that buildKnowledgeList uses.
            // Their positions serve as the scroll target for categories without a special case.
            val selected = getLessonKnowledge().filter { it.category == selectedCategory }
            val referenceListState = androidx.compose.foundation.lazy.rememberLazyListState()
            // Runs again when the category or the target item changes. The list stays where it is
            // when there is no target or the target is not found.
            LaunchedEffect(selectedCategory, initialItem) {
                if (initialItem != null) {
                    val index = when (selectedCategory) {
                        KnowledgeLivingPhrases -> livingPhrases.indexOfFirst { it.id == initialItem }
                        KnowledgeRules -> grammarTopics.indexOfFirst { it.title == initialItem }
                        KnowledgeVerbs -> courseVerbs.indexOf(initialItem)
                        else -> selected.indexOfFirst { it.id == initialItem }
                    }
                    if (index >= 0) referenceListState.scrollToItem(index)
                }
            }
            // Answer state for the phrase card that is open. Only one card is open at a time, so
            // one set of fields is enough.
            val phraseDraft = remember { mutableStateOf("") }
            val phraseAnswerVisible = remember { mutableStateOf(false) }
            val phraseChecked = remember { mutableStateOf(false) }
            // Clears the draft, the check and the shown answer whenever another card opens or the
            // open card closes. This way text typed for one phrase never shows on another.
            LaunchedEffect(expanded.value) { phraseDraft.value = ""; phraseAnswerVisible.value = false; phraseChecked.value = false }
            // Picks the living phrases that have been practiced at least once and whose review
            // time has come. It is checked against the clock on each recomposition.
            val reviewCandidates = livingPhrases.filter { progress.mastery(it.id) > 0 && progress.reviewDue(it.id) <= System.currentTimeMillis() }
            val reviewRevealed = remember { mutableStateOf(false) }
            val reviewChecked = remember { mutableStateOf(false) }
            val reviewDraft = remember { mutableStateOf("") }
            // Only the first due phrase is reviewed at a time. Its answer state resets when the
            // first due phrase changes, for example after a review moves it forward.
            val reviewCurrent = reviewCandidates.firstOrNull()
            LaunchedEffect(reviewCurrent?.id) { reviewRevealed.value = false; reviewDraft.value = ""; reviewChecked.value = false }
            // The attempt number starts from the exam runs stored in progress. The question set is
            // remembered per attempt, so a new number brings a new selection.
            val examAttempt = remember { mutableIntStateOf(progress.examRuns()) }
            val questions = remember(examAttempt.intValue) { selectExamQuestions(examAttempt.intValue) }
            val started = remember { mutableStateOf(false) }
            val submitted = remember { mutableStateOf(false) }
            val answers = remember { mutableStateMapOf<String, Int>() }
            // The list state lets the LaunchedEffect above scroll to the target row. weight(1f)
            // makes the list fill the height left under the header.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = referenceListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The state holders are passed by reference, so the rows read and write the same
                // state this screen resets and keys on.
                buildKnowledgeList(
                    questions,
                    progress,
                    songLessons,
                    courseVerbs,
                    category,
                    answers,
                    started,
                    submitted,
                    examAttempt,
                    revision,
                    courseIndex,
                    expanded,
                    onOpenExamples,
                    selectedSongIndex,
                    onOpenSongLine,
                    reviewCandidates,
                    reviewCurrent,
                    reviewDraft,
                    reviewRevealed,
                    reviewChecked,
                    phraseDraft,
                    phraseChecked,
                    phraseAnswerVisible,
                    this,
                )
            }
            }
        }
    }
}

/**
 * Each category is named by its Russian string. That string is also the text shown in the menu and
 * the value saved in category. Two categories sharing a value would make the equality checks above
 * treat them as one.
 */
private val KnowledgeWords = "Слова"
private val KnowledgePhrases = "Фразы"
private val KnowledgeVerbs = "Глаголы"
private val KnowledgeGrammar = "Грамматика"
private val KnowledgeRules = "Правила"
private val KnowledgeTime = "Времена"
private val KnowledgeConnectors = "Связи"
private val KnowledgeSongs = "Песни"
private val KnowledgeAddSong = "Добавить песню"
private val KnowledgeTraining = "Тренировка"
private val KnowledgeRepetition = "Повторение"
private val KnowledgeStatistics = "Статистика"
private val KnowledgeExam = "Экзамен"
private val KnowledgeLivingPhrases = "Живые фразы"

/**
 * The reference list of the categories without a screen of their own. The rows a target can
 * point at come first, in the order the scroll target above counts them: living phrases, verbs,
 * or the category's lesson items. The exam has its own screen, so the exam state is not read here.
 */
internal fun buildKnowledgeList(
    questions: List<GrammarExamQuestion>,
    progress: LessonProgress,
    songLessons: List<Pair<String, List<Triple<String, String, String>>>>,
    courseVerbs: List<String>,
    category: MutableState<String>,
    answers: SnapshotStateMap<String, Int>,
    started: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    examAttempt: MutableIntState,
    revision: MutableIntState,
    courseIndex: CourseIndex,
    expanded: MutableState<String?>,
    onOpenExamples: (CourseExampleRequest) -> Unit,
    selectedSongIndex: MutableIntState,
    onOpenSongLine: (Int, Int) -> Unit,
    reviewCandidates: List<LivingPhrase>,
    reviewCurrent: LivingPhrase?,
    reviewDraft: MutableState<String>,
    reviewRevealed: MutableState<Boolean>,
    reviewChecked: MutableState<Boolean>,
    phraseDraft: MutableState<String>,
    phraseChecked: MutableState<Boolean>,
    phraseAnswerVisible: MutableState<Boolean>,
    listScope: LazyListScope,
) = with(listScope) {
    // Reads the category state, so the list rebuilds when the category changes.
    when (category.value) {
        // Living phrases come first, then the due review card, then shared patterns, then common
        // errors. All of them share one expanded key space.
        KnowledgeLivingPhrases -> {
            // Every phrase row opens and closes through the shared expanded state. All open phrase
            // cards share the draft and check fields above.
            items(livingPhrases, key = { it.id }) { phrase ->
                Card(onClick = ExpandToggleAction(phrase.id, expanded), modifier = Modifier.fillMaxWidth()) {
                    with(PhraseCardContent(phrase, courseIndex, onOpenExamples, progress, expanded, phraseDraft, phraseChecked, phraseAnswerVisible, revision)) { invoke() }
                }
            }
            // The heading shows how many phrases are due, but only the first one gets a card. The
            // section is left out when nothing is due.
            reviewCurrent?.let { phrase ->
                item { Text("Повторение фраз · ${reviewCandidates.size}", style = MaterialTheme.typography.titleMedium) }
                // Keyed by phrase id, so a new phrase gets a fresh item instead of reusing the
                // last one.
                item(key = "review-${phrase.id}") {
                    Card(Modifier.fillMaxWidth()) {
                        with(KnowledgeReviewContent(phrase, reviewDraft, reviewRevealed, reviewChecked, progress, revision)) { Content() }
                    }
                }
            }
            // The heading appears only when there are shared patterns to list under it.
            if (sharedPatterns.isNotEmpty()) item { Text("Общие конструкции", style = MaterialTheme.typography.titleMedium) }
            // The "shared_" prefix keeps these keys apart from phrase ids in the same list. A
            // LazyColumn throws on duplicate item keys.
            items(sharedPatterns, key = { "shared_${it.id}" }) { pattern ->
                val key = "shared_${pattern.id}"
                Card(onClick = ExpandToggleAction(key, expanded), modifier = Modifier.fillMaxWidth()) {
                    PatternCardContent(pattern, courseIndex.patternReferences(pattern.id), key, onOpenExamples, progress, expanded, revision)
                    // The practice part is composed only while the card is open. Closing the card
                    // drops its remembered values.
                    if (expanded.value == key) {
                        val variants = pattern.practiceVariants
                        // The variant stays while the card is open, so an answer stays shown;
                        // the next opening brings the next variant.
                        val variant = remember(key) { variants[progress.practiceVariant(key) % variants.size] }
                        // The draft, check and done flags start fresh each time the card opens,
                        // for the reason given above.
                        val draft = remember(key) { mutableStateOf("") }
                        val checked = remember(key) { mutableStateOf(false) }
                        val done = remember(key) { mutableStateOf(false) }
                        KnowledgeVariantContent(pattern, progress, key, variants, variant, draft, checked, done, revision)
                    }
                }
            }
            // The heading appears only when there are common-error topics.
            if (errorTopics.isNotEmpty()) item { Text("Типичные ошибки", style = MaterialTheme.typography.titleMedium) }
            items(errorTopics, key = { "error-${it.id}" }) { topic ->
                val answer = remember { mutableStateOf("") }
                // The answer, reveal and finished flags use plain remember, so they last only
                // while the row stays composed.
                val reveal = remember { mutableStateOf(false) }
                val finished = remember { mutableStateOf(false) }
                Card(Modifier.fillMaxWidth()) {
                    with(KnowledgeCardContent(topic, progress, answer, reveal, finished, revision)) { Content() }
                }
            }
        }
        // Rows follow courseVerbs order, the same order the scroll target counts. The key is the
        // verb itself, which the distinct() call keeps unique.
        KnowledgeVerbs -> items(courseVerbs, key = { it }) { verb ->
            Card(onClick = ExpandToggleAction("verb-$verb", expanded), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(verbTranslations[verb]?.let { "$verb — $it" } ?: verb, style = MaterialTheme.typography.titleMedium)
                    verbPresent[verb]?.let { Text("Presente: $it") }
                    // Past and future forms, plus a link to course examples, appear only on the
                    // open card. The request passes the verb as both its key and its label, with
                    // type "word".
                    if (expanded.value == "verb-$verb") {
                        verbPastAndFuture[verb].orEmpty().forEach { (tense, forms) -> Text("$tense: $forms") }
                        TextButton(onClick = { onOpenExamples(CourseExampleRequest(verb, "word", verb)) }) { Text("Примеры из курса") }
                    }
                }
            }
        }
        // The song picker comes first. The lines of the chosen song follow, one card per line.
        KnowledgeSongs -> {
            item { with(SongPickerItem(songLessons, selectedSongIndex, expanded)) { SongPickerContent() } }
            // Keeps the saved index within the list. For example, with 3 songs and index 5 it
            // gives 2. With no songs it gives 0, and getOrNull then yields no rows.
            val chosen = selectedSongIndex.intValue.coerceIn(0, (songLessons.size - 1).coerceAtLeast(0))
            songLessons.getOrNull(chosen)?.second.orEmpty().forEachIndexed { line, (es, ru, explanation) ->
                val key = "song-$chosen-$line"
                // The song number in the key stops one song's open line from opening the same line
                // number in another song.
                item(key = key) {
                    Card(onClick = ExpandToggleAction(key, expanded), modifier = Modifier.fillMaxWidth()) {
                        KnowledgeRowContent(line, es, key, ru, explanation, onOpenSongLine, chosen, expanded).invoke(this)
                    }
                }
            }
        }
        else -> {
            // Lesson items of the current category, in the same order that the scroll target
            // counts them.
            items(getLessonKnowledge().filter { it.category == category.value }, key = { it.id }) { item ->
                Card(onClick = ExpandToggleAction(item.id, expanded), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(item.title, style = MaterialTheme.typography.titleMedium)
                        Text(item.meaning)
                        // The example and the note show only on the open card, and each only if it
                        // is not blank.
                        if (expanded.value == item.id) {
                            if (item.example.isNotBlank()) Text(item.example, color = MaterialTheme.colorScheme.primary)
                            if (item.note.isNotBlank()) Text(item.note, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // The Times category adds tense tasks after its lesson items. Their "time-" keys keep
            // them apart from lesson item ids.
            if (category.value == KnowledgeTime) items(tenseTransformations, key = { "time-${it.id}" }) { task ->
                val key = "time-${task.id}"
                Card(onClick = ExpandToggleAction(key, expanded), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(task.original, style = MaterialTheme.typography.titleMedium)
                        Text(task.translation)
                        Text(task.task, color = MaterialTheme.colorScheme.primary)
                        // The expected answer, its Russian translation and the explanation stay
                        // hidden until the card is opened.
                        if (expanded.value == key) {
                            Text("${task.expected} — ${task.expectedRu}", style = MaterialTheme.typography.titleSmall)
                            Text(task.explanation, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
