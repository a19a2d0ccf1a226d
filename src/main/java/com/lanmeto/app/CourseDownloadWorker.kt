/*
 * Runs a lesson refresh for the session given in inputData, then either syncs progress directly or
 * schedules NativeStudy. A session that no longer matches ends the work as success, whether
 * before, after or during an error, and an interruption is retried.
 */
package com.lanmeto.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class CourseDownloadWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    private val control = TransferControl()

    override fun onStopped() = control.stop()

    override fun doWork(): Result {
        // Work for a session that no longer matches does nothing and reports success.
        val session = BackgroundSession.from(inputData)
        if (!session.matches(applicationContext)) return Result.success()
        return try {
            CourseReferenceStore.restore(applicationContext)
            val outcome = CourseDelivery.refresh(
                applicationContext,
                inputData.getString("lesson"),
                session,
                control,
            )
            if (!session.matches(applicationContext)) return Result.success()
            control.check()
            val content = CourseRepository(applicationContext).load()
            control.check()
            // With no songs or references not ready, NativeStudy is scheduled with 0 instead of a
            // direct sync.
            if (content.songs.isEmpty() || !CourseReferences.ready) {
                NativeStudy.schedule(applicationContext, 0)
            } else {
                ProgressCloud.syncDirect(applicationContext, LessonProgress(applicationContext), content)
            }
            outcome.result.workerResult()
        } catch (interrupted: TransferInterrupted) {
            Result.retry()
        } catch (error: Exception) {
            if (!session.matches(applicationContext)) return Result.success()
            // A NativeSyncFailure with one of these statuses fails for good; every other error is
            // retried.
            if (
                error is NativeSyncFailure &&
                error.status in setOf(400, 401, 403, 409, 413, 422)
            ) Result.failure() else Result.retry()
        }
    }
}
