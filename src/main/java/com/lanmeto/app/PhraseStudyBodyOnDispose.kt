/*
 * Saves the current scroll value under the given scope through the progress navigation when a
 * Compose disposable effect is disposed.
 */
package com.lanmeto.app

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

class PhraseStudyBodyOnDispose(
    private val progress: LessonProgress,
    private val scope: String,
    private val scroll: ScrollState,
) : DisposableEffectResult {
    override fun dispose() {
        progress.navigation.scroll(scope, scroll.value)
    }
}
