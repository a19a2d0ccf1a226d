package com.lanmeto.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lanmeto.stubs.SignInStandIn
import com.lanmeto.stubs.StubServer
import java.io.File
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start with Robolectric as the host and the stand-ins of stubs/ running; `start` is the
 * README's start command: it prints the screen's text and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun host() {
        StubServer.start()
        CourseReferences.use(CourseReferenceData())
        // The host's part: WorkManager initialised at process start, with the app's configuration.
        forgetWorkManager()
        AprendeBackgroundExecutor.configure(context)
        // The access gate re-checks every second for as long as it is shown: the test's clock
        // moves only when a test advances it, so Compose can become idle.
        compose.mainClock.autoAdvance = false
    }

    private fun started(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { until("Войти в аккаунт") }

    /** Moves the test's clock on, frame by frame, until the text shows (20 s at the most). */
    private fun until(text: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!shown(text)) {
            check(System.currentTimeMillis() < deadline) { "No \"$text\" on screen: ${screenText()}" }
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(5)
        }
    }

    private fun screenText() = compose.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun start() {
        val scenario = started()
        // Without a permit the gate shows the account screen with the sign-in panel.
        assertTrue(shown("Добро пожаловать") && shown("Подключить с сохранением истории"))
        println("Screen text:\n" + screenText().joinToString("\n"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: " + File("target/start-screen.png").absolutePath)
    }

    @Test
    fun panelSignsInAndTheAccountSynchronizes() {
        LearnerAuthClient().signUp("rosa@correo.example", PASSWORD)
        LearnerAuthClient().verify("rosa@correo.example", SignInStandIn.lastCode("rosa@correo.example")!!, recovery = false)
        started()
        val email = compose.onNode(hasSetTextAction() and hasText("Email"))
        email.performTextInput("rosa")
        compose.onNode(hasSetTextAction() and hasText("Пароль или резервный код")).performTextInput(PASSWORD)
        compose.onNodeWithText("Подключить с сохранением истории").performScrollTo().performClick()
        until("Укажи корректную почту.")
        assertEquals("", ProgressCloud.preferences(context).getString("user_id", ""))
        email.performTextInput("@correo.example")
        compose.onNodeWithText("Подключить с сохранением истории").performScrollTo().performClick()
        until("Вход выполнен")
        assertTrue(ProgressCloud.preferences(context).getString("user_id", "")!!.isNotBlank())
        // "Загрузить уроки" (the sync before the course's references arrive) asks the delivery
        // service once the phone is online; its refusal is recorded and shown.
        networkUp(context)
        until("Загрузить уроки")
        compose.onNodeWithText("Загрузить уроки").performScrollTo().performClick()
        until("доступ к курсу ещё не выдан")
        assertEquals("access_none", ProgressCloud.preferences(context).getString("offline_denial", null))
    }

    @Test
    fun downloadsListTheJournalAndRetryOneLesson() {
        val client = LearnerAuthClient()
        client.signUp("lola@correo.example", PASSWORD)
        LearnerAuth.connect(context, client, client.verify("lola@correo.example", SignInStandIn.lastCode("lola@correo.example")!!, recovery = false))
        downloadJournal(context).catalog(listOf(DeliveryLesson("seremos-luz", 1, "ab".repeat(32), 2_000_000, "Seremos luz")), emptySet())
        downloadJournal(context).update("seremos-luz", DownloadPhase.FAILED, 500_000, "Файл урока повреждён.")
        val content = CourseRepository(context).load()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { AprendeTheme { OfflineDownloadsScreen(content) {} } }
        until("Файл урока повреждён.")
        // The lessons already on the phone have rows of their own.
        assertTrue(shown("Seremos luz") && shown("Lo que somos") && shown("Mañana empieza aquí"))
        compose.onNodeWithText("Повторить загрузку").performScrollTo().performClick()
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(BackgroundSession.current(context).downloadName).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val spec = CompletableFuture.supplyAsync { WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(work.id.toString()) }
        assertEquals("seremos-luz", spec.get()!!.input.getString("lesson"))
    }

    private companion object {
        const val PASSWORD = "contraseña segura"
    }
}
