/*
 * Builds a new ExoPlayer for a given context through a plain function or a function object; the
 * caller must release each player.
 */
package com.lanmeto.app

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal object CreateCoursePlayerRef : (Context) -> Player {
    override fun invoke(context: Context) = createCoursePlayer(context)
}

/** The song player; the caller releases it. */
internal fun createCoursePlayer(context: Context): Player = ExoPlayer.Builder(context).build()
