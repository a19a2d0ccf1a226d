package com.lanmeto.app

import android.content.Context

internal fun refreshCourseData(context: Context, progress: LessonProgress) {
    CourseBackground.download(context)
    NativeStudy.schedule(context, 0L)
    val content = CourseRepository(context).load()
    // Syncs only once songs are loaded and references are ready.
    if (content.songs.isNotEmpty() && CourseReferences.ready) {
        // Without a delivery token the sync goes through the course website and its return link.
        if (ProgressCloud.preferences(context).contains("delivery_token")) ProgressCloud.syncDirect(context, progress, content)
        else ProgressCloud.openSyncSite(context, progress, content)
    }
}
