/*
 * Identifies the user and course epoch that a WorkManager job belongs to, carried through its
 * input Data. A job compares the session it was given with the current one to detect that it is
 * stale.
 */
package com.lanmeto.app

import android.content.Context
import androidx.work.Data
import androidx.work.workDataOf

internal data class BackgroundSession(val user: String, val epoch: Long) {
    /**
     * True only if the user is non-blank, both user and epoch equal the current values, and a
     * delivery token is stored.
     */
    fun matches(context: Context): Boolean {
        return user.isNotBlank() && this == current(context) &&
            ProgressCloud.preferences(context).contains("delivery_token")
    }

    fun data(lesson: String? = null): Data = workDataOf(
        "user" to user,
        "epoch" to epoch,
        "lesson" to lesson
    )

    /**
     * Unique name per user and epoch, so work scheduled for another session cannot share it.
     */
    val downloadName: String get() = "course-downloads:$user:$epoch"

    companion object {
        fun current(context: Context): BackgroundSession = BackgroundSession(
            ProgressCloud.preferences(context).getString(
                "user_id",
                ""
            ).orEmpty(),
            CourseDelivery.epoch(context)
        )

        /**
         * A missing user becomes blank, which matches always rejects; a missing epoch becomes -1.
         */
        fun from(data: Data): BackgroundSession = BackgroundSession(
            data.getString("user").orEmpty(),
            data.getLong("epoch", -1L)
        )
    }
}
