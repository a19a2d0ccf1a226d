/*
 * Loads the course on a background thread, shows a spinner or a retry screen until content exists,
 * then hosts the course UI with that content. The Compose state `deliveredContent` links the two
 * sides: the load coroutines write it, and `setContent` reads it to choose which screen to show.
 * After content arrives, `refreshLessons` starts downloads, scheduling and a throttled progress
 * sync, and it runs again on resume and on new intents. `startupJob` and `deliveryJob` stop a
 * second load or refresh from starting while one is still active.
 */
package com.lanmeto.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var startupJob: Job? = null
    private var deliveryJob: Job? = null
    /**
     * Null until the first load succeeds, and the composition shows the loading screen while it
     * stays null. `reloadLessons` can replace it later.
     */
    private var deliveredContent: CourseContent? by mutableStateOf(null)
    /**
     * Read by the loading screen, so setting it to true swaps the spinner for the retry button.
     */
    var startupFailed: Boolean by mutableStateOf(false)
        private set

    fun loadInitialCourse() {
        // Retry presses during a running load are ignored instead of starting a parallel load.
        if (startupJob?.isActive == true) return
        // Cleared before relaunch so the loading screen shows the spinner again during the retry.
        startupFailed = false
        startupJob = lifecycleScope.launch {
            val start = SystemClock.elapsedRealtime()
            try {
                // The reference restore must finish before the repository load, and both run on
                // the IO dispatcher inside one trace section. The finally closes the section even
                // when either call throws.
                deliveredContent = withContext(Dispatchers.IO) {
                    Trace.beginSection("course.local_load")
                    try {
                        CourseReferenceStore.restore(this@MainActivity)
                        CourseRepository(this@MainActivity).load()
                    } finally {
                        Trace.endSection()
                    }
                }
                // Measured from the launch of the coroutine, so the time spent waiting for the IO
                // dispatcher counts too.
                val elapsed = SystemClock.elapsedRealtime() - start
                Log.i("CourseStartup", "local_ready_ms=$elapsed; songs=${deliveredContent?.songs?.size ?: 0}")
                // Must follow the assignment above, because `refreshLessons` returns early while
                // `deliveredContent` is null.
                refreshLessons()
                // A separate coroutine, so the update check never delays the startup job or keeps
                // it active.
                lifecycleScope.launch { loadCourseExtras(this@MainActivity) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                startupFailed = true
            }
        }
    }

    internal fun reloadLessons() {
        lifecycleScope.launch {
            // Assigning new content recomposes the host and, through the keyed effect in
            // `onCreate`, starts a new download.
            deliveredContent = withContext(Dispatchers.IO) { reloadCourse(this@MainActivity) }
        }
    }

    private fun refreshLessons() {
        // An `onResume` that arrives before the first load finishes does nothing here; the load
        // calls this method itself once content exists.
        if (deliveredContent == null || deliveryJob?.isActive == true) return
        deliveryJob = lifecycleScope.launch {
            CourseBackground.download(this@MainActivity)
            NativeStudy.schedule(this@MainActivity)
            // Taken after the download and scheduling calls, so any content reloaded meanwhile is
            // the one synced.
            val localContent = deliveredContent
            val lastSync = ProgressCloud.preferences(this@MainActivity).getLong("last_sync", 0L)
            // A sync needs more than 300,000 ms since `last_sync`. A sync 240,000 ms ago is
            // skipped, and the default of 0 lets the first sync through.
            if (localContent != null && localContent.songs.isNotEmpty() && CourseReferences.ready &&
                System.currentTimeMillis() - lastSync > 5 * 60_000L
            ) {
                withContext(Dispatchers.IO) { syncLessonProgress(this@MainActivity, localContent) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshLessons()
        lifecycleScope.launch { AppUpdates.refresh(this@MainActivity) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When the intent is handled, the coroutine waits for a running refresh to end so the
        // guard in `refreshLessons` does not drop this one. Otherwise it refreshes at once, which
        // is a no-op if a refresh is active.
        if (ProgressCloud.handle(this, intent)) lifecycleScope.launch {
            deliveryJob?.join()
            refreshLessons()
        } else refreshLessons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars take the background colour, and their icons are set to the light style for
        // dark bars.
        window.statusBarColor = CoursePalette.background.toArgb()
        window.navigationBarColor = CoursePalette.background.toArgb()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // The launch intent is handled before the first load begins.
        ProgressCloud.handle(this, intent)
        setContent {
            LaunchedEffect(Unit) { AprendeBackgroundExecutor.configure(this@MainActivity) }
            val content = deliveredContent
            if (content == null) {
                AprendeTheme { AprendeCourseLoadingScreen(activity = this) }
            } else {
                // Keyed on the content object, so each new content instance triggers one download.
                LaunchedEffect(content) { CourseBackground.download(this@MainActivity) }
                CompositionLocalProvider(LocalCourseContent provides content) {
                    CourseHost(content, content.songs, content.exerciseBank)
                }
            }
        }
        // Called after `setContent` so the loading screen is already composed while the load runs.
        loadInitialCourse()
    }
}

/** The app's dark theme on a background of the system bars' colour. */
@Composable
fun AprendeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = CoursePalette.accent,
            onPrimary = CoursePalette.onAccent,
            background = CoursePalette.background,
            onBackground = CoursePalette.text,
            surface = CoursePalette.surface,
            onSurface = CoursePalette.text,
            surfaceVariant = CoursePalette.elevated,
            onSurfaceVariant = CoursePalette.muted,
            outline = CoursePalette.outline,
            error = CoursePalette.error,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = CoursePalette.background, content = content)
    }
}

/** Shown until the first course load finishes; after a failed load it offers a retry. */
@Composable
fun AprendeCourseLoadingScreen(activity: MainActivity) {
    Column(
        Modifier.fillMaxSize().background(CoursePalette.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // `startupFailed` is Compose state, so this switch follows it; retry resets it through
        // `loadInitialCourse`.
        if (activity.startupFailed) {
            Text("Не удалось загрузить курс", color = CoursePalette.text)
            Button(onClick = activity::loadInitialCourse) { Text("Повторить") }
        } else {
            CircularProgressIndicator(color = CoursePalette.accent)
            Text("Загружаем курс…", color = CoursePalette.text)
        }
    }
}

/** Background work (lesson downloads, study sync) runs on the app's own executor. */
object AprendeBackgroundExecutor {
    /**
     * Two worker threads, used by WorkManager only when `configure` is the first to initialize it.
     */
    private val executor = Executors.newFixedThreadPool(2)

    fun configure(context: Context) {
        // Where WorkManager's start-up initializer already ran, its configuration stays.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context.applicationContext, Configuration.Builder().setExecutor(executor).build())
        }
    }
}

/** Work after the local load that must not hold it up: the automatic update check. */
suspend fun loadCourseExtras(activity: MainActivity) {
    // Any exception from the update check is caught here, so the caller's coroutine does not fail.
    runCatching { AppUpdates.check(activity) }
}
