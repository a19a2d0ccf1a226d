/*
 * Expands a grammar topic by storing its id as the expanded key.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableState

internal fun selectGrammarTopic(
    topic: CourseGrammarLesson,
    expandedState: MutableState<String?>
) {
    expandedState.value = topic.id
}
