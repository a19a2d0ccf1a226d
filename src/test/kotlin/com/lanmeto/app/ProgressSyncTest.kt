/*
 * Tests how study answers and learning progress move between the phone and the account service run
 * by StubServer. The answer queue waits for the network and is sent by a WorkManager worker. The
 * same task, changed on both sides, becomes a conflict the learner resolves either way; the
 * website is played by a second StudyStateModel that talks to the service with this device's
 * token. Other tests cover direct progress sync with restore and token expiry, the browser reply
 * link with its account and replay checks, and a backup exported and restored into a cleared
 * store.
 */
package com.lanmeto.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanmeto.stubs.SignInStandIn
import com.lanmeto.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = ProgressCloud.preferences(context)
    /**
     * The preferences file this suite clears to start a profile from scratch.
     */
    private val store get() = context.getSharedPreferences("lesson_progress_v07", Context.MODE_PRIVATE)
    private val client = LearnerAuthClient()
    /**
     * One practice task bound to the song SONG; every draft and answer below is about it.
     */
    private val task = SongPracticeTask("frase-1", setOf(SONG), Exercise("Мы свет", "Somos luz", "", ""), cloudFingerprint = "ab12".repeat(5))

    /** Starts the stand-ins and, as the app's start would, WorkManager (on a direct executor). */
    @Before
    fun start() {
        StubServer.start()
        directWorkManager(context)
    }

    /** An account at the sign-in stand-in; connected, this phone is registered for it. */
    private fun account(email: String, connect: Boolean = true): LearnerAuthSession {
        client.signUp(email, "contraseña segura")
        // The verification code is the last one issued for the address; connect is false when a
        // test only needs the session.
        return client.verify(email, SignInStandIn.lastCode(email)!!, recovery = false).also { if (connect) LearnerAuth.connect(context, client, it) }
    }

    @Test
    fun offlineAnswerIsQueuedAndTheWorkerSendsIt() {
        account("ana.sync@correo.example")
        // The draft is stored on the phone and queued, and the status says it will be sent once
        // connected.
        NativeStudy.draft(context, SONG, task, "Somos luz")
        val model = NativeStudy.model(context)
        assertEquals(1, model.pendingCount())
        assertEquals("Ответы сохранены на телефоне. Отправим при подключении.", NativeStudy.status(context))
        val work = WorkManager.getInstance(context)
        // Each poll idles the main looper for 500 ms and sleeps 50 ms before reading the unique
        // work's state.
        fun state(): WorkInfo.State {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
            return work.getWorkInfosForUniqueWork(CourseBackground.STUDY_NAME).get().single().state
        }
        // Without a network the work is still ENQUEUED after four polls.
        repeat(4) { assertEquals(WorkInfo.State.ENQUEUED, state()) }
        networkUp(context)
        val deadline = System.currentTimeMillis() + 20_000
        // check throws once 20 seconds have passed, so the loop cannot spin forever.
        while (!state().isFinished) check(System.currentTimeMillis() < deadline)
        assertEquals(WorkInfo.State.SUCCEEDED, state())
        // Nothing is pending after the worker ran, and the status says the answers were saved in
        // the account.
        assertEquals(0, model.pendingCount())
        assertEquals("Занятие и ответы сохранены в аккаунте", NativeStudy.status(context))
        assertEquals("Somos luz", model.answer(SONG, task)!!.getString("answer"))
    }

    @Test
    fun sameTaskChangedOnBothSidesConflictsAndResolvesEitherWay() {
        val id = account("eva.sync@correo.example").userId
        val session = BackgroundSession.current(context)
        // Decrypts the stored device token, so the website side can call the service as the same
        // account.
        val token = String(ProgressCloud.unprotect(prefs.getString("delivery_iv", "")!!, prefs.getString("delivery_token", "")!!))
        fun sync() = assertEquals(BackgroundResult.DONE, NativeStudy.sync(context, session, TransferControl()))
        // The website is another client of the same account.
        val web = StudyStateModel()
        fun webSync(op: JSONObject?) {
            // Binds the request to this account and expects a reply for the same account.
            val packet = JSONObject().put("boundUserId", id).put("expectedUserId", id).put("nonce", "0".repeat(64))
            // put adds the operation to the same packet object, which is sent without one when op
            // is null.
            val reply = studyRequest(token, op?.let { packet.put("operation", it) } ?: packet, TransferControl())
            web.receive(reply.getJSONObject("state"), op, reply.optBoolean("conflict"))
        }
        // Pulls the state, drafts on the web side, then pushes its first pending operation.
        fun webDraft(answer: String) = webSync(null).also { web.draft(SONG, task, answer) }.also { webSync(web.first()) }
        val model = NativeStudy.model(context)
        NativeStudy.draft(context, SONG, task, "uno")
        sync()
        webDraft("dos")
        NativeStudy.draft(context, SONG, task, "tres")
        // "uno" was synced, the web then wrote "dos", and the phone wrote "tres" without seeing
        // it, so this sync ends in one conflict.
        sync()
        val conflict = model.conflictList().single()
        assertEquals("tres" to "dos", conflict.getString("answer") to conflict.getString("remoteAnswer"))
        assertEquals("Выбери, какой ответ оставить", NativeStudy.status(context))
        // Keeping the remote side replaces the phone's answer with "dos".
        model.resolve(conflict.getString("id"), useLocal = false)
        assertEquals("dos", model.answer(SONG, task)!!.getString("answer"))
        webDraft("cuatro")
        NativeStudy.draft(context, SONG, task, "cinco")
        sync()
        model.resolve(model.conflictList().single().getString("id"), useLocal = true)
        // Keeping the local side needs one more sync to push "cinco" to the account.
        sync()
        webSync(null)
        assertEquals(0, model.pendingCount() + model.conflictList().size)
        // After its pull, the web side holds the phone's answer, and nothing is pending or in
        // conflict.
        assertEquals("cinco", web.answer(SONG, task)!!.getString("answer"))
    }

    @Test
    fun directSyncUploadsProgressAndRestoresTheServersNewerDocument() {
        account("luz.sync@correo.example")
        val content = CourseRepository(context).load()
        LessonProgress(context).setMastery("vocab_sol", 2)
        ProgressCloud.syncDirect(context, LessonProgress(context), content)
        // A successful direct sync stores a nonzero last_sync time.
        assertTrue(prefs.getLong("last_sync", 0L) > 0L)
        // A fresh phone of the same account with an older record of the word gets the newer one.
        store.edit().clear().commit()
        val fresh = LessonProgress(context)
        fresh.unified.put("vocab_sol", LearningRecord(mastery = 0, updatedMs = 1L))
        ProgressCloud.syncDirect(context, fresh, content)
        // The local record dated 1 ms is older than the uploaded one, so the sync restores mastery
        // 2.
        assertEquals(2, fresh.mastery("vocab_sol"))
        assertNull(prefs.getString("sync_error", null))
        // A device token the service does not know asks for a new sign-in.
        val (iv, token) = ProgressCloud.protect("cd".repeat(32).toByteArray())
        prefs.edit().putString("delivery_iv", iv).putString("delivery_token", token).commit()
        // An unknown token fails with status 401, sets the reauth flag and stores a sign-in
        // message as the sync error.
        assertEquals(401, assertThrows(NativeSyncFailure::class.java) { ProgressCloud.syncDirect(context, fresh, content) }.status)
        assertTrue(prefs.getBoolean("account_reauth", false))
        assertEquals("Подключение истекло. Войди ещё раз — история сохранена.", prefs.getString("sync_error", null))
    }

    @Test
    fun siteReplyForAnotherAccountAndAReplayedLinkAreRefused() {
        val mine = account("sol.sync@correo.example", connect = false)
        val other = account("mar.sync@correo.example", connect = false)
        // Only the first account is stored as this phone's user.
        prefs.edit().putString("user_id", mine.userId).commit()
        val content = CourseRepository(context).load()
        LessonProgress(context).setMastery("vocab_mar", 2)
        ProgressCloud.openSyncSite(context, LessonProgress(context), content)
        // openSyncSite starts a browser activity; its data is the page the browser would open.
        val page = shadowOf(context as Application).nextStartedActivity.data.toString()
        // The browser, signed in at the site, is sent back to the app with the reply.
        fun browse(session: LearnerAuthSession) = Intent(Intent.ACTION_VIEW, Uri.parse((URL(page).openConnection() as HttpURLConnection).run {
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            getHeaderField("Location")
        }))
        // Removes only the learning records, keeping the sync preferences.
        fun forgetRecords() = store.edit().apply { store.all.keys.filter { it.startsWith("learning_v1_") }.forEach(::remove) }.commit()
        val foreign = browse(other)
        // A reply made for the other account is accepted as a link, but it stores the ACCOUNT
        // error instead of being applied.
        assertTrue(ProgressCloud.handle(context, foreign))
        assertEquals(SyncIssue.ACCOUNT.message, prefs.getString("sync_error", null))
        forgetRecords()
        val reply = browse(mine)
        assertTrue(ProgressCloud.handle(context, reply))
        assertNull(prefs.getString("sync_error", null))
        // The own reply restores mastery 2 for the word and keeps the delivery token.
        assertEquals(2, LessonProgress(context).mastery("vocab_mar"))
        assertTrue(prefs.contains("delivery_token"))
        // Replayed: the applied reply is not applied again, the refused one finds its session closed.
        forgetRecords()
        assertTrue(ProgressCloud.handle(context, reply))
        // A replayed reply is handled but not applied again, so the cleared record stays at 0.
        assertEquals(0, LessonProgress(context).mastery("vocab_mar"))
        assertTrue(ProgressCloud.handle(context, foreign))
        // The refused reply, seen again, reports that its session is closed.
        assertEquals(SyncIssue.CLOSED.message, prefs.getString("sync_error", null))
        // The site page's own Uri is not a reply, so handle returns false.
        assertFalse(ProgressCloud.handle(context, Intent(Intent.ACTION_VIEW, Uri.parse(page))))
    }

    @Test
    fun backupRestoresIntoAFreshProfile() {
        val progress = LessonProgress(context)
        progress.setMastery("vocab_sol", 2)
        progress.setDone("stage_${SONG}_listen", true)
        progress.savePlayback(PlaybackBookmark(SONG, 42_000L))
        progress.recordExam(mapOf("ser-estar" to true), 1)
        val backup = progress.exportProgress()
        store.edit().clear().commit()
        val fresh = LessonProgress(context)
        // A backup whose marker text was changed is refused with IllegalArgumentException, and
        // nothing is written to the store.
        assertThrows(IllegalArgumentException::class.java) { fresh.restoreProgress(backup.replace("aprende-progress", "otro")) }
        assertTrue(store.all.isEmpty())
        // Restoring returns a positive count, and mastery, stage, playback position and exam
        // history all come back.
        assertTrue(fresh.restoreProgress(backup) > 0)
        assertEquals(2, fresh.mastery("vocab_sol"))
        assertTrue(fresh.done("stage_${SONG}_listen"))
        assertEquals(42_000L, fresh.playback()?.positionMs)
        assertEquals(1 to 1, fresh.examRuns() to fresh.examTopicCorrect("ser-estar"))
    }

    private companion object {
        /**
         * The song id that every task, stage and bookmark in this suite uses.
         */
        const val SONG = "lo-que-somos-jazz"
    }
}
