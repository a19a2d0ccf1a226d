/*
 * Signals that saving restored progress failed, and carries a message for the user.
 */
package com.lanmeto.app

class ProgressRestoreFailure : IllegalStateException("Не удалось сохранить восстановленную историю. Проверь свободное место на телефоне и повтори попытку.")
