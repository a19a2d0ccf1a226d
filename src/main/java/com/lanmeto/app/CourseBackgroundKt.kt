@file:JvmName("CourseBackgroundKt")

package com.lanmeto.app

import androidx.work.ListenableWorker
import java.io.IOException

/**
 * Network, server and link delivery problems and any IOException are retried; every other error is
 * final.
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
