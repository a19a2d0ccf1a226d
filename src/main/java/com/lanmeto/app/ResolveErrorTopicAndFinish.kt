/*
 * Zero-argument callback that passes the topic's id to resolveErrorTopic, then sets finished to
 * true and increments revision.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResolveErrorTopicAndFinish(
    private val progress: LessonProgress,
    private val topic: ErrorTopic,
    private val finished: MutableState<Boolean>,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        progress.resolveErrorTopic(topic.id)
        finished.value = true
        // Changes on every call, unlike finished once it is already true.
        revision.intValue += 1
    }
}
