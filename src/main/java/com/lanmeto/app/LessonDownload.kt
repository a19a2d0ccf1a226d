/*
 * Tracks one lesson's download progress and turns its phase into a Russian status label.
 */
package com.lanmeto.app

data class LessonDownload(
    val lesson: DeliveryLesson,
    val phase: DownloadPhase = DownloadPhase.WAITING,
    val received: Long = 0,
    val message: String? = null,
) {
    /**
     * Received bytes over lesson.bytes, clamped to 0..1: 500 of 2000 gives 0.25, shown as 25%.
     */
    val fraction: Float get() = (received.toFloat() / lesson.bytes).coerceIn(0f, 1f)
    /**
     * running chooses active or paused wording for the in-progress phases; available switches the
     * READY, FAILED and WAITING wording.
     */
    fun label(running: Boolean, available: Boolean): String = when (phase) {
        DownloadPhase.READY -> if (available) "Скачано" else "Нужно загрузить снова"
        DownloadPhase.DOWNLOADING -> if (running) "Загрузка: ${(fraction * 100).toInt()}%" else "Загрузка приостановлена"
        DownloadPhase.CHECKING -> if (running) "Проверяем материалы…" else "Нужно завершить проверку"
        DownloadPhase.FAILED -> if (available) "Обновление не загружено" else "Не удалось загрузить"
        DownloadPhase.WAITING -> if (available) "Доступно обновление" else "Ожидает загрузки"
    }
}
