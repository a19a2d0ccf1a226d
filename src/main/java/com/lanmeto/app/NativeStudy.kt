/*
 * Keeps each user's study answers, reviews and resume points on the phone and sends them to the
 * server in the background. The public methods change the user's StudyStateModel, whose serialized
 * form is committed to shared preferences, and then call schedule to queue a background run. sync
 * runs under networkLock: it pulls the server state, sends queued operations one exchange at a
 * time, and maps the outcome to DONE, RETRY or FAILED. changes is incremented on every stored
 * write and every status update, so observers can refresh.
 */
package com.lanmeto.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object NativeStudy {
    /**
     * Works as a counter: each increment makes collectors see a new value, even when nothing else
     * observable differs.
     */
    val changes = MutableStateFlow(0L)
    private val models = mutableMapOf<String, StudyStateModel>()
    private val status = mutableMapOf<String, String>()
    private val networkLock = Any()
    /**
     * Blank when no one is signed in; schedule then sends nothing.
     */
    private fun user(context: Context) = ProgressCloud.preferences(context).getString("user_id", "").orEmpty()

    /**
     * One cached model per user id, created on first use under the object lock; a blank id maps to
     * the key "local", so signed-out drafts share one slot.
     */
    @Synchronized fun model(context: Context, userId: String = user(context)) = models.getOrPut(userId) {
        val storage = context.applicationContext.getSharedPreferences("study_drafts_v1", Context.MODE_PRIVATE)
        StudyStateModel(storage.getString(userId.ifBlank { "local" }, null)) { raw ->
            check(storage.edit().putString(userId.ifBlank { "local" }, raw).commit()) { "Не удалось сохранить ответ на телефоне" }
            changes.value++
        }
    }

    @Synchronized private fun setStatus(id: String, value: String) {
        status[id] = value
        changes.value++
    }

    /**
     * Pending conflicts take priority over every other message; a signed-out user always gets the
     * on-phone text.
     */
    @Synchronized fun status(context: Context) = when {
        model(context).conflictList().isNotEmpty() -> "Выбери, какой ответ оставить"
        user(context).isBlank() -> "Ответы сохранены на телефоне"
        else -> status[user(context)] ?: "Ответы сохранены на телефоне"
    }

    fun draft(context: Context, songId: String, task: SongPracticeTask, value: String?) {
        model(context).draft(songId, task, value)
        schedule(context)
    }

    /**
     * A missing stored entry keeps local; a stored null clears the draft unless local was
     * submitted; a matching unsubmitted answer keeps local; otherwise the stored text replaces it
     * as a new draft.
     */
    fun practiceDraft(context: Context, songId: String, task: SongPracticeTask, local: PracticeDraft): PracticeDraft {
        val saved = model(context).answer(songId, task) ?: return local
        if (saved.isNull("answer")) return if (local.submitted) local else PracticeDraft()
        val value = saved.getString("answer")
        return if (local.answer == value && !local.submitted) local else PracticeDraft(value)
    }

    fun review(context: Context, songId: String, task: SongPracticeTask, correct: Boolean) {
        model(context).review(songId, task, correct)
        schedule(context)
    }

    fun resume(context: Context, song: Song, lineIndex: Int, position: Long, start: Long?, end: Long?, stage: String = "learn", taskId: String? = null, grammarId: String? = null, wordKey: String? = null) {
        // An unknown stage throws IllegalArgumentException before anything is stored.
        require(stage in setOf("learn", "words", "grammar", "practice"))
        // Needs both bounds, a non-negative start and a span of at least 100 ms; for example
        // 2000..2099 is dropped and 2000..2100 is kept.
        val fragment = if (start != null && end != null && start >= 0 && end - start >= 100L) JSONObject().put("startMs", start).put("endMs", end) else null
        model(context).resume(JSONObject()
            .put("lessonId", song.id).put("stage", stage).put("line", song.lines.getOrNull(lineIndex)?.id ?: JSONObject.NULL)
            .put("position", position.coerceAtLeast(0L)).put("fragment", fragment ?: JSONObject.NULL)
            .put("taskId", taskId ?: JSONObject.NULL).put("grammarId", grammarId ?: JSONObject.NULL).put("wordKey", wordKey ?: JSONObject.NULL))
        schedule(context)
    }

    fun schedule(context: Context, delayMs: Long = 900L) {
        val id = user(context); if (id.isBlank()) return
        setStatus(id, "Ответы сохранены на телефоне. Отправим при подключении.")
        CourseBackground.study(context, delayMs)
    }

    internal fun sync(context: Context, session: BackgroundSession, control: TransferControl): BackgroundResult = synchronized(networkLock) {
        val prefs = ProgressCloud.preferences(context)
        val id = session.user
        // If the signed-in session changed since the job was queued, nothing is sent for the old
        // user.
        if (!session.matches(context)) return BackgroundResult.DONE
        val model = model(context, id)
        try {
            // studyRequest rejects the decrypted token unless it is exactly 64 lowercase hex
            // characters.
            val token = String(ProgressCloud.unprotect(prefs.getString("delivery_iv", "")!!, prefs.getString("delivery_token", "")!!))
            setStatus(id, "Сохраняем занятие…")
            // This first exchange carries no operation and only pulls the server state into the
            // model.
            model.receive(exchange(control, session, context, id, token, null).first)
            // Send pending operations one by one, at most 1000 per run
            var sent = 0
            while (sent < 1000) {
                val op = model.first() ?: break
                val pair = exchange(control, session, context, id, token, op)
                // The conflict flag is passed along with the state, so the model can settle the
                // operation it just sent.
                model.receive(pair.first, op, pair.second)
                sent++
            }
            setStatus(id, if (model.pendingCount() == 0) "Занятие и ответы сохранены в аккаунте" else "Остались изменения для отправки. Сохранено на телефоне.")
            if (model.pendingCount() > 0) BackgroundResult.RETRY else BackgroundResult.DONE
        } catch (e: Exception) {
            // Errors after a user switch end as DONE; an interruption retries without changing the
            // status.
            if (!session.matches(context)) BackgroundResult.DONE else {
                if (e is TransferInterrupted || control.interrupted()) return@synchronized BackgroundResult.RETRY
            setStatus(id, if (e is NativeSyncFailure && e.status in setOf(401, 403)) "Проверь вход и доступ к курсу. Ответы на телефоне сохранены." else "Нет связи. Ответы сохранены на телефоне — повторим синхронизацию.")
            // These codes stop retrying; any other failure, including a network error, retries.
            if (e is NativeSyncFailure && e.status in setOf(400, 401, 403, 409, 413, 422)) BackgroundResult.FAILED else BackgroundResult.RETRY
            }
        }
    }

    // Sends one packet and checks that the reply belongs to the same user and nonce
    private fun exchange(control: TransferControl, session: BackgroundSession, context: Context, id: String, token: String, op: JSONObject?): Pair<JSONObject, Boolean> {
        control.check(); if (!session.matches(context)) throw TransferInterrupted()
        // 32 random bytes become a 64-character hex nonce; the mask with 255 makes negative bytes
        // print as two digits.
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 255) }
        val packet = JSONObject().put("boundUserId", id).put("expectedUserId", id).put("nonce", nonce)
        op?.let { packet.put("operation", it) }
        val result = studyRequest(token, packet, control)
        // Checking again after the request catches a cancel during the wait before the reply is
        // used.
        control.check()
        // error throws IllegalStateException, which sync treats as a retryable failure.
        if (!session.matches(context) || result.getString("userId") != id || result.getString("nonce") != nonce) error("Аккаунт ответа не совпал")
        val state = result.getJSONObject("state"); validateStudySnapshot(state)
        return state to result.optBoolean("conflict")
    }
}

/**
 * Posts one packet of at most 100,000 bytes with redirects off. A 409 is read from the error
 * stream and accepted only when it carries conflict=true. The buffer holds 800,001 chars, so a
 * reply of exactly 800,000 passes and one more char fails require. The connection is registered
 * with control and always disconnected in finally.
 */
internal fun studyRequest(token:String,packet:JSONObject,control:TransferControl):JSONObject{require(Regex("[a-f0-9]{64}").matches(token));val c=URL("https://lesson-sync.example/api/sync/native-study").openConnection() as HttpURLConnection;control.attach(c);try{c.connectTimeout=15000;c.readTimeout=25000;c.instanceFollowRedirects=false;c.requestMethod="POST";c.doOutput=true;c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Origin","https://lesson-sync.example");c.setRequestProperty("X-Aprende-Device",token);val bytes=packet.toString().toByteArray();require(bytes.size<=100_000);c.outputStream.use{it.write(bytes)};val code=c.responseCode;if(code !in setOf(200,409))throw NativeSyncFailure(code,"Не удалось сохранить занятие");val raw=BufferedReader(InputStreamReader(if(code==200)c.inputStream else c.errorStream,Charsets.UTF_8),8192).use{r->val out=CharArray(800_001);var n=0;while(n<out.size){val x=r.read(out,n,out.size-n);if(x<0)break;n+=x};require(n<=800_000);JSONObject(String(out,0,n))};if(code==409&&!raw.optBoolean("conflict"))throw NativeSyncFailure(409,"Аккаунт изменился");return raw}finally{c.disconnect()}}
