/*
 * Runs NativeStudy.sync with a session read from the work input, passing the TransferControl that
 * onStopped stops.
 */
package com.lanmeto.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class StudySyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    /**
     * One control per worker instance, shared by doWork and onStopped.
     */
    private val control = TransferControl()

    override fun onStopped() {
        control.stop()
    }

    override fun doWork(): Result =
        NativeStudy.sync(applicationContext, BackgroundSession.from(inputData), control).workerResult()
}
