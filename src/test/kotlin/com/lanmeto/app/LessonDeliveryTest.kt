/*
 * Exercises course delivery against a local server started by StubServer: sign-in, licence
 * refusal, package download and install, the download journal, and the background worker. A test
 * signs an account in, registers the packages and reference envelope the server should serve, then
 * calls CourseDelivery.refresh directly or queues it through WorkManager. Results are read from
 * the returned DeliveryOutcome, CourseAccess, the course repository, the download journal and the
 * delivery preferences. downloadDelivery is also called on its own to check resuming from a
 * partial file and the failures for a bad hash, a bad size and bad links.
 */
package com.lanmeto.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanmeto.app.CourseContentTest.Companion.envelope
import com.lanmeto.app.CourseContentTest.Companion.songPackage
import com.lanmeto.stubs.LessonDeliveryStandIn
import com.lanmeto.stubs.SignInStandIn
import com.lanmeto.stubs.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CourseContentTest.PackageAudio::class])
class LessonDeliveryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the preferences anew, including after writes made during a
     * refresh.
     */
    private val prefs get() = ProgressCloud.preferences(context)
    /**
     * The status a refreshed but unlicensed account ends with; the assertEquals calls compare it
     * by equality.
     */
    private val refused = LocalCourseAccess(false, DeliverySyncState.NONE.message)

    @Before
    fun stubs() {
        StubServer.start()
        // Resets the references to empty data, so the revision checked below comes only from the
        // refresh.
        CourseReferences.use(CourseReferenceData())
    }

    private fun signIn(email: String) {
        val client = LearnerAuthClient()
        client.signUp(email, "contraseña segura")
        // The verification code is the last one issued for the address, and connecting stores this
        // device's delivery credentials.
        LearnerAuth.connect(context, client, client.verify(email, SignInStandIn.lastCode(email)!!, recovery = false))
    }

    /**
     * Every refresh uses the current background session and a new TransferControl.
     */
    private fun refresh() = CourseDelivery.refresh(context, null, BackgroundSession.current(context), TransferControl())

    @Test
    fun refreshRecordsTheRefusedLicenceAndKeepsTheJournal() {
        signIn("sol@correo.example")
        LessonDeliveryStandIn.serve(mapOf("seremos-luz" to songPackage()), envelope(2))
        val phases = mutableListOf<DownloadPhase>()
        // Records each phase of the single journal entry as the preferences change, skipping
        // repeats in a row.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            downloadJournal(context).read().single().phase.let { if (phases.lastOrNull() != it) phases += it }
        }
        downloadPreferences(context).registerOnSharedPreferenceChangeListener(listener)
        // The first refresh installs the lesson and the references, so it reports a change.
        assertEquals(DeliveryOutcome(changed = true), refresh())
        // The lesson is installed even though the licence is refused.
        assertEquals(refused, CourseAccess.status(context))
        assertTrue(CourseRepository(context).load().songs.any { it.id == "seremos-luz" })
        assertEquals(2, CourseReferences.current.revision)
        // When it is done, the refresh is no longer running and has left no status key behind.
        assertFalse(CourseDelivery.running.value || prefs.contains("delivery_status"))
        // An installed lesson is not fetched again; a new revision that fails its checks is FAILED.
        assertEquals(DeliveryOutcome(), refresh())
        // The endMs argument changes the built package so that it fails its checks.
        LessonDeliveryStandIn.serve(mapOf("seremos-luz" to songPackage(endMs = 7000)), null)
        assertEquals(DeliveryOutcome(failed = true), refresh())
        // The journal entry and the delivery_error preference both hold the text made for a
        // PACKAGE failure.
        val failed = deliveryFailureMessage(DeliveryFailure(DeliveryProblem.PACKAGE))
        assertEquals(failed, downloadJournal(context).read().single().message)
        assertEquals(failed, prefs.getString("delivery_error", null))
        val expected = listOf(DownloadPhase.WAITING, DownloadPhase.DOWNLOADING, DownloadPhase.CHECKING, DownloadPhase.READY)
        // Eight phases: WAITING, DOWNLOADING, CHECKING and READY for the install, then WAITING,
        // DOWNLOADING, CHECKING and FAILED for the bad revision; the unchanged refresh adds no new
        // phase.
        assertEquals(expected + expected.dropLast(1) + DownloadPhase.FAILED, phases)
        downloadPreferences(context).unregisterOnSharedPreferenceChangeListener(listener)
        // A device token the service does not know asks for a new sign-in.
        val (iv, token) = ProgressCloud.protect("ab".repeat(32).toByteArray())
        prefs.edit().putString("delivery_iv", iv).putString("delivery_token", token).commit()
        assertEquals(DeliveryOutcome(failed = true), refresh())
        // An unknown token sets the reauth flag, and the access status asks the learner to connect
        // the account again.
        assertTrue(prefs.getBoolean("account_reauth", false))
        assertEquals("Подключение аккаунта истекло. Синхронизируй аккаунт заново.", CourseAccess.status(context).message)
        // Leaves the references empty for the next test.
        CourseReferences.use(CourseReferenceData())
    }

    @Test
    fun downloadResumesAndRefusesBadAnswers() {
        val bytes = songPackage()
        LessonDeliveryStandIn.serve(mapOf("seremos-luz" to bytes), null)
        // The SHA-256 of the exact bytes served, so the first download passes its hash check.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).hexDigest()
        val lesson = DeliveryLesson("seremos-luz", 1, sha, bytes.size.toLong())
        // A signed link that is valid for another minute.
        val link = LessonDeliveryStandIn.link(lesson.id, System.currentTimeMillis() + 60_000)
        // Writes the first 100 bytes to the lesson's partial file, so each download starts as a
        // resume.
        fun partial(of: DeliveryLesson) = deliveryPartialFile(context.filesDir, of).apply { writeBytes(bytes.copyOf(100)) }
        // Returns a factory, so downloadDelivery opens the connection itself.
        fun open(url: String) = { URL(url).openConnection() as HttpURLConnection }
        val received = mutableListOf<Long>()
        assertArrayEquals(bytes, downloadDelivery(lesson, partial(lesson), open(link)) { done, _ -> received += done }.readBytes())
        // The first progress report is 100, the bytes already on disk, so the download went on
        // from the partial file.
        assertEquals(100L, received.first())
        // Runs a download that must throw DeliveryFailure, and returns its problem.
        fun problem(of: DeliveryLesson, url: String = link) =
            assertThrows(DeliveryFailure::class.java) { downloadDelivery(of, partial(of), open(url)) }.problem
        // A wrong hash and a range that does not end at the declared size drop the partial file.
        val wrongHash = lesson.copy(sha256 = "0".repeat(64))
        assertEquals(DeliveryProblem.PACKAGE, problem(wrongHash))
        // A hash mismatch also deletes the partial file.
        assertFalse(deliveryPartialFile(context.filesDir, wrongHash).exists())
        // Declaring one byte more than the package holds fails as PACKAGE too.
        assertEquals(DeliveryProblem.PACKAGE, problem(lesson.copy(bytes = bytes.size + 1L)))
        // An expired link (403) and a forged one (401) need a new link.
        assertEquals(DeliveryProblem.LINK, problem(lesson, LessonDeliveryStandIn.link(lesson.id, System.currentTimeMillis() - 1)))
        // Altering the signature parameter makes the link invalid.
        assertEquals(DeliveryProblem.LINK, problem(lesson, link.replace("signature=", "signature=0")))
    }

    @Test
    fun queuedWorkerRunsTheRefresh() {
        // WorkManager runs on a direct executor, and networkUp clears the network constraint
        // before the work is queued.
        directWorkManager(context)
        networkUp(context)
        signIn("luz@correo.example")
        LessonDeliveryStandIn.serve(mapOf("seremos-luz" to songPackage()), null)
        CourseBackground.download(context)
        val work = WorkManager.getInstance(context)
        // The unique work name comes from the background session; single() expects exactly one
        // queued request.
        val id = work.getWorkInfosForUniqueWork(BackgroundSession.current(context).downloadName).get().single().id
        var info = work.getWorkInfoById(id).get()!!
        val deadline = System.currentTimeMillis() + 20_000
        // Idles the main looper in 10 ms steps until the work finishes or 20 seconds pass; the
        // assert below then fails if it never finished.
        while (!info.state.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            info = work.getWorkInfoById(id).get()!!
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertEquals(refused, CourseAccess.status(context))
        assertEquals(DownloadPhase.READY, downloadJournal(context).read().single().phase)
        // The worker's refresh unpacked the lesson into its own directory under course-packages.
        assertTrue(File(context.filesDir, "course-packages/seremos-luz").isDirectory)
    }
}
