/*
 * Runs the course app inside its theme and access gate as one shell, where a saveable string named
 * view picks the screen drawn under the top bar. The shell holds every piece of state shared
 * between screens as remembered holders and passes them by reference, so a screen moves the user
 * by setting targets such as a line, a rule or a return screen and then writing view. One player
 * is created per shell, given a listener and a lifecycle observer, and released on dispose after
 * the song's place is saved. While the player view shows or audio plays, a 100 ms loop copies the
 * position and applies phrase stops and loops, and lyric following, auto-scroll and pending line
 * jumps react to that position. LyricsPane draws the lines for the player view.
 */
package com.lanmeto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import kotlinx.coroutines.delay

@Composable
fun CourseHost(content: CourseContent, courseSongs: List<Song>, exercises: List<Exercise>) {
    // AprendeTheme wraps the whole body so every screen inside shares the app theme; the learning
    // screens show only while course access is allowed.
    AprendeTheme { CourseAccessGate(content) { CourseAppBody(content, courseSongs, exercises) } }
}

/** The shell: one view state, the shared player and the screen each view shows. */
@Composable
fun CourseAppBody(content: CourseContent, courseSongs: List<Song>, exercises: List<Exercise>) {
    // The context is captured once and shared by progress, the player, playlists and the
    // short-study builder.
    val context = LocalContext.current
    // Keyed on content, so a new course rebuilds LessonProgress and runs initializeCourse again
    // with its index and exercise ids, while the unkeyed states below keep their values.
    val progress = remember(content) {
        LessonProgress(context).apply { initializeCourse(content.index, content.exerciseBank.map { it.id }) }
    }
    // Not keyed, so one player serves the shell for its whole life and is released only in the
    // onDispose below.
    val player = remember { CreateCoursePlayerRef(context) }
    // Saveable, so the open screen survives recreation while the plain remembered states reset.
    // The when below matches its strings, and a value it does not list leaves the area under the
    // top bar empty.
    val view = rememberSaveable { mutableStateOf("library") }
    // The last song listened to, else the first.
    val song = remember { mutableStateOf(courseSongs.firstOrNull { it.id == progress.playback()?.songId } ?: courseSongs.first()) }
    // Handed with translation to chooseSong, saveSongBookmark and the top bar alongside the song.
    val speed = remember { mutableFloatStateOf(1f) }
    val translation = remember { mutableStateOf(true) }
    // Null until the library, a plan stage or a plan goal picks a song for practice.
    val practiceSongId = remember { mutableStateOf<String?>(null) }
    // Where the player's back leads: openSong sets its caller, resume sets "library" and the
    // examples screen sets "examples".
    val playerReturnScreen = remember { mutableStateOf<String?>(null) }
    val returnToDictionary = remember { mutableStateOf(false) }
    // -1 means no line is selected. Readers fetch lines with getOrNull, so -1 selects nothing and
    // the phrase dialog stays closed.
    val selectedLine = remember { mutableIntStateOf(-1) }
    val detailsOpen = remember { mutableStateOf(false) }
    // Set by screens that open a line and cleared by the jump effect once the player shows.
    val pendingLineJump = remember { mutableStateOf(false) }
    val followLyrics = remember { mutableStateOf(true) }
    // playing, audioLoaded, audioPreparing and playbackError are written by PlaybackListener as
    // the player reports changes.
    val playing = remember { mutableStateOf(false) }
    val audioLoaded = remember { mutableStateOf(false) }
    val audioPreparing = remember { mutableStateOf(false) }
    val playerOptions = remember { mutableStateOf(false) }
    // Read by auto-scroll, the player modes and the phrase dialog, and changed through the modes
    // panel.
    val playerMode = remember { mutableStateOf("Учить") }
    // Holds the phrase stop or loop state. Each poll replaces it with the result of advance, and
    // releasePhrase drops it when the song changes.
    val playback = remember { mutableStateOf(PlayerPlayback()) }
    val position = remember { mutableLongStateOf(0L) }
    // Shown by the player's heading.
    val playbackError = remember { mutableStateOf<String?>(null) }
    // Practice ("exercises") and the short sessions ("daily"), and what they open.
    val cardReturnScreen = remember { mutableStateOf<String?>(null) }
    // Shared with the phrase dialog and the vocabulary, grammar and knowledge screens.
    val lineCardOrigin = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val knowledgeTarget = remember { mutableStateOf<String?>(null) }
    val fromSongExplanation = remember { mutableStateOf(false) }
    val grammarTarget = remember { mutableStateOf<String?>(null) }
    val vocabularyFromLine = remember { mutableStateOf(false) }
    // -1 means no song. It takes indexOfFirst's result, which is also -1 when the song is missing
    // from the index.
    val vocabularySong = remember { mutableIntStateOf(-1) }
    val vocabularyTarget = remember { mutableStateOf<String?>(null) }
    val vocabularyCore = remember { mutableStateOf(false) }
    // The knowledge hub's category and the examples one of its cards asked for.
    val knowledgeCategory = remember { mutableStateOf("Слова") }
    // While null, the "examples" view draws nothing, since its branch runs only through let.
    val examplesRequest = remember { mutableStateOf<CourseExampleRequest?>(null) }
    // A counter passed to the phrase dialog and the study screens.
    val learningRevision = remember { mutableIntStateOf(0) }
    val planRevision = remember { mutableIntStateOf(0) }
    // Read from storage once. Null means no session, and startShortStudy replaces it.
    val shortSession = remember { mutableStateOf(progress.shortStudy.read()) }
    // SaveableStateProvider keys "vocabulary" and "progress" (and the holders given it) keep their
    // saveable state while another view shows, so returning restores scroll and inputs.
    val savedScreens = rememberSaveableStateHolder()
    // The current song first, reviews due (or all mistakes) and, daily, new tasks.
    fun shortStudyItems(mode: String) = buildShortStudy(
        content.songs, content.practiceTasks, song.value.id, mode, progress.unified::record, NativeStudy.model(context).reviewRecords()
    )
    // The items are rebuilt at each start, so a session reflects reviews due at that moment.
    fun startShortStudy(mode: String) {
        shortSession.value = progress.shortStudy.start(mode, shortStudyItems(mode))
        view.value = "daily"
    }

    // The player lives as long as the shell: it loads the current song without playing, pauses
    // when the app is stopped and keeps the song's place when it pauses or goes.
    val screenView = LocalView.current
    // The effect is keyed on both player and lifecycle, so its setup and teardown follow either
    // one.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(player, lifecycle) {
        // The listener is added before the song loads, so it sees the loading and error states of
        // that first load.
        val listener = PlaybackListener(screenView, playing, playbackError, audioLoaded, audioPreparing)
        player.addListener(listener)
        // Loads the remembered song paused; the user starts playback.
        chooseSong(progress, player, song, speed, translation, song.value, playWhenReady = false)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Pausing first makes the saved bookmark the place where playback stopped.
                player.pause()
                // Each ON_STOP writes the bookmark, so leaving the app keeps the place even if the
                // shell is never disposed.
                saveSongBookmark(progress, player, song, speed, translation)
            }
        }
        lifecycle.addObserver(observer)
        // Teardown order: drop the observer so no stop handler reaches a released player, then
        // save while the player still reports its position, then detach the listener and release.
        onDispose {
            lifecycle.removeObserver(observer)
            saveSongBookmark(progress, player, song, speed, translation)
            player.removeListener(listener)
            player.release()
        }
    }

    // While the player shows or plays: the position, and a phrase stopped or looped at its end.
    val polling = view.value == "player" || playing.value
    // A change of polling restarts the effect; when polling becomes false the old loop is
    // cancelled and the new run does nothing.
    LaunchedEffect(player, polling) {
        // The loop ends only by cancellation, which delay allows, at about ten updates a second.
        if (polling) while (true) {
            position.longValue = player.currentPosition
            // advance gets the position, whether audio is playing and whether the track ended, and
            // returns the next phrase state plus an optional seek and a pause flag.
            val step = playback.value.advance(position.longValue, player.isPlaying, player.playbackState == Player.STATE_ENDED)
            playback.value = step.playback
            step.seekToMs?.let {
                player.seekTo(it)
                // The seek target is shown at once rather than the pre-seek position until the
                // next tick.
                position.longValue = it
            }
            // A pause request is applied after any seek.
            if (step.pause) player.pause()
            delay(100)
        }
    }

    // lines, currentLine and hasIntro follow the current song and the polled position on every
    // recomposition.
    val lines = song.value.lines
    val currentLine = followedLyricLine(lines, position.longValue)
    // True when the first line starts after 0 ms, for example at 8000 ms. An empty song counts as
    // 0, so there is no intro row. The intro row shifts list items by one, which is why
    // lyricListItem and autoScrollLyrics take hasIntro.
    val hasIntro = (lines.firstOrNull()?.startMs ?: 0L) > 0L
    val listState = rememberLazyListState()
    // True while the user drags the lyric list.
    val dragging = listState.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(dragging.value) { followLyrics.resetFollowLyrics(dragging) }
    LaunchedEffect(playing.value) { followLyricsOnPlay(playing, followLyrics) }
    // Auto-scroll reruns whenever the followed line, the follow flag or the view changes.
    LaunchedEffect(currentLine, followLyrics.value, view.value) {
        autoScrollLyrics(currentLine, hasIntro, listState, view, playerMode, followLyrics, detailsOpen, song)
    }
    // A screen that opens a song line sets selectedLine and pendingLineJump: the player goes to
    // that line's start and the list shows it.
    LaunchedEffect(pendingLineJump.value, view.value) {
        // view is a key, so a jump set from another screen waits until the player view appears.
        // The examples screen sets both in one click, and the jump runs on arrival.
        if (!pendingLineJump.value || view.value != "player") return@LaunchedEffect
        // An out-of-range index such as -1 skips the seek, though the flag is still cleared below.
        lines.getOrNull(selectedLine.intValue)?.startMs?.let {
            player.seekTo(it)
            position.longValue = it
        }
        // lyricListItem accounts for the intro row when mapping a line to its list item.
        lyricListItem(selectedLine.intValue, lines.size, hasIntro)?.let { listState.scrollToItem(it) }
        // Clearing the flag stops the jump from repeating on later view changes.
        pendingLineJump.value = false
    }
    // System Back goes where the top bar's back goes; the player's heading handles its own.
    BackHandler(view.value in setOf("account", "downloads", "exercises", "daily", "progress", "knowledge", "grammar", "vocabulary", "review")) { view.value = "library" }

    // A song opened from a list; the player's back returns to that list.
    fun openSong(target: Song, from: String) {
        // Ends any phrase loop of the old song, and clears the selection so an old index does not
        // point into the new song's lines.
        playback.releasePhrase()
        selectedLine.intValue = -1
        chooseSong(progress, player, song, speed, translation, target)
        // Recorded before the view switches, so the heading's back already knows its target.
        playerReturnScreen.value = from
        view.value = "player"
    }

    // The current song's lesson plan, shown by the player and the study screens: a step sets the
    // state its view reads, and planRevision makes that view start afresh.
    fun openPlanView(target: String) {
        // Closes the player's options panel before leaving.
        playerOptions.value = false
        planRevision.intValue++
        view.value = target
    }
    // Reads the song on each composition, so the plan always follows the current song in the
    // player and every study screen.
    val planControl: @Composable () -> Unit = {
        val planSong = song.value
        LessonPlanButton(
            planSong, content.index, content.practiceTasks, progress,
            onOpen = {},
            onStage = { stage ->
                when (stage) {
                    "vocabulary" -> {
                        // -1 when the song is not in the index, in which case vocabularyCore below
                        // is false without consulting the core list.
                        val songIndex = content.index.songs.indexOfFirst { it.id == planSong.id }
                        vocabularyTarget.value = null
                        vocabularySong.intValue = songIndex
                        // The plan counts the song's core words when it has any.
                        vocabularyCore.value = songIndex >= 0 && coreVocabularyKeys(content.index, songIndex, CourseReferences.current.coreVocabulary).isNotEmpty()
                    }
                    "grammar" -> grammarTarget.value = null
                    "exercises" -> practiceSongId.value = planSong.id
                }
                openPlanView(stage)
            },
            onRule = {
                grammarTarget.value = it
                openPlanView("grammar")
            },
            onGoal = {
                progress.practice.setGoal(planSong.id, it)
                progress.practice.setFilter(planSong.id, "all")
                practiceSongId.value = planSong.id
                openPlanView("exercises")
            }
        )
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            // The top bar is built from the shared states and invoked at once. It sits above every
            // view.
            AppScreenTopBarContent(view, player, progress, song, speed, translation)()
            // weight(1f) gives the screen all the height left under the top bar.
            Box(Modifier.weight(1f)) {
                when (view.value) {
                    "library" -> MusicLibraryScreen(
                        songs = courseSongs,
                        currentSong = song.value,
                        progress = progress,
                        tasks = content.practiceTasks,
                        onResume = {
                            playerReturnScreen.value = "library"
                            view.value = "player"
                        },
                        onOpen = { openSong(it, "library") },
                        onPractice = {
                            practiceSongId.value = it.id
                            view.value = "exercises"
                        },
                        onOpenPlaylist = { openCoursePlaylist(context, it) },
                        // An unfinished session goes on; otherwise a new one starts.
                        onDaily = { if (shortSession.value?.finished == false) view.value = "daily" else startShortStudy("daily") },
                        onMistakes = { startShortStudy("mistakes") },
                        mistakeCount = remember { shortStudyItems("mistakes").size },
                        onDownloads = { view.value = "downloads" },
                        unfinishedSession = shortSession.value?.takeUnless { it.finished }
                    )
                    "player" -> BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                        // Stays 0 until audio has loaded, and a negative duration from the player
                        // becomes 0.
                        val duration = if (audioLoaded.value) player.duration.coerceAtLeast(0L) else 0L
                        // The heading receives true only for a wide, short box, for example
                        // 800×400 dp, and false for 400×800 dp or 900×600 dp.
                        with(
                            AppScreenPlayerContent(
                                mediaPane = { LyricsPane(it, lines, hasIntro, currentLine, selectedLine, translation.value, listState) },
                                // Called inside a lambda, as the Compose compiler gives the class no
                                // bridge for calls through the function type.
                                heading = {
                                    AppScreenHeadingContent(
                                        playerReturnScreen, player, content.songs, practiceSongId, progress, song, speed,
                                        translation, view, returnToDictionary, CoursePalette.text, currentLine,
                                        maxWidth > maxHeight && maxHeight < 480.dp, CoursePalette.accent, playbackError
                                    )()
                                },
                                transport = {
                                    TransportControls(
                                        CoursePalette.accent, duration, followLyrics, playback, player, position,
                                        audioLoaded, speed, selectedLine, playing
                                    )
                                },
                                modes = {
                                    PlayerModesContent(
                                        song.value, CoursePalette.muted, planControl, followLyrics.value, { followLyrics.value = it },
                                        playerMode.value, { playerMode.value = it }, playerOptions.value,
                                        { playerOptions.value = it }, { selectedLine.intValue = it }, { playback.releasePhrase() }
                                    )
                                },
                                selection = {
                                    lines.getOrNull(selectedLine.intValue)?.let {
                                        // The phrase window is derived from the selected line, its
                                        // neighbours in lines and the loaded duration.
                                        LineSelection(
                                            it, CoursePalette.text, selectedLine, playback, followLyrics,
                                            phrasePlaybackWindow(lines, selectedLine.intValue, duration), player, detailsOpen,
                                            audioLoaded, position
                                        )()
                                    }
                                }
                            )
                        ) { invoke() }
                        // The dialog needs both the open flag and a real line; with -1 it stays
                        // hidden even if the flag is set.
                        if (detailsOpen.value && selectedLine.intValue >= 0) {
                            AppScreenPhraseDialog(
                                content.index, content.practiceTasks, content.questions, progress, detailsOpen, lineCardOrigin, song,
                                selectedLine, vocabularyTarget, vocabularyFromLine, vocabularySong, view, grammarTarget,
                                fromSongExplanation, playerMode, playback, player, position, learningRevision, cardReturnScreen
                            )()
                        }
                    }
                    "exercises" -> SongPracticeSlot(
                        savedScreens, content.songs, content.practiceTasks, content.questions, progress, content.index, player,
                        song, speed, translation, practiceSongId, playback, selectedLine, view, playerReturnScreen, cardReturnScreen,
                        fromSongExplanation, grammarTarget, vocabularyFromLine, vocabularySong, vocabularyTarget, planControl, pendingLineJump,
                        learningRevision, planRevision
                    ).Content()
                    // The session's current song; past its end the result shows over the current song.
                    "daily" -> shortSession.value?.let { session ->
                        val item = session.items.getOrNull(session.cursor)
                        // A null item means the cursor is past the last item, so the current song
                        // carries the result. Otherwise the item's song is looked up by id and may
                        // be gone.
                        val studySong = if (item == null) song.value else content.songs.firstOrNull { it.id == item.songId }
                        if (studySong != null) SongPracticeScreenContent(
                            content.songs, content.practiceTasks, content.questions, studySong, progress, content.index, view, player,
                            playerReturnScreen, song, speed, translation, selectedLine, cardReturnScreen, fromSongExplanation,
                            grammarTarget, vocabularyFromLine, vocabularySong, vocabularyTarget, session, pendingLineJump,
                            learningRevision, shortSession
                        ).Content()
                        // An item whose song has left the course is passed over.
                        else Column(Modifier.padding(18.dp)) {
                            // The notice shows above the session button, which lets the session go
                            // on from here.
                            Text("Это задание обновилось или больше недоступно. Продолжи с остальными заданиями.")
                            // The button composable takes the Column's scope as its argument.
                            AppScreenStudyButton(progress, session, shortSession)(this)
                        }
                    }
                    "vocabulary" -> savedScreens.SaveableStateProvider("vocabulary") {
                        // The vocabulary screen shares its line and target states with the player,
                        // so a card can open a song at a line.
                        AppScreenVocabularyContent(
                            progress, content.index, cardReturnScreen, content.songs, practiceSongId, song, player, speed,
                            translation, view, lineCardOrigin, selectedLine, grammarTarget, knowledgeTarget, vocabularyTarget,
                            vocabularyFromLine, fromSongExplanation, detailsOpen, planControl, returnToDictionary, playerReturnScreen,
                            planRevision, vocabularySong, pendingLineJump, vocabularyCore
                        )()
                    }
                    "account" -> CloudAccountScreen(progress, content) { view.value = "library" }
                    "downloads" -> OfflineDownloadsScreen(content) { view.value = "library" }
                    "progress" -> savedScreens.SaveableStateProvider("progress") {
                        // The callback's index selects from courseSongs, the same list the library
                        // shows.
                        LessonProgressScreen(
                            progress, courseSongs, { openSong(courseSongs[it], "progress") },
                            onOpenKnowledge = { view.value = "knowledge" },
                            onOpenPractice = { view.value = "exercises" },
                            courseIndex = content.index,
                            exercises = exercises
                        )
                    }
                    "grammar" -> AppScreenGrammarHolder(
                        savedScreens, content.index, progress, cardReturnScreen, content.songs, practiceSongId, song, player, speed,
                        translation, view, lineCardOrigin, selectedLine, grammarTarget, knowledgeTarget, vocabularyTarget,
                        vocabularyFromLine, fromSongExplanation, detailsOpen, planControl, playerReturnScreen, planRevision, pendingLineJump
                    )()
                    "review" -> CourseReviewContent(
                        content.index, exercises, progress, view, playerReturnScreen, song, player, speed, translation, content.songs,
                        selectedLine, detailsOpen, pendingLineJump
                    ).Content()
                    "knowledge" -> KnowledgeSaveableContent(
                        savedScreens, lineCardOrigin, content.songs, progress, song, player, speed, translation, selectedLine,
                        grammarTarget, knowledgeTarget, vocabularyTarget, vocabularyFromLine, fromSongExplanation, view, detailsOpen,
                        content.index, exercises, practiceSongId, cardReturnScreen, playerReturnScreen, examplesRequest,
                        knowledgeCategory, pendingLineJump
                    )()
                    // The lines a knowledge card asked for; one opens in the player with its study card.
                    "examples" -> examplesRequest.value?.let { request ->
                        CourseExamplesScreen(content.index, request, onBack = { view.value = "knowledge" }) { songIndex, lineIndex ->
                            playerReturnScreen.value = "examples"
                            // Loads the example's song paused, so the jump lands on a still
                            // player. The song index selects from content.songs.
                            chooseSong(progress, player, song, speed, translation, content.songs[songIndex], playWhenReady = false)
                            // The line, the jump flag and the dialog flag are set before view
                            // changes, so the jump effect and the phrase dialog act as soon as the
                            // player shows.
                            selectedLine.intValue = lineIndex
                            pendingLineJump.value = true
                            detailsOpen.value = true
                            view.value = "player"
                        }
                    }
                }
            }
        }
    }
}

/** The song's lines; the one playing is marked, a tap selects a line for the phrase tools. */
@Composable
private fun LyricsPane(
    modifier: Modifier,
    lines: List<Line>,
    hasIntro: Boolean,
    currentLine: Int,
    selectedLine: MutableIntState,
    translation: Boolean,
    listState: LazyListState
) {
    // The shared listState lets auto-scroll and line jumps move this list.
    LazyColumn(modifier, state = listState, contentPadding = PaddingValues(vertical = 12.dp)) {
        // The intro row is list item 0, so line n is item n+1 when hasIntro is true.
        if (hasIntro) item { Text("♫ Инструментальное вступление", Modifier.padding(12.dp), color = CoursePalette.muted) }
        // The item index is the line's index in lines, matching selectedLine and currentLine.
        itemsIndexed(lines) { index, line ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(if (index == selectedLine.intValue) CoursePalette.selected else Color.Transparent, RoundedCornerShape(12.dp))
                    .selectable(selected = index == currentLine, onClick = { selectedLine.intValue = index })
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // The current line is set in the accent colour and semi-bold. The selected line
                // gets only the background; a tap selects without seeking.
                Text(
                    line.es,
                    color = if (index == currentLine) CoursePalette.accent else CoursePalette.text,
                    fontWeight = if (index == currentLine) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.titleMedium
                )
                // The second text appears only when translation is on.
                if (translation) Text(line.ru, color = CoursePalette.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
