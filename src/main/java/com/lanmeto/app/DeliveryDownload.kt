/*
 * Downloads a lesson file into a partial file, resumes from a saved partial when it can, and
 * checks the result against the lesson's expected size and SHA-256 hash. deliveryPartialFile names
 * the file on disk. downloadDelivery fetches any missing bytes, then hashes the whole file. Every
 * size, range or hash mismatch goes through invalidDelivery, which deletes the partial before
 * throwing. deliveryFailureMessage turns the thrown DeliveryFailure into a message for the user.
 */
package com.lanmeto.app

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest

/**
 * Any error that is not a DeliveryFailure, or whose problem is not listed here (such as NETWORK),
 * falls to the last branch, which says the saved part of the file will be reused.
 */
fun deliveryFailureMessage(error: Exception): String = when ((error as? DeliveryFailure)?.problem) {
    DeliveryProblem.ACCOUNT -> "Подключение аккаунта истекло. Нажми «Синхронизировать» и вернись в приложение."
    DeliveryProblem.EXPIRED -> "Срок доступа к курсу закончился. Обратись к администратору для продления."
    DeliveryProblem.REVOKED -> "Доступ к курсу отозван. Обратись к администратору курса."
    DeliveryProblem.NO_ACCESS -> "Доступ к курсу пока не выдан или ещё не начался."
    DeliveryProblem.LINK -> "Ссылка на файл недоступна. Нажми «Проверить и загрузить уроки», чтобы получить новую ссылку."
    DeliveryProblem.PACKAGE -> "Материалы урока не прошли проверку. Нужно проверить и исправить публикацию на сайте. Код: package-validation."
    DeliveryProblem.STORAGE -> "Не удалось сохранить урок. Проверь свободное место на телефоне и повтори проверку."
    DeliveryProblem.SERVER -> "Сервис уроков временно недоступен. Повтори проверку позже."
    else -> "Загрузка прервана. Проверь интернет и повтори проверку; сохранённая часть файла будет использована."
}

fun deliveryPartialFile(directory: File, lesson: DeliveryLesson): File {
    // The id and hash must match lowercase patterns before they go into a file name. The name
    // carries the revision and the hash, so a changed lesson gets its own partial file.
    require(lesson.id.matches(Regex("[a-z0-9][a-z0-9-]{0,79}")) && lesson.sha256.matches(Regex("[a-f0-9]{64}")))
    return File(directory, "${lesson.id}-${lesson.revision}-${lesson.sha256}.part")
}

/**
 * The partial is deleted first so the next attempt starts from zero instead of resuming bytes that
 * were rejected.
 */
private fun invalidDelivery(partial: File): Nothing {
    partial.delete()
    throw DeliveryFailure(DeliveryProblem.PACKAGE)
}

fun downloadDelivery(
    lesson: DeliveryLesson,
    partial: File,
    open: () -> HttpURLConnection,
    check: () -> Unit = {},
    progress: (Long, Long) -> Unit = { _, _ -> },
): File {
    check()
    // If the partial is longer than lesson.bytes it is dropped. If it is exactly lesson.bytes, no
    // request is made and only the hash check runs.
    if (partial.length() > lesson.bytes) partial.delete()
    if (partial.length() < lesson.bytes) {
        // Resume from the bytes already saved in the partial file
        val offset = partial.length()
        val connection = open()
        try {
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
            val statusCode = connection.responseCode
            if (statusCode == 401 || statusCode == 403) throw DeliveryFailure(DeliveryProblem.LINK)
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL) throw DeliveryFailure(DeliveryProblem.SERVER)
            // A server can answer a range request with 200. Then append is false and the file is
            // rewritten from byte 0.
            val append = statusCode == HttpURLConnection.HTTP_PARTIAL && offset > 0
            if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
                val range = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matchEntire(connection.getHeaderField("Content-Range").orEmpty()) ?: invalidDelivery(partial)
                val (start, end, total) = range.destructured
                // With offset 400 and bytes 1000, the header must read "bytes 400-999/1000".
                if (start.toLongOrNull() != offset || end.toLongOrNull() != lesson.bytes - 1 || total.toLongOrNull() != lesson.bytes) invalidDelivery(partial)
            }
            val expected = if (append) lesson.bytes - offset else lesson.bytes
            // A content length of -1 (unknown) is accepted. Any other value must equal expected,
            // which is 600 in the example above.
            if (connection.contentLengthLong.let { it >= 0 && it != expected }) invalidDelivery(partial)
            val start = if (append) offset else 0L
            val output = try {
                FileOutputStream(partial, append)
            } catch (_: IOException) {
                throw DeliveryFailure(DeliveryProblem.STORAGE)
            }
            output.use {
                connection.inputStream.use { input ->
                    val data = ByteArray(64 * 1024)
                    var total = start
                    progress(total, lesson.bytes)
                    while (true) {
                        // check runs before and after each blocking read, so a check that throws
                        // stops the transfer between blocks.
                        check()
                        val read = input.read(data)
                        check()
                        if (read < 0) break
                        total += read
                        if (total > lesson.bytes) invalidDelivery(partial)
                        try {
                            output.write(data, 0, read)
                        } catch (_: IOException) {
                            throw DeliveryFailure(DeliveryProblem.STORAGE)
                        }
                        progress(total, lesson.bytes)
                    }
                    // A short stream keeps the partial file so the next call can resume it.
                    if (total != lesson.bytes) throw DeliveryFailure(DeliveryProblem.NETWORK)
                }
            }
        } finally {
            connection.disconnect()
        }
    }
    // The hash covers the whole file, including resumed bytes and files that needed no download.
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(partial).use { input ->
        val data = ByteArray(64 * 1024)
        while (true) {
            check()
            val read = input.read(data)
            if (read < 0) break
            digest.update(data, 0, read)
        }
    }
    // Masking with 255 turns signed bytes into two lowercase hex digits each, matching the
    // lowercase sha256 pattern.
    val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    if (actual != lesson.sha256) invalidDelivery(partial)
    return partial
}
