/*
 * Binds a signed-in learner to this phone. The profile is fetched, its user id is checked against
 * the one already stored, and the access state is checked. Only then are the id, email and name
 * saved before the delivery connection is stored. A different stored id or an unavailable access
 * state stops the flow before anything is written. The returned text is what the panel shows.
 */
package com.lanmeto.app

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/**
 * The profile's user id in lowercase UUID form; a phone already bound to another account refuses
 * it.
 */
internal fun checkedLearnerAccount(previous: String, profile: JSONObject): String {
    // getString throws when user or id is missing. Lowercasing lets an uppercase id from the
    // service equal the stored lowercase one.
    val id = profile.getJSONObject("user").getString("id").lowercase(Locale.ROOT)
    require(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}").matches(id))
    // A blank stored id means no account is bound yet, so any valid id passes, and an equal id is
    // a repeat sign-in.
    if (previous.isNotBlank() && previous != id) {
        throw LearnerAuthFailure(409, "account_mismatch", "На телефоне подключён другой аккаунт. Войди в тот же аккаунт. История обучения сохранена.")
    }
    return id
}

internal object LearnerAuth {
    fun connect(context: Context, client: LearnerAuthClient, session: LearnerAuthSession): String {
        val cloud = ProgressCloud.preferences(context)
        val profile = client.profile(session)
        val canonical = checkedLearnerAccount(cloud.getString("user_id", "") ?: "", profile)
        val access = profile.getJSONObject("access")
        if (access.optString("state") == "unavailable") {
            throw LearnerAuthFailure(503, null, "Не удалось проверить доступ. Повтори вход позже.")
        }
        // Only an active state asks the service for device delivery. Any other state passes just
        // the access object on.
        val delivery = if (access.optString("state") == "active") client.device(session) else JSONObject().put("access", access)
        val user = profile.getJSONObject("user")
        // commit writes synchronously, so a failed save becomes a 503 failure before any flag is
        // cleared. A stored name is kept, and otherwise the email, cut to 500 chars, becomes the
        // name.
        check(
            cloud.edit()
                .putString("user_id", canonical)
                .putString("email", user.optString("email").take(500))
                .putString("name", cloud.getString("name", null) ?: user.optString("email").take(500))
                .commit()
        ) { throw LearnerAuthFailure(503, null, "Не удалось сохранить подключение. История обучения сохранена.") }
        cloud.edit().remove("account_reauth").remove("sync_error").apply()
        val state = CourseDelivery.saveConnection(context, delivery)
        return if (state == DeliverySyncState.READY) "Вход выполнен. Загружаем уроки и синхронизируем историю." else state.message
    }
}
