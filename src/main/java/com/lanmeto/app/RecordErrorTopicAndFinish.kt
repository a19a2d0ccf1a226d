/*
 * Zero-argument callback that records the topic's id through recordErrorTopics as a one-element
 * set, then sets finished to true and increments revision.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RecordErrorTopicAndFinish(
    private val progress: LessonProgress,
    private val topic: ErrorTopic,
    private val finished: MutableState<Boolean>,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        progress.recordErrorTopics(setOf(topic.id))
        finished.value = true
        // Changes on every call, even when finished was already true.
        revision.intValue += 1
    }
}
