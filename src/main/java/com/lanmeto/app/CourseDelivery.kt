package com.lanmeto.app

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject

object CourseDelivery {
    private val active = MutableStateFlow(false)

    /** True while lessons are being fetched. */
    val running: StateFlow<Boolean> = active

    /** Bumped with every new delivery token, so work queued for the old one ends. */
    fun epoch(context: Context): Long = ProgressCloud.preferences(context).getLong("delivery_epoch", 0L)

    /**
     * Stores the device registration: READY keeps the token encrypted, an access refusal is
     * recorded as the denial, RETRY keeps what is stored. The state's message is kept for the
     * access status.
     */
    internal fun saveConnection(context: Context, delivery: JSONObject): DeliverySyncState {
        val result = parseDeliverySync(delivery, System.currentTimeMillis())
        val edit = ProgressCloud.preferences(context).edit().putString("sync_delivery_message", result.state.message)
        result.credentials?.let {
            val (iv, token) = ProgressCloud.protect(it.token.toByteArray(Charsets.UTF_8))
            edit.putString("delivery_iv", iv).putString("delivery_token", token).putLong("delivery_epoch", epoch(context) + 1)
        }
        check(edit.commit())
        result.state.denial?.let { CourseAccess.deny(context, it) }
        return result.state
    }

    /**
     * Asks for the offline licence with a fresh nonce, then the catalogue, and downloads the lessons
     * not yet installed at their published version (only [lesson] when it is given), keeping the
     * download journal. A refused licence is recorded and the lessons are still fetched; a refused
     * catalogue ends the refresh. Stopped work throws TransferInterrupted; work of a session that
     * no longer matches ends quietly.
     */
    internal fun refresh(context: Context, lesson: String?, session: BackgroundSession, control: TransferControl): DeliveryOutcome {
        val prefs = ProgressCloud.preferences(context)
        val journal = downloadJournal(context, session.user)
        var current: String? = null
        var changed = false
        active.value = true
        try {
            val token = String(ProgressCloud.unprotect(prefs.getString("delivery_iv", "")!!, prefs.getString("delivery_token", "")!!), Charsets.UTF_8)
            val nonce = ByteArray(32).also(SecureRandom()::nextBytes).hexDigest()
            val licence = deliveryRequest(token, "license", JSONObject().put("nonce", nonce), control)
            if (licence.has("license")) CourseAccess.save(context, licence.getString("license"), token, nonce) else CourseAccess.deny(context, licence.getString("error"))
            val reply = deliveryRequest(token, "catalog", null, control)
            reply.optString("error").takeIf { it.isNotEmpty() }?.let { code ->
                CourseAccess.deny(context, code)
                throw DeliveryFailure(when (code) { "access_expired" -> DeliveryProblem.EXPIRED; "access_revoked" -> DeliveryProblem.REVOKED; else -> DeliveryProblem.NO_ACCESS })
            }
            val lessons = parseDeliveryCatalog(reply.getJSONObject("catalog").toString())
            reply.optJSONObject("references")?.let { CourseReferenceStore.install(context, it.toString()) }
            // No store keeps the installed version: a READY row of the same hash whose package
            // folder is still there counts as installed.
            val installed = journal.read().filter { it.phase == DownloadPhase.READY }.associate { it.lesson.id to it.lesson.sha256 }
            val ready = lessons.filter { installed[it.id] == it.sha256 && File(context.filesDir, "course-packages/${it.id}").isDirectory }.map { it.id }.toSet()
            journal.catalog(lessons, ready)
            val directory = File(context.filesDir, "lesson-downloads").apply { mkdirs() }
            for (item in lessons.filter { it.id !in ready && (lesson == null || it.id == lesson) }) {
                current = item.id
                journal.update(item.id, DownloadPhase.DOWNLOADING)
                var reported = -1
                val file = downloadDelivery(
                    item,
                    deliveryPartialFile(directory, item),
                    open = { (URL(reply.getJSONObject("links").getString(item.id)).openConnection() as HttpURLConnection).also(control::attach) },
                    check = { control.check(); if (!session.matches(context)) throw TransferInterrupted() },
                ) { received, total ->
                    // The journal and the status are written once per whole percent.
                    val percent = (received * 100 / total).toInt()
                    if (percent != reported) {
                        reported = percent
                        journal.update(item.id, DownloadPhase.DOWNLOADING, received)
                        prefs.edit().putString("delivery_status", "Загружаем «${item.title}»: $percent%").apply()
                    }
                }
                journal.update(item.id, DownloadPhase.CHECKING, item.bytes)
                try {
                    FileInputStream(file).use { CourseRepository(context).install(it, replaceExisting = true, expectedId = item.id) }
                } catch (_: IllegalArgumentException) {
                    throw DeliveryFailure(DeliveryProblem.PACKAGE)
                }
                file.delete()
                journal.update(item.id, DownloadPhase.READY, item.bytes)
                changed = true
            }
            prefs.edit().remove("delivery_error").apply()
            return DeliveryOutcome(changed)
        } catch (error: Exception) {
            // Work of an old session leaves no trace; the worker ends it as success.
            if (!session.matches(context)) return DeliveryOutcome(changed)
            if (error is TransferInterrupted) throw error
            val message = deliveryFailureMessage(error)
            current?.let { journal.update(it, DownloadPhase.FAILED, message = message) }
            val edit = prefs.edit().putString("delivery_error", message)
            if ((error as? DeliveryFailure)?.problem == DeliveryProblem.ACCOUNT) {
                edit.putBoolean("account_reauth", true)
                CourseAccess.deny(context, "account")
            }
            edit.apply()
            val retry = retryDelivery(error)
            return DeliveryOutcome(changed, retry, !retry)
        } finally {
            prefs.edit().remove("delivery_status").apply()
            active.value = false
        }
    }

    /**
     * One call to the delivery service under the device token. A 401 means the token is no longer
     * accepted; a 403 reply carries the refusal's access code in "error".
     */
    private fun deliveryRequest(token: String, path: String, body: JSONObject?, control: TransferControl): JSONObject {
        val c = (URL("$DELIVERY_API/$path").openConnection() as HttpURLConnection).also(control::attach)
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.instanceFollowRedirects = false
            c.setRequestProperty("X-Aprende-Device", token)
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            return when (c.responseCode) {
                200 -> JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                403 -> JSONObject(c.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                401 -> throw DeliveryFailure(DeliveryProblem.ACCOUNT)
                else -> throw DeliveryFailure(DeliveryProblem.SERVER)
            }
        } finally {
            c.disconnect()
        }
    }
}

/**
 * Any failed require, including a bad row or a repeated id, throws IllegalArgumentException rather
 * than JSONException and rejects the whole catalog.
 */
@Throws(JSONException::class)
internal fun parseDeliveryCatalog(text: String): List<DeliveryLesson> {
    require(text.length <= 1_000_000)
    val root = JSONObject(text)
    require(root.getString("format") == "aprende-catalog" && root.getInt("version") == 1)
    val rows = root.getJSONArray("lessons")
    require(rows.length() <= 1_000)
    val lessons = (0 until rows.length()).map {
        val row = rows.getJSONObject(it)
        // A missing title falls back to the lesson id and is cut to 160 characters.
        DeliveryLesson(
            row.getString("id"),
            row.getInt("revision"),
            row.getString("sha256"),
            row.getLong("bytes"),
            row.optString("title", row.getString("id")).take(160),
        ).also { lesson ->
            require(lesson.id.matches(Regex("[a-z0-9][a-z0-9-]{0,79}")) && lesson.revision > 0)
            require(lesson.sha256.matches(Regex("[a-f0-9]{64}")) && lesson.bytes in 1..25_000_000)
        }
    }
    require(lessons.map { it.id }.distinct().size == lessons.size)
    return lessons
}
