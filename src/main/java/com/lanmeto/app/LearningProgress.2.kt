package com.lanmeto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Read and write helpers for the state delegates used by the knowledge screen: category,
// revision, selected song, expansion, phrase and review drafts and flags, exam attempts,
// and the started and submitted flags.

internal fun getCategory(categoryState: MutableState<String>): String = categoryState.value

/**
 * Assigning value notifies the snapshot system, so composables that read this state are scheduled
 * to recompose; a plain field would not be observed.
 */
internal fun setCategory(categoryState: MutableState<String>, value: String) {
    categoryState.value = value
}

/**
 * intValue reads the primitive Int directly, avoiding the boxing that MutableState<Int>.value
 * would incur on each access.
 */
internal fun getRevision(revisionState: MutableIntState): Int = revisionState.intValue

internal fun setRevision(revisionState: MutableIntState, value: Int) {
    revisionState.intValue = value
}

internal fun getSelectedSongIndex(selectedSongIndexState: MutableIntState): Int = selectedSongIndexState.intValue

internal fun setSelectedSongIndex(selectedSongIndexState: MutableIntState, value: Int) {
    selectedSongIndexState.intValue = value
}

internal fun getExpanded(expandedState: MutableState<String?>): String? = expandedState.value

internal fun setExpanded(expandedState: MutableState<String?>, value: String?) {
    expandedState.value = value
}

internal fun getPhraseDraft(phraseDraftState: MutableState<String>): String = phraseDraftState.value

internal fun setPhraseDraft(phraseDraftState: MutableState<String>, value: String) {
    phraseDraftState.value = value
}

/**
 * Reading value inside a composable subscribes that composable to later writes, so call this
 * during composition rather than caching the result in a local.
 */
internal fun getPhraseAnswerVisible(phraseAnswerVisibleState: MutableState<Boolean>): Boolean = phraseAnswerVisibleState.value

internal fun setPhraseAnswerVisible(phraseAnswerVisibleState: MutableState<Boolean>, value: Boolean) {
    phraseAnswerVisibleState.value = value
}

internal fun getPhraseChecked(phraseCheckedState: MutableState<Boolean>): Boolean = phraseCheckedState.value

internal fun setPhraseChecked(phraseCheckedState: MutableState<Boolean>, value: Boolean) {
    phraseCheckedState.value = value
}

internal fun getReviewRevealed(reviewRevealedState: MutableState<Boolean>): Boolean = reviewRevealedState.value

internal fun setReviewRevealed(reviewRevealedState: MutableState<Boolean>, value: Boolean) {
    reviewRevealedState.value = value
}

internal fun getReviewChecked(reviewCheckedState: MutableState<Boolean>): Boolean = reviewCheckedState.value

internal fun setReviewChecked(reviewCheckedState: MutableState<Boolean>, value: Boolean) {
    reviewCheckedState.value = value
}

internal fun getReviewDraft(reviewDraftState: MutableState<String>): String = reviewDraftState.value

internal fun setReviewDraft(reviewDraftState: MutableState<String>, value: String) {
    reviewDraftState.value = value
}

private fun getExamAttempt(examAttemptState: MutableIntState): Int = examAttemptState.intValue

/**
 * The value is stored as given; no range check is applied, so callers must keep the count
 * meaningful.
 */
internal fun setExamAttempt(examAttemptState: MutableIntState, value: Int) {
    examAttemptState.intValue = value
}

internal fun getStarted(startedState: MutableState<Boolean>): Boolean = startedState.value

internal fun setStarted(startedState: MutableState<Boolean>, value: Boolean) {
    startedState.value = value
}

internal fun getSubmitted(submittedState: MutableState<Boolean>): Boolean = submittedState.value

internal fun setSubmitted(submittedState: MutableState<Boolean>, value: Boolean) {
    submittedState.value = value
}
