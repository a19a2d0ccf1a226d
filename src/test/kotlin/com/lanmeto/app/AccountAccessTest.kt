package com.lanmeto.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanmeto.stubs.SignInStandIn
import com.lanmeto.stubs.StubServer
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountAccessTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = LearnerAuthClient()
    private val prefs get() = ProgressCloud.preferences(context)

    @Before
    fun stubs() {
        StubServer.start()
    }

    private fun confirmed(email: String): LearnerAuthSession {
        assertNull(client.signUp(email, PASSWORD))
        return client.verify(email, " ${SignInStandIn.lastCode(email)} ", recovery = false)
    }

    private fun deviceToken() = String(ProgressCloud.unprotect(prefs.getString("delivery_iv", "")!!, prefs.getString("delivery_token", "")!!))

    @Test
    fun signUpCodeAndSignInConnectTheAccount() {
        val session = confirmed("ana@correo.example")
        assertEquals(CONNECTED, LearnerAuth.connect(context, client, session))
        assertEquals(session.userId, prefs.getString("user_id", ""))
        assertEquals("ana@correo.example", prefs.getString("email", ""))
        val first = deviceToken()
        assertTrue(first.matches(Regex("[a-f0-9]{64}")))
        assertFalse(prefs.getString("delivery_token", "")!!.contains(first))
        // Signing in again connects the same account with a new device token; sign-in opens no course.
        assertEquals(CONNECTED, LearnerAuth.connect(context, client, client.signIn(" Ana@Correo.example", PASSWORD)))
        assertEquals(session.userId, prefs.getString("user_id", ""))
        assertNotEquals(first, deviceToken())
        assertEquals(2L, CourseDelivery.epoch(context))
        assertEquals(LocalCourseAccess(false, DeliverySyncState.READY.message), CourseAccess.status(context))
        // Another account is refused on a phone that is already bound.
        val other = assertThrows(LearnerAuthFailure::class.java) { LearnerAuth.connect(context, client, confirmed("eva@correo.example")) }
        assertEquals(409, other.status)
        assertEquals(session.userId, prefs.getString("user_id", ""))
    }

    @Test
    fun wrongPasswordUnconfirmedEmailAndRateLimitFail() {
        assertNull(client.signUp("luis@correo.example", PASSWORD))
        val unconfirmed = assertThrows(LearnerAuthFailure::class.java) { client.signIn("luis@correo.example", PASSWORD) }
        assertEquals("email_not_confirmed", unconfirmed.code)
        assertEquals("confirm", registrationRetryMode("login", unconfirmed))
        val limited = assertThrows(LearnerAuthFailure::class.java) { client.resend("luis@correo.example") }
        assertEquals(429, limited.status)
        assertTrue(limited.retryAfterSeconds in 1..60)
        val wrong = assertThrows(LearnerAuthFailure::class.java) { client.signIn("luis@correo.example", "otra contraseña") }
        assertEquals("invalid_credentials", wrong.code)
        assertEquals("Неверная почта или пароль.", wrong.message)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun recoveryChangesThePassword() {
        confirmed("rosa@correo.example")
        client.recover("rosa@correo.example")
        val recovery = client.verify("rosa@correo.example", SignInStandIn.lastCode("rosa@correo.example")!!, recovery = true)
        client.updatePassword(recovery, "nueva contraseña larga")
        assertEquals("invalid_credentials", assertThrows(LearnerAuthFailure::class.java) { client.signIn("rosa@correo.example", PASSWORD) }.code)
        assertEquals(recovery.userId, client.signIn("rosa@correo.example", "nueva contraseña larga").userId)
    }

    @Test
    fun accessRefusesForeignPermitsAndARecordedDenialWins() {
        val user = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val device = "ab".repeat(32)
        val (iv, token) = ProgressCloud.protect(device.toByteArray())
        prefs.edit().putString("user_id", user).putString("delivery_iv", iv).putString("delivery_token", token).commit()
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val testKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        fun permit(sub: String = offlineHash(user), dev: String = offlineHash(device), lifetime: Long = 86_400): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val head = encoder.encodeToString("""{"alg":"RS256","kid":"offline-v1","typ":"JWT"}""".toByteArray())
            val claims = JSONObject().put("v", 1).put("course", "spanish-through-music").put("sub", sub).put("device", dev)
                .put("iat", 1_700_000_000L).put("exp", 1_700_000_000L + lifetime).put("revision", 1).put("nonce", "n".repeat(64))
            val body = encoder.encodeToString(claims.toString().toByteArray())
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update("$head.$body".toByteArray()); sign() }
            return "$head.$body.${encoder.encodeToString(signature)}"
        }
        // Only the course's key opens access: a permit signed by another key is refused.
        assertThrows(IllegalArgumentException::class.java) { CourseAccess.save(context, permit(), device, "n".repeat(64)) }
        assertFalse(CourseAccess.status(context).allowed)
        assertFalse(prefs.contains("offline_permit"))
        // The claim checks, shown with the test key: another subject, another device, more than seven days.
        assertEquals(1, verifyOfflinePermit(permit(), offlineHash(user), offlineHash(device), testKey).revision)
        listOf(permit(sub = offlineHash("other")), permit(dev = offlineHash("cd".repeat(32))), permit(lifetime = 604_801)).forEach {
            assertThrows(IllegalArgumentException::class.java) { verifyOfflinePermit(it, offlineHash(user), offlineHash(device), testKey) }
        }
        // Offline time runs on from the issue time: a clock set back a little does not rewind it;
        // a clock set back further, another boot, an unknown boot or elapsed time going back give none.
        val anchor = OfflineAnchor(1_000_000, 1_000_000, 100, 3)
        assertEquals(1_008_000L, offlineEffectiveTime(anchor, 999_000, 8_100, 3))
        assertNull(offlineEffectiveTime(anchor, 640_000, 8_100, 3))
        assertNull(offlineEffectiveTime(anchor, 1_009_000, 8_100, 4))
        assertNull(offlineEffectiveTime(anchor.copy(boot = -1), 1_009_000, 8_100, -1))
        assertNull(offlineEffectiveTime(anchor, 1_009_000, 50, 3))
        CourseAccess.deny(context, "access_revoked")
        assertEquals(LocalCourseAccess(false, DeliverySyncState.REVOKED.message), CourseAccess.status(context))
        CourseAccess.deny(context, "account")
        assertEquals("Подключение аккаунта истекло. Синхронизируй аккаунт заново.", CourseAccess.status(context).message)
    }

    private companion object {
        const val PASSWORD = "contraseña segura"
        const val CONNECTED = "Вход выполнен. Загружаем уроки и синхронизируем историю."
    }
}
