/*
 * Backs the study stores with a separate private preferences file, storing string values under
 * their raw keys with no prefix.
 */
package com.lanmeto.app

import android.content.Context

internal class LessonProgressStudyStorage(context: Context) : LearningStorage {
    private val local = context.getSharedPreferences("study_navigation_v1", Context.MODE_PRIVATE)
    override fun get(key: String) = local.getString(key, null)
    override fun put(key: String, value: String) {
        local.edit().putString(key, value).apply()
    }
    override fun keys() = local.all.keys
}
