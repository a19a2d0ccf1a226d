/*
 * Loads and installs the prepared course packages kept under the app's files directory. load lists
 * installed package directories in their saved order and fingerprints them, then returns the
 * in-memory entry, a snapshot already validated for that fingerprint, or a freshly built and
 * validated catalogue. install unpacks into a hidden staging directory, builds and checks a
 * candidate catalogue that includes the new package, and only then commits it and records the
 * order. Both methods hold courseRepositoryLock, and install calls load while holding it, which
 * works because JVM monitors are reentrant.
 */
package com.lanmeto.app

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.InputStream
import java.util.UUID
import org.json.JSONArray

class CourseRepository(
  private val context: Context,
  private val memory: CourseCatalogueMemory = processCatalogue,
  private val readAsset: (String) -> String = { name ->
    context.assets.open(name).bufferedReader().use { it.readText() }
  },
) {
  private val root = File(context.filesDir, "course-packages")
  private val settings = context.getSharedPreferences("course_packages_v1", Context.MODE_PRIVATE)
  private val snapshot = CourseSnapshotStore(File(context.cacheDir, "course-catalogue-v1.json"))

  // Unparseable saved order falls back to empty. Unlisted directories sort after listed ones, then
  // by name: order ["b","a"] with directories a, b, c gives b, a, c. Dot-prefixed names, such as
  // staging directories, are skipped.
  private fun installedDirectories(): List<File> {
    val order = runCatching { JSONArray(settings.getString("order", "[]")) }
      .getOrDefault(JSONArray())
      .let { array -> List(array.length(), array::getString) }
    recoverPackageUpdates(root)
    val available = root.listFiles()
      ?.filter { it.isDirectory && !it.name.startsWith('.') }
      .orEmpty()
    return available.sortedWith(
      compareBy<File> { order.indexOf(it.name).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
        .thenBy { it.name },
    )
  }

  fun load(): CourseContent = synchronized(courseRepositoryLock) {
    val directories = installedDirectories()
    val fingerprint = catalogueFingerprint(root, directories, BuildConfig.VERSION_CODE)
    memory.entry?.let { cached ->
      if (cached.first == fingerprint) {
        reconcileCourseProgress(context, cached.second)
        return@synchronized cached.second
      }
    }
    // The snapshot is used only if this exact fingerprint was previously recorded as validated.
    val trusted = settings.getString("validated_catalogue", null) == fingerprint
    if (trusted) {
      // Index and practice tasks are read inside runCatching, so any failure there falls through
      // to a full rebuild.
      runCatching { snapshot.read(fingerprint)?.also { it.index; it.practiceTasks } }.getOrNull()?.let { content ->
        reconcileCourseProgress(context, content)
        memory.entry = fingerprint to content
        return@synchronized content
      }
    }
    val warnings = mutableListOf<String>()
    // A package whose id differs from its directory name, or that fails to read, is skipped with a
    // warning.
    val packages = directories.mapNotNull { dir ->
      runCatching { readPreparedPackage(dir).also { require(it.id == dir.name) } }
        .onFailure { warnings += "Один из добавленных уроков не удалось открыть: ${dir.name}" }
        .getOrNull()
    }
    return validatedCatalogue(
      packages = packages,
      build = { loadCourseContent(readAsset, it) },
      validate = { if (!trusted) validatePreparedContent(it) },
      onRejected = { warnings += "Один из добавленных уроков не удалось открыть: ${it.id}" },
    ).also { content ->
      content.warnings = warnings.toList()
      content.index
      content.practiceTasks
      reconcileCourseProgress(context, content)
      // Only a warning-free catalogue is marked validated, snapshotted and cached. A failed
      // snapshot write is ignored.
      if (warnings.isEmpty()) {
        settings.edit().putString("validated_catalogue", fingerprint).apply()
        runCatching { snapshot.write(fingerprint, content) }
        memory.entry = fingerprint to content
      }
    }
  }

  fun install(input: InputStream, replaceExisting: Boolean = false, expectedId: String? = null): String = synchronized(courseRepositoryLock) {
    root.mkdirs()
    val staging = File(root, ".pending-${UUID.randomUUID()}")
    staging.mkdirs()
    try {
      extractPreparedPackage(input, staging)
      val incoming = readPreparedPackage(staging)
      require(expectedId == null || incoming.id == expectedId) { "Пакет относится к другой песне" }
      val before = load()
      val loadedSongIds = before.songs.map { it.id }.toSet()
      // Only packages whose songs survived load are kept, so rejected ones stay out of the
      // candidate.
      val known = installedDirectories().mapNotNull { runCatching { readPreparedPackage(it) }.getOrNull() }
        .filter { it.id in loadedSongIds }
      if (before.songs.any { it.id == incoming.id } && !replaceExisting) throw PackageUpdateRequired(incoming.entry.getString("title"))
      val replacements = known.map { if (it.id == incoming.id) incoming else it }
      // An update takes the old package's place, and a new song is appended.
      val packages = if (replacements.any { it.id == incoming.id }) replacements else replacements + incoming
      val candidate = loadCourseContent(readAsset, packages)
      validatePreparedContent(candidate)
      val cover = incoming.file(incoming.descriptor.getString("coverFile"))
      val coverBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(cover.absolutePath, coverBounds)
      // A bounds-only decode that fails leaves the dimensions outside 1..10000, so the check
      // rejects it.
      require(coverBounds.outWidth in 1..10_000 && coverBounds.outHeight in 1..10_000) { "Не удалось прочитать обложку" }
      val audioDuration = MediaMetadataRetriever().run {
        try {
          setDataSource(incoming.file(incoming.descriptor.getString("audioFile")).absolutePath)
          // A missing or non-numeric duration becomes 0, which makes timingFits false.
          extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
          release()
        }
      }
      // The song is only looked up once the audio is known to have a duration.
      val timingFits = audioDuration > 0 && run {
        val incomingSong = candidate.songs.first { it.id == incoming.id }
        val lastTiming = incomingSong.lines.last().endMs ?: incomingSong.lines.last().startMs ?: 0L
        // One second of slack: with 180000 ms of audio, a last line ending at 180900 passes and
        // one ending at 181200 fails.
        lastTiming <= audioDuration + 1000
      }
      require(timingFits) { "Тайм-коды не соответствуют длительности аудио" }
      val destination = File(root, incoming.id)
      reconcileCourseProgress(context, before)
      commitPreparedPackage(staging, destination)
      settings.edit()
        .putString("order", JSONArray((known.map { it.id } + incoming.id).distinct()).toString())
        .commit()
      reconcileCourseProgress(context, candidate)
      incoming.entry.getString("title")
    } finally {
      if (staging.exists()) staging.deleteRecursively()
    }
  }
}
