package com.lanmeto.app

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun learnerAuthSubmit(
    step: String,
    setBusy: (Boolean) -> Unit,
    client: LearnerAuthClient,
    address: String,
    secret: String,
    savedMode: MutableState<String>,
    normalize: (String) -> String,
    email: MutableState<String>,
    retryEmail: MutableState<String>,
    retryAt: MutableLongState,
    message: MutableState<String>,
    context: Context,
    pending: MutableState<LearnerAuthSession?>,
    otp: String,
    recovery: MutableState<LearnerAuthSession?>,
    error: MutableState<String?>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    code: MutableState<String>,
) {
// Runs one auth step; the form fields are always cleared afterwards, even if the step fails.
        try {
            when (step) {
                "password" -> {
                    val session = recovery.value ?: throw LearnerAuthFailure(401, null, "Запроси код заново.")
                    // Only the network call runs on the IO dispatcher. The state writes after it
                    // run back in the caller's context.
                    withContext(Dispatchers.IO) { recoverPassword(client, session, secret) }
                    // This line runs only after the password change succeeds, so a failed attempt
                    // keeps the recovery session for another try.
                    recovery.value = null
                    connect(context, pending, savedMode, client, message, session)
                }
                "signup" -> {
                    val session = withContext(Dispatchers.IO) { signUp(client, address, secret) }
                    // A null session means sign-up needs email confirmation before it can connect.
                    if (session == null) {
                        savedMode.value = "confirm"
                        waitForMail(normalize, email, retryEmail, retryAt)
                        message.value = "Если подтверждение требуется, на почту придёт код. Используй последнее письмо."
                    } else connect(context, pending, savedMode, client, message, session)
                }
                "finish" -> connect(context, pending, savedMode, client, message, pending.value ?: throw LearnerAuthFailure(401, null, "Войди с той же почтой и паролем."))
                "recover" -> {
                    withContext(Dispatchers.IO) { recoverAccount(client, address) }
                    savedMode.value = "recovery-code"; waitForMail(normalize, email, retryEmail, retryAt); message.value = "Если аккаунт существует, на почту придёт код восстановления."
                }
                "recovery-code" -> {
                    // If the code check throws, the mode stays "recovery-code" and no session is
                    // stored.
                    recovery.value = withContext(Dispatchers.IO) { recoveryCode(client, address, otp) }; savedMode.value = "password"; message.value = "Придумай новый пароль: не менее 12 символов."
                }
                else -> connect(context, pending, savedMode, client, message, withContext(Dispatchers.IO) { submitStep(step, client, address, otp, secret) })
            }
        } catch (e: Exception) {
            // With a pending session, a failure is reported under the "finish" step, so a retry
            // only reconnects and never repeats sign-up or the code check.
            failed(pending, savedMode, normalize, email, retryEmail, retryAt, error, e, if (pending.value != null) "finish" else step)
        } finally {
            // Clearing busy here means any thrown step still unlocks the form.
            password.value = ""; passwordVisible.value = false; code.value = ""; setBusy(false)
        }
}
