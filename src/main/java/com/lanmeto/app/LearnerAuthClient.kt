/*
 * Talks to the sign-in service over HTTP and turns its JSON replies into sessions or failures.
 * learnerAuthRequest makes each call and maps error replies to LearnerAuthFailure with a panel
 * message. LearnerAuthClient builds the paths and bodies, normalizes the email and, for sign-up
 * and password change, checks password length before sending. Every session it returns passes the
 * checks in session. Sign-up falls back to signing in when the address is already registered, and
 * a wrong password there becomes an existing-account failure.
 */
package com.lanmeto.app

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

const val LEARNER_AUTH_API = "https://auth.example"

internal data class LearnerAuthSession(val accessToken: String, val userId: String) {
    // The token stays out of logs.
    override fun toString() = "LearnerAuthSession(userId=$userId)"
}

/**
 * status is the HTTP code, or 409 or 503 for failures raised locally. code is the service's
 * error_code or a local one. retryAfterSeconds falls back to 60.
 */
internal class LearnerAuthFailure(
    val status: Int,
    val code: String?,
    message: String,
    val retryAfterSeconds: Int = 60,
) : Exception(message)

/**
 * One call of the sign-in service: a JSON body and a bearer token when given, no redirects, a
 * reply of at most 100,000 chars. An empty reply reads as {}; an HTTP error throws
 * LearnerAuthFailure with the service's error code and a message for the panel.
 */
internal fun learnerAuthRequest(path: String, method: String, body: JSONObject?, accessToken: String?): JSONObject {
    val c = URL(LEARNER_AUTH_API + path).openConnection() as HttpURLConnection
    try {
        c.connectTimeout = 15_000
        c.readTimeout = 25_000
        // Redirects are not followed, so a 3xx reply lands in the error branch with the generic
        // message.
        c.instanceFollowRedirects = false
        c.requestMethod = method
        c.setRequestProperty("Accept", "application/json")
        accessToken?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        // Reading responseCode sends the request and blocks until the status arrives.
        val status = c.responseCode
        // Error replies come from errorStream, which can be null, and a null stream reads as empty
        // text.
        val text = (if (status in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // The whole body is read before this check, and a longer one throws
        // IllegalArgumentException rather than LearnerAuthFailure.
        require(text.length <= 100_000)
        if (status in 200..299) return if (text.isBlank()) JSONObject() else JSONObject(text)
        // A blank or non-JSON error body yields no code, which leaves the status to pick the
        // message.
        val code = runCatching { JSONObject(text).optString("error_code").ifBlank { null } }.getOrNull()
        // Retry-After is used only as whole seconds. A date or a missing header gives 60.
        val retryAfter = c.getHeaderField("Retry-After")?.trim()?.toIntOrNull() ?: 60
        // Codes are checked before statuses. A 429 carrying invalid_credentials shows the
        // credentials message, and a 401 with otp_expired shows the expired sign-in message.
        throw LearnerAuthFailure(status, code, when {
            code == "invalid_credentials" -> "Неверная почта или пароль."
            code == "email_not_confirmed" -> "Почта ещё не подтверждена. Введи код из письма."
            status == 429 -> "Слишком много попыток. Повтори через $retryAfter с."
            status == 401 -> "Вход истёк. Войди снова."
            code == "otp_expired" -> "Код неверный или устарел. Запроси новый код."
            else -> "Сервис входа недоступен. Повтори позже. История обучения сохранена."
        }, retryAfter)
    } finally {
        // The connection is closed after a return and after every throw.
        c.disconnect()
    }
}

/**
 * transport can be swapped for any function of the same shape. By default it is the real HTTP
 * call.
 */
internal class LearnerAuthClient(
    private val transport: (String, String, JSONObject?, String?) -> JSONObject = ::learnerAuthRequest,
) {
    /**
     * A missing flag reads as false.
     */
    fun capabilities() = transport("/functions/v1/learner-account/capabilities", "GET", null, null)
        .optBoolean("emailFlowsEnabled")

    /**
     * Only the email is checked here, so a password under 12 chars is still sent.
     */
    fun signIn(address: String, secret: String) = session(
        transport("/auth/v1/token?grant_type=password", "POST", JSONObject()
            .put("email", email(address)).put("password", secret), null),
    )

    /**
     * Returns a session when the reply carries a token right away, and signs in instead when the
     * address is taken. It returns null otherwise. The password is checked before the request, so
     * one under 12 chars fails without a network call.
     */
    fun signUp(address: String, secret: String): LearnerAuthSession? {
        val normalized = email(address)
        val accepted = password(secret)
        val value = try {
            transport("/auth/v1/signup", "POST", JSONObject().put("email", normalized).put("password", accepted), null)
        } catch (failure: LearnerAuthFailure) {
            // Only these two codes fall back to sign-in. Any other failure passes straight
            // through.
            if (failure.code !in listOf("user_already_exists", "email_exists")) throw failure
            return existingSignIn(normalized, accepted)
        }
        if (value.optString("access_token").isNotBlank()) return session(value)
        // An empty identities list means the address is already registered
        val identities = (value.optJSONObject("user") ?: value).optJSONArray("identities")
        // A missing identities list gives null, not a sign-in.
        return if (identities != null && identities.length() == 0) existingSignIn(normalized, accepted) else null
    }

    /**
     * Tries the same address and password. A wrong password becomes 409 existing_account, and
     * other failures pass through unchanged.
     */
    private fun existingSignIn(address: String, secret: String) = try { signIn(address, secret) } catch (failure: LearnerAuthFailure) {
        if (failure.code == "invalid_credentials") throw LearnerAuthFailure(409, "existing_account", "Войди с прежним паролем или восстанови его. Другой email не нужен.")
        throw failure
    }

    fun resend(address: String) {
        transport("/auth/v1/resend", "POST", JSONObject().put("email", email(address)).put("type", "signup"), null)
    }

    fun recover(address: String) {
        transport("/auth/v1/recover", "POST", JSONObject().put("email", email(address)), null)
    }

    fun verify(address: String, code: String, recovery: Boolean): LearnerAuthSession {
        // Surrounding spaces are trimmed both for the check and in the body. Six to ten digits
        // pass, so 12345 fails.
        require(Regex("[0-9]{6,10}").matches(code.trim())) { "Введи код из письма." }
        return session(transport("/auth/v1/verify", "POST", JSONObject().put("email", email(address)).put("token", code.trim()).put("type", if (recovery) "recovery" else "signup"), null))
    }

    fun updatePassword(session: LearnerAuthSession, secret: String) {
        // The new password must meet the same 12 to 1024 char rule as sign-up.
        transport("/auth/v1/user", "PUT", JSONObject().put("password", password(secret)), session.accessToken)
    }

    fun profile(session: LearnerAuthSession) = transport("/functions/v1/learner-account/me", "GET", null, session.accessToken)
    fun device(session: LearnerAuthSession) = transport("/functions/v1/learner-account/device", "POST", JSONObject(), session.accessToken)

    fun signOut(session: LearnerAuthSession) {
        transport("/auth/v1/logout?scope=local", "POST", null, session.accessToken)
    }

    /**
     * Trims and lowercases the address, then demands at most 254 chars and non-space text around
     * the @ with a dot after it. A failure throws IllegalArgumentException carrying the panel
     * message.
     */
    private fun email(value: String): String {
        val normalized = value.trim().lowercase(Locale.ROOT)
        require(normalized.length <= 254 && Regex("\\S+@\\S+\\.\\S+").matches(normalized)) { "Укажи корректную почту." }
        return normalized
    }

    private fun password(value: String): String {
        // Length counts UTF-16 chars, so 11 fails and 12 passes. The value is returned unchanged,
        // spaces included.
        require(value.length in 12..1024) { "Пароль должен содержать от 12 до 1024 символов." }
        return value
    }

    /**
     * getString throws JSONException when the token or user id is missing. Here the id may be
     * upper or lower case and is kept as sent.
     */
    private fun session(value: JSONObject): LearnerAuthSession {
        val token = value.getString("access_token")
        val id = value.getJSONObject("user").getString("id")
        require(
            token.isNotBlank() && token.length <= 16000 &&
                Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(id)
        )
        return LearnerAuthSession(token, id)
    }
}
