/*
 * Stores course content in one file through AtomicFile. The encoded snapshot is wrapped in a
 * record that also holds a version, the caller's fingerprint and a referenceHash of the data. read
 * only returns content when the fingerprint it is given matches the stored one.
 */
package com.lanmeto.app

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class CourseSnapshotStore(file: File) {
    private val storage = AtomicFile(file)

    // Returns null when the snapshot is missing, oversized, stale or corrupted.
    fun read(fingerprint: String): CourseContent? = runCatching {
        storage.openRead().use { input ->
            require(input.channel.size() in 1L..32_000_000L)
            input.bufferedReader().readText()
        }
    }.mapCatching { raw ->
        val record = JSONObject(raw)
        require(record.getInt("version") == 1 &&
            record.getString("fingerprint") == fingerprint)
        val data = record.getString("data")
        // If the stored hash does not match the data, the record is rejected like any other
        // failure.
        require(referenceHash(data) == record.getString("sha256"))
        decodeCourseSnapshot(data)
    }.getOrNull()

    fun write(fingerprint: String, content: CourseContent) {
        // Content that has warnings is never written.
        require(content.warnings.isEmpty())
        val data = encodeCourseSnapshot(content)
        val bytes = JSONObject()
            .put("version", 1)
            .put("fingerprint", fingerprint)
            .put("sha256", referenceHash(data))
            .put("data", data)
            .toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= 32_000_000)
        val output: FileOutputStream = storage.startWrite()
        // On failure, failWrite discards the partial write so the previous file stays in place,
        // and the error is rethrown.
        try {
            output.write(bytes)
            storage.finishWrite(output)
        } catch (error: Exception) {
            storage.failWrite(output)
            throw error
        }
    }
}
