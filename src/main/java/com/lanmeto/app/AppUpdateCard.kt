/*
 * Shows the app's self-update status and a single action button, driven by the shared AppUpdates
 * state flow. AppUpdateCard collects that state, keeps a refresh loop running while a download is
 * in progress, and wraps the suspending check, download and install functions in
 * coroutine-launching callbacks. AppUpdatePanel is stateless: from the current phase it picks the
 * button label, the callback and the progress widgets. It then draws them either as a compact
 * tinted strip or inside a StudySection.
 */
package com.lanmeto.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppUpdateCard(compact: Boolean = false) {
    val context = LocalContext.current
    val state by AppUpdates.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on phase, so the effect restarts on each phase change. Because state is read through
    // the collectAsState delegate, every loop test sees the latest value, and the loop ends once
    // the phase leaves DOWNLOADING.
    LaunchedEffect(state.phase) {
        // Poll the download progress once a second while downloading.
        while (state.phase == AppUpdatePhase.DOWNLOADING) {
            AppUpdates.refresh(context)
            delay(1_000)
        }
    }
    // Remembered per scope and context, so the callbacks passed to AppUpdatePanel keep the same
    // identity across recompositions.
    val checkUpdates: () -> Unit = remember(scope, context) {
        { scope.launch { checkForUpdates(context) } }
    }
    val downloadUpdate: () -> Unit = remember(scope, context) {
        { scope.launch { com.lanmeto.app.downloadUpdate(context) } }
    }
    val installUpdate: () -> Unit = remember(scope, context) {
        { scope.launch { com.lanmeto.app.installUpdate(context) } }
    }
    AppUpdatePanel(
        state = state,
        compact = compact,
        onCheck = checkUpdates,
        onDownload = downloadUpdate,
        onInstall = installUpdate,
    )
}

@Composable
internal fun AppUpdatePanel(
    state: AppUpdateState,
    compact: Boolean,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
) {
    // In compact mode nothing is drawn until a release is known and the check has finished. For
    // example, phase CHECKING with compact=true returns immediately.
    if (compact && (state.release == null || state.phase == AppUpdatePhase.CHECKING)) return
    // Without a release, the title falls back to a fixed label.
    val title = state.release?.let { "Обновление ${it.version}" } ?: "Приложение · 0.55.0"
    // In these phases an operation is already running, so the action button is hidden in both
    // layouts.
    val working = state.phase in setOf(
        AppUpdatePhase.CHECKING,
        AppUpdatePhase.DOWNLOADING,
        AppUpdatePhase.VERIFYING,
    )
    val action = when (state.phase) {
        AppUpdatePhase.READY -> "Установить"
        AppUpdatePhase.AVAILABLE -> if (compact) "Обновить" else "Обновить приложение"
        AppUpdatePhase.ERROR -> "Повторить"
        else -> "Проверить обновления"
    }
    val primary = when (state.phase) {
        AppUpdatePhase.READY -> onInstall
        AppUpdatePhase.AVAILABLE -> onDownload
        // After an error, a known release means the download is retried; with no release, the
        // check is run again.
        AppUpdatePhase.ERROR -> if (state.release != null) onDownload else onCheck
        else -> onCheck
    }
    // Built once and invoked by both layouts. The message takes the error colour only in phase
    // ERROR.
    val details: @Composable ColumnScope.() -> Unit = {
        if (state.message.isNotBlank()) Text(
            text = state.message,
            color = if (state.phase == AppUpdatePhase.ERROR) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        when (state.phase) {
            // Checking has no measurable progress, so the indicator is indeterminate.
            AppUpdatePhase.CHECKING -> {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    text = "Проверяем обновления…",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            AppUpdatePhase.DOWNLOADING -> {
                // progress holds a percentage, and the lambda converts it to a fraction: 42
                // becomes 0.42f. Keying on state rebuilds the lambda whenever the state object
                // changes.
                val progress = remember(state) { { state.progress / 100f } }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = "Загрузка обновления: ${state.progress}%",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Verification also has no fraction to show, so the indicator is indeterminate.
            AppUpdatePhase.VERIFYING -> {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    text = "Проверяем скачанный файл…",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> Unit
        }
    }
    if (compact) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            Column(
                modifier = Modifier.padding(14.dp, 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    if (!working) TextButton(
                        onClick = primary,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(action) }
                }
                details()
            }
        }
        // Stops here so the compact layout never also renders the full section.
        return
    }
    StudySection(title) {
        // Release notes appear only in the full layout, and blank notes are skipped.
        state.release?.notes?.takeIf(String::isNotBlank)?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        details()
        // The full-width button uses the same label and callback as the compact one, chosen from
        // the phase above.
        if (!working) OutlinedButton(
            onClick = primary,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) { Text(action) }
    }
}
