package com.lanmeto.app

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

/** Keeps the current song's place, speed and translation; the position is never negative. */
internal fun saveSongBookmark(
    progress: LessonProgress,
    player: Player,
    song: MutableState<Song>,
    speed: MutableFloatState,
    translation: MutableState<Boolean>,
) = progress.savePlayback(PlaybackBookmark(song.value.id, player.currentPosition.coerceAtLeast(0L), speed.floatValue, translation.value))

/**
 * Saves the outgoing song's bookmark, then loads target with its own speed, translation and
 * position. playWhenReady false loads it without starting playback.
 */
internal fun chooseSong(
    progress: LessonProgress,
    player: Player,
    song: MutableState<Song>,
    speed: MutableFloatState,
    translation: MutableState<Boolean>,
    target: Song,
    playWhenReady: Boolean = true,
) {
    // Nothing is loaded yet on the first call, so there is no place to keep.
    if (player.currentMediaItem != null) saveSongBookmark(progress, player, song, speed, translation)
    song.value = target
    val bookmark = progress.playback(target.id)
    speed.floatValue = bookmark?.speed ?: 1f
    translation.value = bookmark?.translation ?: true
    // Installed packages give a file: URI; built-in songs name an asset.
    val audio = target.audioUri.ifBlank { target.audioAsset }
    player.setMediaItem(MediaItem.fromUri(if (Uri.parse(audio).scheme == null) "asset:///$audio" else audio))
    player.prepare()
    player.setPlaybackSpeed(speed.floatValue)
    player.seekTo(bookmark?.positionMs ?: 0L)
    player.playWhenReady = playWhenReady
}

/** Goes back to the song being practised when the player shows another one. */
internal fun restorePracticeSong(
    allCourseSongs: List<Song>,
    practiceSongId: MutableState<String?>,
    progress: LessonProgress,
    player: Player,
    song: MutableState<Song>,
    speed: MutableFloatState,
    translation: MutableState<Boolean>,
) {
    val target = allCourseSongs.firstOrNull { it.id == practiceSongId.value } ?: return
    if (target.id != song.value.id) chooseSong(progress, player, song, speed, translation, target, playWhenReady = false)
}

/**
 * Back from a rule, word or knowledge card opened from a lyric line: the player at that line with
 * its study card open again; the targets and "from line" marks are cleared.
 */
internal fun returnToLineCard(
    lineCardOrigin: MutableState<Pair<String, Int>?>,
    allCourseSongs: List<Song>,
    pendingLineJump: MutableState<Boolean>,
    progress: LessonProgress,
    player: Player,
    song: MutableState<Song>,
    speed: MutableFloatState,
    translation: MutableState<Boolean>,
    selectedLine: MutableIntState,
    grammarTarget: MutableState<String?>,
    knowledgeTarget: MutableState<String?>,
    vocabularyTarget: MutableState<String?>,
    vocabularyFromLine: MutableState<Boolean>,
    fromSongExplanation: MutableState<Boolean>,
    view: MutableState<String>,
    detailsOpen: MutableState<Boolean>,
) {
    lineCardOrigin.value?.let { (songId, line) ->
        allCourseSongs.firstOrNull { it.id == songId }?.takeIf { it.id != song.value.id }
            ?.let { chooseSong(progress, player, song, speed, translation, it, playWhenReady = false) }
        selectedLine.intValue = line
        pendingLineJump.value = true
        detailsOpen.value = true
    }
    grammarTarget.value = null
    knowledgeTarget.value = null
    vocabularyTarget.value = null
    vocabularyFromLine.value = false
    fromSongExplanation.value = false
    lineCardOrigin.value = null
    view.value = "player"
}

/** A song's practice opened from a knowledge card: its back leads to the cards again. */
internal fun openSongPractice(
    player: Player,
    progress: LessonProgress,
    song: MutableState<Song>,
    speed: MutableFloatState,
    translation: MutableState<Boolean>,
    practiceSongId: MutableState<String?>,
    cardReturnScreen: MutableState<String?>,
    playerReturnScreen: MutableState<String?>,
    fromSongExplanation: MutableState<Boolean>,
    view: MutableState<String>,
    target: Song,
) {
    player.pause()
    chooseSong(progress, player, song, speed, translation, target, playWhenReady = false)
    practiceSongId.value = target.id
    cardReturnScreen.value = "knowledge"
    playerReturnScreen.value = "exercises"
    fromSongExplanation.value = false
    view.value = "exercises"
}

/** Plays one window of the song, once or on repeat; the shell's poll loop stops or loops it. */
internal fun playPhrase(
    player: Player,
    playback: MutableState<PlayerPlayback>,
    position: MutableLongState,
    window: PlaybackWindow,
    repeat: Boolean = false,
) {
    playback.value = PlayerPlayback(window, repeat)
    position.longValue = window.startMs
    player.seekTo(window.startMs)
    player.play()
}

internal fun MutableState<PlayerPlayback>.releasePhrase() {
    value = value.wholeSong()
}
