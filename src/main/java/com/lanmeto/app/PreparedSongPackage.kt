/*
 * Wraps an unpacked song directory and its descriptor JSON, and turns them into a Song after
 * checking that the lesson, audio, cover and optional subtitles exist and agree. file() limits
 * names to a plain pattern inside the directory, and text() reads descriptor-named files through
 * it. song() uses both, builds a one-song manifest for parseCourseSongs, then points the audio and
 * cover at the local files.
 */
package com.lanmeto.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

data class PreparedSongPackage(val directory: File, val descriptor: JSONObject) {
    val id: String get() = entry.getString("id")
    val entry: JSONObject get() = descriptor.getJSONObject("song")

    fun file(name: String): File {
        // A name must start with a letter, digit, underscore or hyphen, have at most 101
        // characters and contain no "..", so "lesson.json" passes and "../x" fails.
        require(name.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,100}")) && ".." !in name) { "Недопустимое имя файла в пакете" }
        return File(directory, name)
    }

    /**
     * A blank field returns null, or throws if required; files over 2,000,000 bytes are rejected.
     */
    fun text(field: String, required: Boolean = false): String? {
        val name = descriptor.optString(field)
        if (name.isBlank()) {
            require(!required) { "В пакете отсутствует $field" }
            return null
        }
        val source = file(name)
        require(source.isFile && source.length() <= 2_000_000) { "Отсутствует или слишком велик учебный файл" }
        return source.readText()
    }

    fun song(): Song {
        val lesson = text("lessonFile", required = true)!!
        val lessonJson = JSONObject(lesson)
        require(lessonJson.getString("id") == id && lessonJson.getString("title") == entry.getString("title")) { "Название или идентификатор урока не совпадает с описанием пакета" }
        require(lessonJson.optString("artist").let { it.isBlank() || it == entry.getString("artist") }) { "Исполнитель урока не совпадает с описанием пакета" }
        val audio = file(descriptor.getString("audioFile")); val cover = file(descriptor.getString("coverFile"))
        require(audio.isFile && cover.isFile) { "В пакете отсутствует аудио или обложка" }
        val mp3 = audio.extension.lowercase() == "mp3"
        val image = cover.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp")
        require(mp3 && image) { "Нужны MP3 и обложка JPG, PNG или WebP" }
        val manifest = JSONObject().put("courses", JSONArray().put(JSONObject().put("songs", JSONArray().put(JSONObject(entry.toString())
            .put("lessonAsset", "package:$id/lesson.json").put("audioAsset","package:$id/audio.mp3").put("exerciseAssets", JSONArray())))))
        // Subtitles are optional and are validated only when the descriptor names a file.
        text("subtitleFile")?.let { validatePackageSubtitles(lessonJson, it) }
        return parseCourseSongs(manifest.toString()) { lesson }.single().copy(audioAsset = audio.toURI().toString(), coverFile = cover.absolutePath, number = publishedSongNumber(entry, 0))
    }
}
