package com.lanmeto.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var startupJob: Job? = null
    private var deliveryJob: Job? = null
    private var deliveredContent: CourseContent? by mutableStateOf(null)
    var startupFailed: Boolean by mutableStateOf(false)
        private set

    fun loadInitialCourse() {
        // A load already in flight is not restarted. Once it finishes or fails, calling again
        // retries and clears startupFailed.
        if (startupJob?.isActive == true) return
        startupFailed = false
        startupJob = lifecycleScope.launch {
            val start = SystemClock.elapsedRealtime()
            try {
                deliveredContent = withContext(Dispatchers.IO) {
                    Trace.beginSection("course.local_load")
                    try {
                        CourseReferenceStore.restore(this@MainActivity)
                        CourseRepository(this@MainActivity).load()
                    } finally {
                        // Closed in finally so the trace section ends even when restore or load
                        // throws.
                        Trace.endSection()
                    }
                }
                val elapsed = SystemClock.elapsedRealtime() - start
                Log.i("CourseStartup", "local_ready_ms=$elapsed; songs=${deliveredContent?.songs?.size ?: 0}")
                refreshLessons()
                // Runs in lifecycleScope, not as a child of startupJob, so it does not hold up the
                // load and its errors skip this catch.
                lifecycleScope.launch { loadCourseExtras(this@MainActivity) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the lifecycle stops the coroutine
                // instead of being reported as a startup failure.
                throw error
            } catch (error: Exception) {
                startupFailed = true
            }
        }
    }

    internal fun reloadLessons() {
        lifecycleScope.launch {
            deliveredContent = withContext(Dispatchers.IO) { reloadCourseContent(this@MainActivity) }
        }
    }

    private fun refreshLessons() {
        if (deliveredContent == null || deliveryJob?.isActive == true) return
        deliveryJob = lifecycleScope.launch {
            CourseBackground.download(this@MainActivity)
            NativeStudy.schedule(this@MainActivity)
            // Snapshot, so the content that is checked is the same content synced even if
            // reloadLessons replaces it meanwhile.
            val localContent = deliveredContent
            val lastSync = ProgressCloud.preferences(this@MainActivity).getLong("last_sync", 0L)
            // Syncs only when more than 5 minutes (300,000 ms) have passed since last_sync. With
            // the default of 0, the first sync always passes this check.
            if (localContent != null && localContent.songs.isNotEmpty() && CourseReferences.ready &&
                System.currentTimeMillis() - lastSync > 5 * 60_000L
            ) {
                withContext(Dispatchers.IO) { syncCourse(this@MainActivity, localContent) }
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
        if (ProgressCloud.handle(this, intent)) lifecycleScope.launch {
            // Waits for any running delivery, because refreshLessons returns early while
            // deliveryJob is active and would otherwise skip the newly handled intent.
            deliveryJob?.join()
            refreshLessons()
        } else refreshLessons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(16, 29, 25)
        window.navigationBarColor = Color.rgb(16, 29, 25)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        ProgressCloud.handle(this, intent)
        setContent {
            LaunchedEffect(Unit) { AprendeBackgroundExecutor.configure(this@MainActivity) }
            val content = deliveredContent
            if (content == null) {
                AprendeTheme { AprendeCourseLoadingScreen(activity = this) }
            } else {
                LaunchedEffect(content) { CourseBackground.download(this@MainActivity) }
                val songs = content.songs
                val exerciseBank = content.exerciseBank
                CompositionLocalProvider(LocalCourseContent provides content) {
                    CourseHost(content, songs, exerciseBank)
                }
            }
        }
        loadInitialCourse()
    }
}
