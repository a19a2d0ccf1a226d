/*
 * Saves the last installed reference envelope in app storage and loads it back into
 * CourseReferences. Writes go through AtomicFile, so a failed write keeps the previous file, and
 * both methods synchronize on the same object.
 */
package com.lanmeto.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONException

object CourseReferenceStore {

    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.filesDir, "course-reference-v1.json"))

    @Synchronized
    fun restore(context: Context) {
        // Any failure, such as a missing file, bad JSON or a hash mismatch, falls back to empty
        // data with revision 0.
        val data = runCatching {
            parseReferenceEnvelope(String(file(context).readFully(), Charsets.UTF_8))
        }.getOrDefault(CourseReferenceData())
        CourseReferences.use(data)
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun install(context: Context, envelope: String): Boolean {
        val incoming = parseReferenceEnvelope(envelope)
        val current = CourseReferences.current
        validateReferenceReplacement(current, incoming)
        // Validation lets an equal revision through only with an equal hash, so the file is not
        // rewritten.
        if (incoming.revision == current.revision) return false
        val atomicFile = file(context)
        val output = atomicFile.startWrite()
        try {
            output.write(envelope.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(output)
        } catch (error: Exception) {
            atomicFile.failWrite(output)
            throw error
        }
        // Memory is switched only after the file is committed.
        CourseReferences.use(incoming)
        return true
    }
}
