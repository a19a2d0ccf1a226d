/*
 * Sends a sync packet with a device token and returns the reply's snapshot as a JSON string, but
 * only after checking the reply. exchange checks the token, calls the transport (by default an
 * HTTP POST), and passes the reply to checkedNativeSyncReply. That check requires the bound user
 * id and the nonce to match, the revision to be positive and the signature maps to be identical.
 * The snapshot must also parse. Failed checks throw IllegalArgumentException, and non-200 statuses
 * throw NativeSyncFailure.
 */
package com.lanmeto.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class NativeSyncClient(
    private val transport: (String, JSONObject) -> JSONObject = ::nativeSyncRequest,
) {
    fun exchange(token: String, packet: JSONObject): String {
        // The token must be exactly 64 lowercase hex characters; uppercase or any other length
        // fails before any request is made.
        require(Regex("[a-f0-9]{64}").matches(token))
        return checkedNativeSyncReply(transport(token, packet), packet)
    }
}

internal fun checkedNativeSyncReply(value: JSONObject, packet: JSONObject): String {
    if (value.getJSONObject("user").getString("id") !=
        packet.getString("boundUserId")
    ) {
        throw IllegalArgumentException(
            "Аккаунт ответа не совпал. История на телефоне сохранена.",
        )
    }
    if (value.getString("nonce") != packet.getString("nonce") ||
        value.getInt("revision") <= 0
    ) {
        throw IllegalArgumentException(
            "Ответ синхронизации не совпал. Повтори попытку.",
        )
    }
    val document = value.getJSONObject("document")
    val sent = packet.getJSONObject("signatures")
    val received = document.getJSONObject("signatures")
    // Key sets are compared first because the value check below only walks the sent keys, so it
    // would miss an extra received key.
    val sameKeys = sent.keys().asSequence().toSet() ==
        received.keys().asSequence().toSet()
    val sameValues = sameKeys &&
        sent.keys().asSequence().all {
            sent.getString(it) == received.getString(it)
        }
    if (!sameValues) {
        throw IllegalArgumentException(
            "Материалы изменились. Повтори синхронизацию.",
        )
    }
    val snapshot = document.getJSONObject("snapshot").toString()
    // The parsed result is discarded; this call serves only as validation, and anything it throws
    // propagates before the string is returned.
    parseProgressSnapshot(snapshot)
    return snapshot
}

private fun nativeSyncRequest(token: String, packet: JSONObject): JSONObject {
    val c = URL("https://sync.example/api/sync/native")
        .openConnection() as HttpURLConnection
    return try {
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        // A 3xx reply is not followed and lands in the else branch as a NativeSyncFailure.
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Origin", "https://sync.example")
        c.setRequestProperty("X-Aprende-Device", token)
        val body = packet.toString().toByteArray(Charsets.UTF_8)
        // A UTF-8 body over 2,500,000 bytes is refused before anything is written.
        require(body.size <= 2_500_000)
        c.outputStream.use { it.write(body) }

        when (val status = c.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                val reader = c.inputStream.bufferedReader(Charsets.UTF_8)
                reader.use {
                    // One char past the limit, so an oversized reply is detected and rejected.
                    val buffer = CharArray(4_000_001)
                    var read = 0
                    // The loop reads until end of stream or a full buffer; a 4,000,001-char read
                    // then fails the check below.
                    while (read < buffer.size) {
                        val part = it.read(buffer, read, buffer.size - read)
                        if (part < 0) break
                        read += part
                    }
                    require(read <= 4_000_000)
                    JSONObject(String(buffer, 0, read))
                }
            }
            401 -> throw NativeSyncFailure(
                status,
                "Подключение истекло. Войди ещё раз — история сохранена.",
            )
            403 -> throw NativeSyncFailure(
                status,
                "Проверь доступ к курсу. История на телефоне сохранена.",
            )
            409 -> throw NativeSyncFailure(
                status,
                "Аккаунт телефона не совпал. История сохранена; повтори вход в свой аккаунт.",
            )
            else -> throw NativeSyncFailure(
                status,
                "Не удалось синхронизировать. Проверь интернет и повтори попытку.",
            )
        }
    } finally {
        // Runs after success and after every throw, including the size checks.
        c.disconnect()
    }
}
