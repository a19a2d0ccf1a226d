/*
 * Maps each sync outcome to a Russian user message and, for access refusals, to a denial code;
 * READY and RETRY have no code.
 */
package com.lanmeto.app

internal enum class DeliverySyncState(
    val message: String,
    val denial: String? = null,
) {
    /**
     * READY is the only state that parseDeliverySync returns with credentials.
     */
    READY("Аккаунт подключён. Проверяем доступ и загружаем материалы курса."),
    NONE(
        "Аккаунт подключён, но доступ к курсу ещё не выдан. Обратись к владельцу курса, затем синхронизируй аккаунт снова.",
        "access_none",
    ),
    SCHEDULED(
        "Аккаунт подключён. Доступ к курсу ещё не начался. После начала срока синхронизируй аккаунт снова.",
        "access_scheduled",
    ),
    EXPIRED(
        "Аккаунт подключён, но срок доступа к курсу закончился. Обратись к владельцу для продления, затем синхронизируй аккаунт снова.",
        "access_expired",
    ),
    REVOKED("Аккаунт подключён, но доступ к курсу отозван. Обратись к владельцу курса.", "access_revoked"),
    /**
     * Covers unknown access states and malformed replies; its message says the offline permission
     * is kept.
     */
    RETRY(
        "История синхронизирована, но подключение к курсу проверить не удалось. Проверь интернет и повтори синхронизацию. Действующее разрешение для обучения без интернета сохраняется.",
    ),
}
