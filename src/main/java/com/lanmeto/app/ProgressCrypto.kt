/*
 * Handles the crypto and packing around a progress-sync reply: it creates RSA key pairs, loads
 * PKCS#8 private keys, converts bytes to and from URL-safe unpadded Base64, and gzips text within
 * fixed size limits. decryptReply decodes the JSON envelope and checks its version and that its
 * state matches the caller's nonce. It then unwraps the AES key with the RSA private key and
 * decrypts the gzip payload with AES-GCM, using the nonce as associated data. Last, it checks the
 * nonce again inside the decrypted JSON.
 */
package com.lanmeto.app

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object ProgressCrypto {
    fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").run { initialize(2_048); generateKeyPair() }

    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun decode(value: String): ByteArray {
        // Only 1 to 260,000 characters from the URL-safe alphabet pass, so an empty or padded
        // string fails here before decoding.
        require(value.length in 1..260_000 && value.matches(Regex("[A-Za-z0-9_-]+"))) { "Некорректный пакет синхронизации" }
        return Base64.getUrlDecoder().decode(value)
    }

    fun compress(text: String): ByteArray {
        // The UTF-8 byte count is never below the character count, so this early check rejects
        // oversized text before the byte array is built.
        if (text.length > 2_000_000) throw SyncFailure(SyncIssue.TOO_LARGE)
        val source = text.toByteArray(StandardCharsets.UTF_8)
        if (source.size > 2_000_000) throw SyncFailure(SyncIssue.TOO_LARGE)
        val target = ByteArrayOutputStream()
        GZIPOutputStream(target).use { it.write(source) }
        // The compressed output is capped at 160,000 bytes, which Base64-encodes to about 213,334
        // characters.
        return target.toByteArray().also { compressed ->
            if (compressed.size > 160_000) throw SyncFailure(SyncIssue.TOO_LARGE)
        }
    }

    fun decompress(bytes: ByteArray): String {
        val target = ByteArrayOutputStream()
        GZIPInputStream(bytes.inputStream()).use { input ->
            val buffer = ByteArray(4_096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The limit is checked before each write, so a highly compressible payload stops
                // once output would pass 2,000,000 bytes rather than after it is fully inflated.
                require(target.size() + read <= 2_000_000) { "Слишком большой объём прогресса" }
                target.write(buffer, 0, read)
            }
        }
        return target.toString(StandardCharsets.UTF_8.name())
    }

    fun privateKey(encoded: ByteArray): PrivateKey = KeyFactory.getInstance("RSA")
        .generatePrivate(PKCS8EncodedKeySpec(encoded))

    fun decryptReply(encoded: String, privateKey: PrivateKey, nonce: String): JSONObject {
        require(nonce.matches(Regex("[a-f0-9]{64}")))
        val protectedReply = JSONObject(decode(encoded).toString(StandardCharsets.UTF_8))
        // The envelope must name this session before any decryption work is done.
        require(protectedReply.getInt("v") == 1 && protectedReply.getString("state") == nonce) { "Сессия синхронизации изменилась" }
        val iv = decode(protectedReply.getString("iv"))
        require(iv.size == 12)
        // The reply carries a 32-byte AES-GCM key wrapped with RSA-OAEP (SHA-256, MGF1-SHA-256).
        val keyMaterial = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(
                Cipher.DECRYPT_MODE,
                privateKey,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
            )
            doFinal(decode(protectedReply.getString("key")))
        }
        // A 32-byte key selects AES-256.
        require(keyMaterial.size == 32)
        val compressed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(keyMaterial, "AES"), GCMParameterSpec(128, iv))
            // The nonce is bound as associated data, so doFinal fails its tag check if the payload
            // was sealed under another nonce.
            updateAAD(nonce.toByteArray(StandardCharsets.UTF_8))
            doFinal(decode(protectedReply.getString("data")))
        }
        val plain = decompress(compressed)
        val result = JSONObject(plain)
        // The nonce is checked a second time inside the authenticated plaintext.
        if (result.getString("nonce") != nonce) throw IllegalArgumentException("Ответ относится к другой сессии")
        return result
    }
}
