/*
 * Queues course downloads and study sync as WorkManager jobs that need a connected network and
 * retry with exponential backoff starting at 30 seconds. Both schedulers do nothing unless the
 * current BackgroundSession matches the context. The session supplies each worker's input data.
 * Helper functions decide which delivery errors to retry and turn worker outcomes into WorkManager
 * results.
 */
package com.lanmeto.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.TimeUnit

object CourseBackground {
    const val DOWNLOAD_TAG = "course-downloads"
    const val STUDY_NAME = "course-study"

    private val constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    internal fun downloadRequest(
        session: BackgroundSession,
        lesson: String? = null
    ): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<CourseDownloadWorker>()
            .setInputData(session.data(lesson))
            .setConstraints(constraints)
            .addTag(DOWNLOAD_TAG)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

    fun download(context: Context, lesson: String? = null) {
        val session = BackgroundSession.current(context)
        if (!session.matches(context)) return
        // KEEP under the session's download name drops a new request while one is still pending or
        // running, even if it names a different lesson.
        WorkManager.getInstance(context).enqueueUniqueWork(
            session.downloadName,
            ExistingWorkPolicy.KEEP,
            downloadRequest(session, lesson)
        )
    }

    fun study(context: Context, delayMs: Long) {
        val session = BackgroundSession.current(context)
        if (!session.matches(context)) return
        // Negative delays are clamped to zero, so a due time in the past syncs as soon as the
        // network is available.
        val request = OneTimeWorkRequestBuilder<StudySyncWorker>()
            .setInputData(session.data())
            .setConstraints(constraints)
            .setInitialDelay(delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE under one fixed name cancels any pending study sync and restarts the delay, so
        // only the latest call's timing applies.
        WorkManager.getInstance(context).enqueueUniqueWork(
            STUDY_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}

/**
 * Network, server and link delivery failures and plain IOExceptions are retried; any other problem
 * or exception is treated as final.
 */
fun retryDelivery(error: Exception): Boolean = when (error) {
    is DeliveryFailure -> error.problem in setOf(
        DeliveryProblem.NETWORK,
        DeliveryProblem.SERVER,
        DeliveryProblem.LINK
    )
    is IOException -> true
    else -> false
}

internal fun BackgroundResult.workerResult(): ListenableWorker.Result = when (this) {
    BackgroundResult.DONE -> ListenableWorker.Result.success()
    BackgroundResult.RETRY -> ListenableWorker.Result.retry()
    BackgroundResult.FAILED -> ListenableWorker.Result.failure()
}
