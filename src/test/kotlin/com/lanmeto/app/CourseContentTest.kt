/*
 * Checks that course content loads, installs and refuses bad input, using the real
 * CourseRepository, CourseReferenceStore and CourseReferences under Robolectric. The companion
 * builds the inputs: zipped song packages and reference envelopes. By default each builder yields
 * a valid input, and a parameter adds a single fault. Files written under filesDir stay there for
 * the rest of a test, so later steps see what earlier ones installed. CourseReferences holds
 * process-wide data, so the reference test resets it at its start and at its end.
 */
package com.lanmeto.app

import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CourseContentTest.PackageAudio::class])
class CourseContentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The device's part: it reads the length of a package's mp3, here always 5 s. */
    @Implements(MediaMetadataRetriever::class)
    class PackageAudio : ShadowMediaMetadataRetriever() {
        // Registers a 5000 ms duration under the given path before passing the path on, so any
        // later read of that source's duration reports 5 s. The test's 256-byte mp3 holds no real
        // audio.
        @Implementation
        override fun setDataSource(path: String) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
            super.setDataSource(path)
        }
    }

    @Test
    fun bundledCourseLoadsAndComesBackFromTheSnapshot() {
        val content = CourseRepository(context).load()
        assertEquals(listOf("lo-que-somos-jazz", "manana-empieza-aqui"), content.songs.map { it.id })
        assertEquals(emptyList<String>(), content.warnings)
        // Passing a CourseCatalogueMemory must give back exactly the songs of a plain load,
        // compared with full equality.
        assertEquals(content.songs, CourseRepository(context, CourseCatalogueMemory()).load().songs)
        // An empty folder under course-packages is a package that cannot be opened. The load
        // should report one warning naming the folder and still return the bundled songs
        // unchanged.
        File(context.filesDir, "course-packages/broken").mkdirs()
        val broken = CourseRepository(context).load()
        assertEquals(listOf("Один из добавленных уроков не удалось открыть: broken"), broken.warnings)
        assertEquals(content.songs, broken.songs)
    }

    @Test
    fun songPackageInstallsAndBadOnesAreRefused() {
        // As on a device, bytes that are no image decode to nothing (the shadow would make a 100x100 image).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val repository = CourseRepository(context)
        fun refusal(bytes: ByteArray, id: String? = null) =
            assertThrows(IllegalArgumentException::class.java) { repository.install(bytes.inputStream(), expectedId = id) }.message
        // The default line ends at 3000 ms, inside the reported 5000 ms. An endMs of 7000 runs
        // past the audio, so the install is refused with this message.
        assertEquals("Тайм-коды не соответствуют длительности аудио", refusal(songPackage(endMs = 7000)))
        // With invalid image data disallowed, these bytes decode to no bitmap, so the cover check
        // fails.
        assertEquals("Не удалось прочитать обложку", refusal(songPackage(cover = "no image".toByteArray())))
        // The package's id is "seremos-luz", which differs from the expected "another-song".
        assertEquals("Пакет относится к другой песне", refusal(songPackage(), "another-song"))
        // A successful install returns the song's title.
        assertEquals("Seremos luz", repository.install(songPackage().inputStream()))
        // A commit cut off after the old version was moved aside is put back by the next load.
        val root = File(context.filesDir, "course-packages")
        // This rename leaves only the moved-aside copy on disk. The next load must restore it as
        // "seremos-luz" and report no warnings.
        File(root, "seremos-luz").renameTo(File(root, ".previous-seremos-luz"))
        val content = CourseRepository(context).load()
        assertTrue(content.songs.any { it.id == "seremos-luz" } && content.warnings.isEmpty())
        // The song is already installed, so a second install without replaceExisting throws
        // PackageUpdateRequired, which carries the title. Passing replaceExisting = true then
        // succeeds.
        val update = assertThrows(PackageUpdateRequired::class.java) { repository.install(songPackage().inputStream()) }
        assertEquals("Seremos luz", update.songTitle)
        assertEquals("Seremos luz", repository.install(songPackage().inputStream(), replaceExisting = true))
    }

    @Test
    fun referenceEnvelopeNeedsItsHashAndANewerRevision() {
        // Starts from empty reference data, so the installed revision 2 is the only one known.
        CourseReferences.use(CourseReferenceData())
        assertTrue(CourseReferenceStore.install(context, envelope(2)))
        assertTrue(CourseReferences.ready)
        // The supplied hash is not referenceHash of the data, so the envelope is refused even
        // though revision 3 is newer.
        assertThrows(IllegalArgumentException::class.java) { CourseReferenceStore.install(context, envelope(3, "0".repeat(64))) }
        // Revision 1 is older than the installed 2, so the install fails with a conflict message.
        val older = assertThrows(IllegalArgumentException::class.java) { CourseReferenceStore.install(context, envelope(1)) }
        assertEquals("Reference revision conflict", older.message)
        CourseReferences.use(CourseReferenceData())
        // After the data is cleared, restore reads the stored envelope back from the context's
        // storage, which brings back revision 2.
        CourseReferenceStore.restore(context)
        assertEquals(2, CourseReferences.current.revision)
        CourseReferences.use(CourseReferenceData())
    }

    companion object {
        /**
         * Builds a real 4x4 PNG with ImageIO, so the cover decodes.
         */
        private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

        /**
         * Builds a zip of five entries. package.json names the other four by file name, and the
         * lesson has one line starting at 0 ms. endMs and cover are the two fault points.
         */
        fun songPackage(endMs: Int = 3000, cover: ByteArray = png()): ByteArray {
            val song = JSONObject().put("id", "seremos-luz").put("title", "Seremos luz").put("artist", "Lumen Sessions")
            val line = JSONObject().put("id", 1).put("startMs", 0).put("endMs", endMs).put("es", "Seremos luz")
                .put("ru", "Мы будем светом").put("explanation", "Seremos — futuro simple от ser.")
                .put("grammarRefs", JSONArray().put("future-simple"))
            val files = mapOf(
                "package.json" to JSONObject().put("format", "aprende-song").put("version", 1).put("song", song)
                    .put("lessonFile", "lesson.json").put("exerciseFile", "exercises.json")
                    .put("audioFile", "audio.mp3").put("coverFile", "cover.png").toString().toByteArray(),
                "lesson.json" to JSONObject().put("id", "seremos-luz").put("title", "Seremos luz")
                    .put("lines", JSONArray().put(line)).toString().toByteArray(),
                "exercises.json" to """[{"es": "Seremos luz", "ru": "Мы будем светом"}]""".toByteArray(),
                "audio.mp3" to ByteArray(256),
                "cover.png" to cover,
            )
            val out = ByteArrayOutputStream()
            // Each entry's bytes follow its putNextEntry. toByteArray runs only after use has
            // closed the stream, so the zip is complete.
            ZipOutputStream(out).use { zip -> files.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
            return out.toByteArray()
        }

        /**
         * Builds a response whose data field is the collections JSON kept as a string. The same
         * revision appears both inside that data and in the envelope. The sha256 defaults to
         * referenceHash of the data string, so only an explicit value can make the two disagree.
         */
        fun envelope(revision: Int, sha256: String? = null): String {
            val data = """{"format": "aprende-course-reference", "version": 1, "course": "spanish-through-music", "revision": $revision, "collections": {
                "lessonKnowledge": [{"id": "k1", "category": "Слова", "title": "luz", "meaning": "свет", "example": "Somos luz", "note": ""}],
                "exerciseKnowledgeIds": [["k1"]],
                "tenseTransformations": [{"id": "t1", "original": "Somos libres", "translation": "Мы свободны", "task": "В будущее время", "expected": "Seremos libres", "expectedRu": "Мы будем свободны", "explanation": "ser → seremos"}],
                "errorTopics": [{"id": "e1", "title": "Ser / estar", "explanation": "Место — estar", "ru": "Я здесь", "es": "Estoy aquí"}],
                "livingPhrases": [{"id": "l1", "source": "Voy a cantar", "sourceRu": "Я буду петь", "pattern": "ir a + инфинитив", "explanation": "План", "situation": "Планы", "examples": [["Voy a ver", "Я увижу"]], "promptRu": "Я буду слушать", "sampleAnswer": "Voy a escuchar"}],
                "grammarTopics": [{"title": "Futuro simple", "rule": "-é, -ás, -á", "example": "Seremos libres"}],
                "verbTranslations": [["ser", "быть"]],
                "verbPastAndFuture": [["ser", [["futuro", "seré, serás, será, seremos, seréis, serán"]]]],
                "verbPresent": [["ser", "soy, eres, es, somos, sois, son"]],
                "grammarExamQuestions": [{"id": "ser-estar", "title": "Ser / estar", "prompt": "___ aquí", "options": ["Estoy", "Soy"], "correctIndex": 0, "explanation": "Место — estar"}],
                "extraPracticeVariants": [["ser", [{"ru": "Мы свет", "es": "Somos luz", "lyric": "Somos luz en la ciudad", "song": "Lo que somos"}]]],
                "sharedPatterns": [{"id": "p1", "title": "Ir a", "meaning": "собираться", "explanation": "ir a + инфинитив", "forms": ["va a"], "everydayEs": "Voy a ver", "everydayRu": "Я увижу", "promptRu": "Я буду петь", "expected": "Voy a cantar"}],
                "additionalExamQuestions": [{"id": "ser-estar_2", "title": "Ser / estar", "prompt": "La noche ___ nuestra", "options": ["es", "está"], "correctIndex": 0, "explanation": "Принадлежность — ser"}]}}"""
            return JSONObject().put("format", "aprende-reference-response").put("version", 1).put("revision", revision)
                .put("sha256", sha256 ?: referenceHash(data)).put("data", data).toString()
        }
    }
}
