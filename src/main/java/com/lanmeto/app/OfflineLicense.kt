/*
 * Checks a signed offline permit token and turns its claims into an OfflinePermit, and also
 * derives a current time from a stored OfflineAnchor. verifyOfflinePermit works in order: token
 * length and shape, then the header, then the RSA signature over "header.payload", and only then
 * the claims. Every failed check throws IllegalArgumentException through require.
 */
package com.lanmeto.app

import org.json.JSONObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.math.max

const val OFFLINE_PUBLIC_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzJ+iPi3UihbXSnEa9m3d0WF6veMdTVxo7uVAL2ku/GjseEML2k4uhGqOXEVyuh+zC4jVy8Bu3rD5wlosTU5NVoYbEdnlOdYUuKkhQX395/GTZP1tCxQfqNLs5u53CnqN5sXs4hKl0MgL+d8A+kfSTnm0vjSwbSaL3p4fBwQvuJz5ogTHvfMM0RzqothPhjRDTz2neYDdG2bUkU6o1qLanU5UKTl8kTtb6GIT7U3NGJhVQD3pSa+VwQNBKPB4G2IYMnh328HzgW6RAnLLpcqrasGHlk03QedCC02mW6pQoUwFsLUCW7L12RaCeR4Ec5cQiC7yCWG0XNqB/mABFdxIWQIDAQAB"

/**
 * Each byte is masked to 0..255 and printed as two lowercase hex digits, so the result is always
 * 64 characters.
 */
fun offlineHash(value: String) = MessageDigest
    .getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun verifyOfflinePermit(token: String, subject: String, device: String, publicKey: String = OFFLINE_PUBLIC_KEY): OfflinePermit {
    require(token.length in 100..8192)
    val parts = token.split('.')
    // Each of the three dot-separated parts must use only the unpadded base64url alphabet, so a
    // token containing "=" padding is rejected.
    require(parts.size == 3 && parts.all { it.matches(Regex("[A-Za-z0-9_-]+")) })
    val decoder = Base64.getUrlDecoder()
    val header = JSONObject(String(decoder.decode(parts[0])))
    require(header.getString("alg") == "RS256" && header.getString("kid") == "offline-v1" && header.getString("typ") == "JWT")
    val key = KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
    // The signature is checked before the payload is parsed, so claims from an unsigned or altered
    // token are never read.
    require(Signature.getInstance("SHA256withRSA").run {
        initVerify(key); update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        verify(decoder.decode(parts[2]))
    })
    val claims = JSONObject(String(decoder.decode(parts[1])))
    require(claims.getInt("v") == 1 && claims.getString("course") == "spanish-through-music")
    require(claims.getString("sub") == subject && claims.getString("device") == device)
    val issued = claims.getLong("iat"); val expires = claims.getLong("exp"); val revision = claims.getInt("revision")
    // iat is in seconds and must not exceed 10^10, and the permit may last at most 604800 seconds,
    // which is seven days.
    require(issued in 1..10_000_000_000 && expires > issued && expires - issued <= 604_800 && revision > 0)
    // Seconds become milliseconds, so an iat of 1700000000 is stored as 1700000000000.
    return OfflinePermit(issued * 1000, expires * 1000, revision)
}

// Null when the anchor belongs to another boot or the clocks went backwards.
internal fun offlineEffectiveTime(anchor: OfflineAnchor, wall: Long, elapsed: Long, boot: Int): Long? =
    if (anchor.boot >= 0 && anchor.boot == boot && elapsed >= anchor.elapsed &&
        wall >= anchor.wall - 5 * 60 * 1000) max(wall, anchor.serverTime + elapsed - anchor.elapsed) else null
