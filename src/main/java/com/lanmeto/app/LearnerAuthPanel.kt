/*
 * Renders an account card that takes a learner through sign-in, sign-up with an emailed
 * confirmation code, and password recovery, then passes the resulting session to
 * LearnerAuth.connect and reloads lessons. The savedMode string decides which fields, labels and
 * actions appear. Every network step runs on Dispatchers.IO inside the composition's coroutine
 * scope, with the caller's busy flag set around it. Short-lived sessions held in recovery or
 * pending are signed out on a mode change, after a connection attempt, after a password update,
 * and when the card leaves composition. A saveable deadline drives a per-second resend countdown,
 * and a capability probe gates sign-up and recovery.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stateless about busy: the caller owns it, and every action here sets it true before launching
 * and false in a finally block, so all buttons stay disabled while any request runs.
 */
@Composable
fun LearnerAuthPanel(
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One client per composition, so sessions it issues are signed out through the same instance
    // that created them.
    val client = remember { LearnerAuthClient() }

    // Only savedMode, email and the cooldown survive recreation; the recovery and pending sessions
    // use plain remember and are lost, which is why the effective mode below is derived
    // separately.
    var savedMode by rememberSaveable { mutableStateOf("login") }
    // Prefilled from the "email" preference, or empty when none is stored.
    var email by rememberSaveable { mutableStateOf(ProgressCloud.preferences(context).getString("email", "") ?: "") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Keyed on savedMode, so the password is hidden again whenever the step changes.
    var passwordVisible by remember(savedMode) { mutableStateOf(false) }
    // Three states: null while the probe runs, false when it failed or reported unavailable, true
    // when sign-up and recovery may be used.
    var emailReady by remember { mutableStateOf<Boolean?>(null) }
    var capabilityAttempt by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var recovery by remember { mutableStateOf<LearnerAuthSession?>(null) }
    var pending by remember { mutableStateOf<LearnerAuthSession?>(null) }
    // Absolute deadline in epoch milliseconds, paired with the normalized address it was started
    // for in retryEmail.
    var retryAt by rememberSaveable { mutableLongStateOf(0L) }
    var retryEmail by rememberSaveable { mutableStateOf("") }
    var seconds by remember { mutableIntStateOf(0) }

    // A "finish" or "password" step without its session falls back to "login" for display, for
    // example after recreation restores savedMode but not the sessions; savedMode itself is left
    // unchanged.
    val mode = if (
        (savedMode == "finish" && pending == null) ||
        (savedMode == "password" && recovery == null)
    ) "login" else savedMode
    val normalize = remember { { value: String -> value.trim().lowercase() } }
    // Signs out every held session in the background before dropping it; distinct keeps one
    // session from being signed out twice when recovery and pending hold the same object. Email is
    // kept, while password, code and notices are cleared.
    fun changeMode(value: String) {
        val sessions = listOfNotNull(recovery, pending).distinct()
        sessions.forEach {
            scope.launch(Dispatchers.IO) { runCatching { client.signOut(it) } }
        }
        recovery = null
        pending = null
        savedMode = value
        password = ""
        code = ""
        error = null
        message = null
    }
    // Starts the resend cooldown for the current address.
    fun waitForMail(value: Int = 60) {
        retryEmail = normalize(email)
        // Clamped to 1..3600 seconds: a server value of 0 gives one second, while 90 sets the
        // deadline to now plus 90000 ms.
        retryAt = System.currentTimeMillis() + value.coerceIn(1, 3_600) * 1000L
    }
    // Sets pending and "finish" before the call, so if LearnerAuth.connect throws, the session is
    // still held and the catch routes the error to the finish step. On success the session is
    // signed out, ignoring errors, and the returned text is shown; lessons reload only when the
    // context is MainActivity.
    suspend fun connect(session: LearnerAuthSession) {
        pending = session
        savedMode = "finish"
        val result = withContext(Dispatchers.IO) { LearnerAuth.connect(context, client, session) }
        withContext(Dispatchers.IO) { runCatching { client.signOut(session) } }
        pending = null
        savedMode = "login"
        message = result
        (context as? MainActivity)?.reloadLessons()
    }
    // Sends the UI to the mode chosen by registrationRetryMode. Dropping pending when finish falls
    // back to login makes the derived mode show the login form. A 429 on any step that sends mail
    // starts the cooldown from the server's retry value. Unknown exception types get a generic
    // connection message.
    fun failed(failure: Exception, step: String) {
        val next = registrationRetryMode(step, failure)
        if (step == "finish" && next == "login") pending = null
        savedMode = next
        if (failure is LearnerAuthFailure && failure.status == 429 &&
            step in listOf("signup", "recover", "confirm", "recovery-code")
        ) {
            waitForMail(failure.retryAfterSeconds)
        }
        error = when {
            step == "finish" && next == "login" ->
                "Почта уже подтверждена. Войди с той же почтой и паролем, чтобы завершить подключение."
            failure is LearnerAuthFailure -> failure.message
            failure is IllegalArgumentException -> failure.message
            else -> "Не удалось связаться с сервисом. Повтори с той же почтой. История сохранена."
        }
    }
    // Reads the address before launching. The confirm step asks for the sign-up code again; any
    // other step requests a new recovery code and clears the old one. Errors go through failed
    // with the same step, so a 429 starts the cooldown.
    fun resendCode(step: String) {
        val address = email
        setBusy(true)
        error = null
        scope.launch {
            try {
                if (step == "confirm") {
                    withContext(Dispatchers.IO) { client.resend(address) }
                    waitForMail()
                    message = "Код отправлен ещё раз. Проверь почту и папку «Спам»."
                } else {
                    withContext(Dispatchers.IO) { client.recover(address) }
                    waitForMail()
                    code = ""
                    message = "Если аккаунт найден, код уже отправлен. Проверь почту и папку «Спам»."
                }
            } catch (failure: Exception) {
                failed(failure, step)
            } finally {
                setBusy(false)
            }
        }
    }

    // Runs on first composition and again each time capabilityAttempt is bumped. Resetting to null
    // first brings back the "checking" text, and any exception counts as false.
    LaunchedEffect(capabilityAttempt) {
        emailReady = null
        emailReady = withContext(Dispatchers.IO) { runCatching { client.capabilities() }.getOrDefault(false) }
    }
    // Restarts when the deadline or the typed address changes. It rounds the remaining time up,
    // e.g. 1500 ms left gives (1500+999)/1000 = 2 seconds, ticks once per second and ends at 0. A
    // different address reads 0 at once.
    LaunchedEffect(retryAt, email) {
        do {
            seconds = if (retryEmail == normalize(email)) {
                ((retryAt - System.currentTimeMillis() + 999) / 1_000).coerceIn(0, 3_600).toInt()
            } else 0
            if (seconds > 0) delay(1_000)
        } while (seconds > 0)
    }
    // The composition's scope is cancelled on disposal, so remaining sessions are signed out on
    // plain threads; the state read here returns the values held at the moment of disposal.
    DisposableEffect(Unit) {
        onDispose {
            val sessions = listOfNotNull(recovery, pending).distinct()
            sessions.forEach { session ->
                Thread { runCatching { client.signOut(session) } }.start()
            }
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                when (mode) {
                    "finish" -> "Завершить подключение"
                    "signup" -> "Создать аккаунт"
                    "confirm" -> "Подтвердить почту"
                    "recover" -> "Восстановить пароль"
                    "password" -> "Восстановить пароль"
                    "recovery-code" -> "Восстановить пароль"
                    else -> "Войти в аккаунт"
                },
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                when (mode) {
                    "finish" -> "Почта подтверждена. Повтори подключение — новый код и другой email не нужны."
                    "signup" -> "Один аккаунт для браузера и Android. Если уже пробовал регистрацию, можно продолжить с той же почтой."
                    "confirm" -> "Введи последний код из письма. Проверь адрес и папку «Спам». Если почта уже подтверждена, вернись ко входу."
                    "recovery-code" -> "Введи последний код восстановления из письма."
                    else -> "Та же почта и пароль, что на сайте. После ошибки регистрации другой email не нужен."
                },
                style = MaterialTheme.typography.bodyMedium,
            )

            // The email field is locked during code entry, so the code is checked against the
            // address it was sent to; input is capped at 254 characters.
            if (mode !in listOf("password", "finish")) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.take(254) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && mode !in listOf("confirm", "recovery-code"),
                    label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
            }
            // Shows a hint for the "glail" domain typo without blocking anything.
            if (normalize(email).endsWith("@glail.com")) {
                Text(
                    "Проверь адрес: возможно, ты имел в виду @gmail.com.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // One password state serves login, sign-up and the new-password step; changeMode
            // clears it between steps. Input is capped at 1024 characters.
            if (mode in listOf("login", "signup", "password")) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it.take(1024) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = {
                        Text(
                            when (mode) {
                                "signup" -> "Пароль, минимум 12 символов"
                                "password" -> "Новый пароль"
                                else -> "Пароль или резервный код"
                            },
                        )
                    },
                    trailingIcon = {
                        IconButton(
                            onClick = { passwordVisible = !passwordVisible },
                            enabled = !busy,
                        ) {
                            Icon(
                                imageVector = if (passwordVisible) {
                                    Icons.Filled.VisibilityOff
                                } else {
                                    Icons.Filled.Visibility
                                },
                                contentDescription = if (passwordVisible) {
                                    "Скрыть пароль"
                                } else {
                                    "Показать пароль"
                                },
                            )
                        }
                    },
                    visualTransformation = if (passwordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }
            // Keeps only ASCII digits and at most 10 of them, so pasted text such as "12 34-56"
            // becomes "123456".
            if (mode in listOf("confirm", "recovery-code")) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c in '0'..'9' }.take(10) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Код из письма") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }

            // Step and inputs are copied before launching, so edits during a request do not change
            // what is sent. Sign-up and recovery stay disabled until the capability probe returns
            // true.
            Button(
                onClick = {
                    val step = mode
                    val address = email
                    val secret = password
                    val otp = code
                    setBusy(true)
                    error = null
                    message = null
                    scope.launch {
                        try {
                            when (step) {
                                "signup" -> {
                                    val session = withContext(Dispatchers.IO) { client.signUp(address, secret) }
                                    waitForMail()
                                    // A null session means the account needs email confirmation,
                                    // so the flow moves to code entry; the cooldown starts in both
                                    // cases.
                                    if (session == null) {
                                        savedMode = "confirm"
                                        password = ""
                                        message = "Код отправлен. Проверь почту и папку «Спам»."
                                    } else {
                                        message = null
                                        connect(session)
                                    }
                                }

                                "confirm" -> {
                                    // A confirmed sign-up code yields a session that is connected
                                    // at once.
                                    val session = withContext(Dispatchers.IO) { client.verify(address, otp, recovery = false) }
                                    connect(session)
                                }

                                "login" -> {
                                    val session = withContext(Dispatchers.IO) { client.signIn(address, secret) }
                                    connect(session)
                                }

                                "recover" -> {
                                    withContext(Dispatchers.IO) { client.recover(address) }
                                    waitForMail()
                                    savedMode = "recovery-code"
                                    password = ""
                                    code = ""
                                    message = "Если аккаунт найден, код уже отправлен. Проверь почту и папку «Спам»."
                                }

                                "recovery-code" -> {
                                    // The recovery session is held only to set the new password,
                                    // and changeMode or disposal signs it out if the user leaves.
                                    val session = withContext(Dispatchers.IO) { client.verify(address, otp, recovery = true) }
                                    recovery = session
                                    savedMode = "password"
                                    code = ""
                                    message = "Код подтверждён. Создай новый пароль."
                                }

                                "password" -> {
                                    // Throws IllegalArgumentException when the session is gone,
                                    // and failed shows its message.
                                    val session = requireNotNull(recovery)
                                    withContext(Dispatchers.IO) { client.updatePassword(session, secret) }
                                    // Sign-out errors are ignored once the password has been
                                    // updated, so the success path still completes.
                                    withContext(Dispatchers.IO) { runCatching { client.signOut(session) } }
                                    recovery = null
                                    savedMode = "login"
                                    password = ""
                                    message = "Пароль обновлён. Войди новым паролем."
                                }

                                "finish" -> {
                                    // Retries the connection with the held session; requireNotNull
                                    // throws IllegalArgumentException when it is gone, and failed()
                                    // shows its message.
                                    connect(requireNotNull(pending))
                                }
                            }
                        } catch (failure: Exception) {
                            // With a held session the failure belongs to "finish", so a retry only
                            // reconnects.
                            failed(failure, if (pending != null) "finish" else step)
                        } finally {
                            // Runs after both success and failure, so busy never stays stuck on.
                            setBusy(false)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && (mode !in listOf("signup", "recover") || emailReady == true),
            ) {
                // While any request runs, this label replaces the step label.
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp))
                        Text("  Проверяем аккаунт…")
                    }
                } else {
                    Text(
                        when (mode) {
                            "finish" -> "Завершить подключение"
                            "signup" -> "Создать аккаунт"
                            "confirm" -> "Подключить аккаунт с этой почты"
                            "recover" -> "Получить код восстановления"
                            "password" -> "Сохранить новый пароль"
                            "recovery-code" -> "Продолжить"
                            else -> "Подключить с сохранением истории"
                        },
                    )
                }
            }
            // Resend is blocked while the countdown is above zero. "Change email" returns to the
            // step that sends the code, dropping any held session.
            if (mode in listOf("confirm", "recovery-code")) {
                TextButton(
                    onClick = { resendCode(mode) },
                    enabled = !busy && seconds == 0,
                ) {
                    Text(if (seconds == 0) "Отправить код ещё раз" else "Можно снова через $seconds с")
                }
                TextButton(
                    onClick = { changeMode(if (mode == "recovery-code") "recover" else "signup") },
                    enabled = !busy,
                ) { Text("Изменить email") }
            }
            if (mode == "login") {
                TextButton(
                    onClick = { changeMode("signup") },
                    enabled = !busy && emailReady == true,
                ) { Text("Создать новый аккаунт") }
                TextButton(
                    onClick = {
                        if (Regex("\\S+@\\S+\\.\\S+").matches(email.trim())) {
                            changeMode("confirm")
                        } else {
                            error = "Введи почту, с которой начинал регистрацию."
                        }
                    },
                    enabled = !busy,
                ) { Text("Ввести код подтверждения") }
            }
            // Recovery is offered only when the probe succeeded.
            if (mode in listOf("login", "confirm")) {
                TextButton(
                    onClick = { changeMode("recover") },
                    enabled = !busy && emailReady == true,
                ) { Text("Забыл пароль") }
            }
            // Every step other than login can return to it, signing out held sessions on the way.
            if (mode != "login") {
                TextButton(
                    onClick = { changeMode("login") },
                    enabled = !busy,
                ) { Text("Назад ко входу") }
            }
            if (emailReady == null) {
                Text("Проверяем доступность регистрации…", style = MaterialTheme.typography.bodySmall)
            }
            // Login still works here; only the controls that depend on the probe stay disabled.
            if (emailReady == false) {
                Text(
                    "Не удалось проверить доступность регистрации. Вход в подтверждённый аккаунт доступен.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Bumping the counter restarts the probe effect.
                TextButton(
                    onClick = { capabilityAttempt += 1 },
                    enabled = !busy,
                ) { Text("Проверить снова") }
            }
            // Notices and errors are shown independently, and each action clears them first.
            message?.let {
                Text(it, color = MaterialTheme.colorScheme.primary)
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
