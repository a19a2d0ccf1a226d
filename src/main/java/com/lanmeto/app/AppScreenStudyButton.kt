/*
 * Draws a button that moves a short study session forward one step and stores the step's result as
 * the screen's current session.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppScreenStudyButton(
    private val progress: LessonProgress,
    private val session: ShortStudySession,
    private val shortSessionState: MutableState<ShortStudySession?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Whatever next returns replaces the stored session, including null, which the nullable
        // state type allows.
        Button(onClick = {
            val next = progress.shortStudy.next(session)
            shortSessionState.value = next
        }, content = { Text("Дальше") })
    }
}
