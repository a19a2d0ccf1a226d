/*
 * Gives a stored playlist list and a freshly fetched one.
 */
package com.lanmeto.app

interface CoursePlaylistSource {
    fun cached(): List<CoursePlaylist>
    fun refresh(): List<CoursePlaylist>
}
