/*
 * Renders the learner's account screen. Until a stored session exists and no re-authentication is
 * flagged, it shows a sign-in panel. After that it shows a signed-in card with sync progress,
 * errors, offline access expiry, an entry to offline downloads and optional connection details.
 * Everything shown is read again from the ProgressCloud preferences on each recomposition, and a
 * change listener forces that recomposition whenever any key is written. Synchronization refreshes
 * course data off the main thread, then reloads lessons. It is blocked while sign-in or course
 * delivery is busy, and it starts by itself once per signed-in session. StudySyncNotice reports
 * study-answer sync and lets the user settle conflicting answers.
 */
package com.lanmeto.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen keeps no account data of its own: session, email, sync time and errors all come from
 * preferences, and local state only tracks busy flags and which panel is open.
 */
@Composable
fun CloudAccountScreen(progress: LessonProgress, content: CourseContent, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { ProgressCloud.preferences(context) }
    val deliveryActive by CourseDelivery.running.collectAsState()
    // Used as a flag for a delivery that is queued but not running; with deliveryActive it blocks
    // synchronize and selects the waiting text in the progress area.
    val deliveryPending = rememberDownloadQueued()
    // Incremented by the preference listener; its value is meaningless, it only invalidates this
    // composition.
    var changes by remember { mutableIntStateOf(0) }
    var working by remember { mutableStateOf(false) }
    var signingInWorking by remember { mutableStateOf(false) }
    var signInOpen by remember { mutableStateOf(false) }
    var connectionDetailsOpen by remember { mutableStateOf(false) }
    // Ensures the automatic sync fires at most once until a completed sign-in clears it again.
    var autoSynchronized by remember { mutableStateOf(false) }
    var downloadsOpen by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Returns silently if any work is already in progress. Setting working before launching means
    // a second tap during the same frame is ignored.
    fun synchronize() {
        if (working || signingInWorking || deliveryActive || deliveryPending) return
        working = true
        coroutineScope.launch {
            try {
                // Failures of the refresh or the reload are swallowed by the catch below. The
                // finally block still clears working, so the screen never stays stuck in the
                // syncing state.
                withContext(Dispatchers.IO) { refreshCourseData(context, progress) }
                (context as? MainActivity)?.reloadLessons()
            } catch (e: Exception) {
                // failures are not reported from here
            } finally {
                working = false
            }
        }
    }

    // Keyed on prefs, so the listener is registered once and removed when the screen leaves
    // composition.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> changes++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // read so that preference changes recompose the screen
    changes
    // A session needs both a non-blank user id and a stored delivery token. A blank id alone
    // counts as signed out even if a token exists.
    val userId = prefs.getString("user_id", "").orEmpty()
    val hasSession = userId.isNotBlank() && prefs.contains("delivery_token")
    // Sign-in is also forced when the server flagged re-authentication or the user chose to sign
    // in again from the details section.
    val needsSignIn = !hasSession || prefs.getBoolean("account_reauth", false) || signInOpen
    // Zero means no sync has been recorded yet, which selects the connecting text in the signed-in
    // card.
    val lastSync = prefs.getLong("last_sync", 0L)
    val access = CourseAccess.status(context)

    // autoSynchronized is deliberately not a key. After a sign-in, needsSignIn and
    // signingInWorking change, the effect reruns and finds the flag cleared. Example: the panel
    // reports busy=false with a token present, signInOpen and autoSynchronized become false,
    // needsSignIn turns false, and synchronize runs once.
    LaunchedEffect(hasSession, needsSignIn, signingInWorking, deliveryActive) {
        if (hasSession && !needsSignIn && !signingInWorking && !deliveryActive && !autoSynchronized) {
            autoSynchronized = true
            synchronize()
        }
    }
    // The downloads view replaces the whole screen, and system back returns here. The early return
    // comes after the effects, so the preference listener stays registered meanwhile.
    if (downloadsOpen) {
        BackHandler { downloadsOpen = false }
        OfflineDownloadsScreen(content) { downloadsOpen = false }
        return
    }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The way back to the course appears only when lessons are loaded, references are
            // ready and access is allowed.
            if (content.songs.isNotEmpty() && CourseReferences.ready && access.allowed) {
                TextButton(onClick = onBack) { Text("Volver al curso") }
            }
            Text(
                if (hasSession) "Мой аккаунт" else "Добро пожаловать",
                style = MaterialTheme.typography.headlineMedium,
            )
            // The panel stays visible while signingInWorking, even if needsSignIn has already
            // turned false, so it is not torn down mid sign-in. A running sync also marks it busy.
            if (needsSignIn || signingInWorking) {
                LearnerAuthPanel(signingInWorking || working) { busy ->
                    signingInWorking = busy
                    // The manual sign-in request is closed only when the attempt ended with a
                    // token and no pending re-authentication; otherwise the panel remains.
                    if (!busy && prefs.contains("delivery_token") && !prefs.getBoolean("account_reauth", false)) {
                        signInOpen = false
                        autoSynchronized = false
                    }
                }
            } else {
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("Вход выполнен", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                        Text(prefs.getString("email", "").orEmpty(), style = MaterialTheme.typography.bodyLarge)
                        Text(
                            if (lastSync > 0) "Синхронизировано: ${date(lastSync)}" else "Подключаем историю обучения",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                StudySyncNotice(true)
                // No lessons or unready references mean the server content has not arrived yet,
                // which changes the heading and the button label.
                val awaitingServer = content.songs.isEmpty() || !CourseReferences.ready
                Text(
                    if (awaitingServer) "Загрузим твои уроки" else "Уроки и история — на сайте и телефоне",
                    style = MaterialTheme.typography.titleMedium,
                )
                // A queued-only delivery shows text without a progress bar; the bar needs an
                // active sync or delivery.
                if (working || deliveryActive || deliveryPending) {
                    if (working || deliveryActive) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The worker's status text is shown only while a delivery is active.
                    // Otherwise, a pending delivery without a sync shows the waiting message, and
                    // anything else shows the syncing message.
                    Text(
                        prefs.getString("delivery_status", null)?.takeIf { deliveryActive }
                            ?: if (deliveryPending && !working) "Ожидаем связи или продолжения загрузки в Android…" else "Синхронизируем историю…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    (prefs.getString("sync_error", null) ?: prefs.getString("delivery_error", null))?.let { error ->
                        Text(error.take(450), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Access denial is explained here, but the sync button stays available below.
                    if (!access.allowed) {
                        Text(access.message, style = MaterialTheme.typography.bodyMedium)
                    }
                    // This branch already implies no sync or delivery is running; synchronize
                    // rechecks all guards anyway.
                    Button(
                        onClick = { synchronize() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !signingInWorking,
                    ) { Text(if (awaitingServer) "Загрузить уроки" else "Синхронизировать") }
                }
                OutlinedButton(
                    onClick = { downloadsOpen = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text("Уроки на телефоне · ${content.songs.size}") }
                // The expiry line here is shown only when access is allowed; the details section
                // below shows it regardless.
                if (access.allowed) {
                    access.expiresAt?.let { expiry ->
                        Text(
                            "Доступ без интернета до ${date(expiry)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Disabled during a sync so the details, including the sign-in-again action,
                // cannot be toggled mid-run.
                TextButton(
                    onClick = { connectionDetailsOpen = !connectionDetailsOpen },
                    enabled = !working,
                ) { Text(if (connectionDetailsOpen) "Скрыть подробности" else "Подробности подключения") }
                if (connectionDetailsOpen) {
                    HorizontalDivider()
                    Text(
                        "Загрузки и отправка ответов продолжаются в фоне. " +
                            "После обрыва связи Android повторит их автоматически. " +
                            "Режим экономии энергии может отложить продолжение.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    access.expiresAt?.let { expiry ->
                        Text(
                            "Доступ без интернета до ${date(expiry)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The delivery error is shown in full here, while the summary above truncates
                    // to 450 characters and prefers the sync error.
                    prefs.getString("delivery_error", null)?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    // Setting signInOpen makes needsSignIn true, swapping the signed-in card for
                    // the sign-in panel without clearing the stored session.
                    TextButton(
                        onClick = { signInOpen = true },
                        enabled = !working,
                    ) { Text("Volver a iniciar sesión") }
                    OutlinedButton(
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://course-site.example")))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Continuar aprendiendo en el sitio web") }
                }
            }
            AppUpdateCard()
        }
    }
}

/**
 * Formats epoch milliseconds as a short date and time in the default locale; a new formatter is
 * built per call.
 */
internal fun date(value: Long) = DateFormat.getDateTimeInstance(
    DateFormat.SHORT,
    DateFormat.SHORT,
).format(Date(value))

/**
 * The study answers' sync status; a conflicting answer offers the choice between the phone's and
 * the server's version.
 */
@Composable
fun StudySyncNotice(detailed: Boolean = false, onChanged: () -> Unit = {}) {
    val context = LocalContext.current
    // Read so that every status or model change recomposes the notice.
    NativeStudy.changes.collectAsState().value
    // Bumped after each resolution so the conflict list is recomputed right away, even before the
    // study change flow emits.
    var resolved by remember { mutableIntStateOf(0) }
    val conflicts = remember(resolved, NativeStudy.changes.value) { NativeStudy.model(context).conflictList() }
    Text(NativeStudy.status(context), style = MaterialTheme.typography.bodySmall)
    if (detailed) {
        Text(
            "Ответы сначала сохраняются на телефоне и отправляются, когда есть сеть.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Each conflict shows the phone and server answers side by side with one button per choice.
    conflicts.forEach { conflict ->
        val id = conflict.getString("id")
        Text("На телефоне: ${conflict.optString("answer")}", style = MaterialTheme.typography.bodySmall)
        Text("На сервере: ${conflict.optString("remoteAnswer")}", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // useLocal true keeps the phone's answer, false the server's. After resolving, a send
            // is scheduled, and the caller's onChanged is notified.
            listOf(true to "Оставить с телефона", false to "Оставить с сервера").forEach { (useLocal, label) ->
                OutlinedButton(onClick = {
                    NativeStudy.model(context).resolve(id, useLocal)
                    NativeStudy.schedule(context)
                    resolved += 1
                    onChanged()
                }) { Text(label) }
            }
        }
    }
}
