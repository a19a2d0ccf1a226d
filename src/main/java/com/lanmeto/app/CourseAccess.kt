/*
 * Keeps a signed offline course permit on the device and decides whether it still grants access.
 * save checks the token against hashes of the user id and device token, and checks its nonce. It
 * refuses a permit with a lower revision or issue time than the stored one, then stores it
 * encrypted with a wall-clock, elapsed-realtime and boot-count anchor. status first honours any
 * denial written by deny. Otherwise it decrypts and re-verifies the permit through read and lets
 * offlineEffectiveTime turn the anchor into a current time, refusing access when that yields null
 * or the permit has expired.
 */
package com.lanmeto.app

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

object CourseAccess {
    /**
     * Removes the permit and its IV together and records the reason code that status later maps to
     * a message; apply writes asynchronously.
     */
    fun deny(context:Context,reason:String)=ProgressCloud.preferences(context).edit().remove("offline_permit").remove("offline_iv").putString("offline_denial",reason).apply()

    /** Verifies the licence token and stores it encrypted together with a clock anchor. */
    fun save(context:Context,token:String,deviceToken:String,nonce:String){
        val prefs=ProgressCloud.preferences(context)
        val userId=prefs.getString("user_id","").orEmpty()
        require(userId.isNotBlank())
        val permit=verifyOfflinePermit(token,offlineHash(userId),offlineHash(deviceToken))
        val payloadPart=token.split('.')[1]
        // The nonce comes from the second dot-separated token segment, decoded as base64url JSON;
        // a mismatch throws before anything is stored.
        val embeddedNonce=JSONObject(String(Base64.getUrlDecoder().decode(payloadPart),Charsets.UTF_8)).getString("nonce")
        require(embeddedNonce==nonce)
        // A permit that still reads back must not be newer in revision or issue time than the
        // incoming token; if read returns null, no comparison is made.
        read(context,deviceToken)?.let{old->require(permit.revision>=old.first.revision&&permit.issuedAt>=old.first.issuedAt)}
        val anchor=JSONObject().put("license",token).put("server",permit.issuedAt).put("wall",System.currentTimeMillis()).put("elapsed",SystemClock.elapsedRealtime()).put("boot",boot(context))
        val encrypted=ProgressCloud.protect(anchor.toString().toByteArray(Charsets.UTF_8))
        // commit makes a failed write throw; clearing the denial lets status use the new permit.
        check(prefs.edit().putString("offline_iv",encrypted.first).putString("offline_permit",encrypted.second).remove("offline_denial").commit())
    }
    fun status(context:Context):LocalCourseAccess{
        val prefs=ProgressCloud.preferences(context)
        // A stored denial takes precedence over any permit, and unknown codes fall back to a
        // generic re-sync message.
        prefs.getString("offline_denial",null)?.let{code->return LocalCourseAccess(false,when(code){
            "access_scheduled"->DeliverySyncState.SCHEDULED.message
            "access_revoked"->DeliverySyncState.REVOKED.message
            "access_none"->DeliverySyncState.NONE.message
            "access_expired"->DeliverySyncState.EXPIRED.message
            else->"Подключение аккаунта истекло. Синхронизируй аккаунт заново."
        })}
        // Any failure while reading the device token gives the same null as an unreadable or
        // invalid permit.
        val stored=runCatching{read(context,device(context))}.getOrNull()
        // Without a permit, the message depends on sign-in, any stored sync message, and whether a
        // delivery token exists.
        if(stored==null){val signedIn=prefs.getString("user_id","").orEmpty().isNotBlank();return LocalCourseAccess(false,if(!signedIn)"Подключи аккаунт, чтобы проверить доступ к курсу. История обучения сохранена."else (prefs.getString("sync_delivery_message",null)?:if(!prefs.contains("delivery_token"))"Аккаунт подключён, но получение уроков ещё не настроено. Нажми «Синхронизировать» и вернись из браузера в приложение."else"Аккаунт подключён. Нажми «Проверить и загрузить уроки», чтобы проверить доступ и загрузить материалы. История обучения сохранена."))}
        val (permit,anchor)=stored
        val now=offlineEffectiveTime(anchor,System.currentTimeMillis(),SystemClock.elapsedRealtime(),boot(context))
        return when{
            now==null->LocalCourseAccess(false,"После перезагрузки телефона или изменения часов проверь доступ через интернет.")
            // Expiry is inclusive: a time equal to expiresAt already denies access.
            now>=permit.expiresAt->LocalCourseAccess(false,"Срок обучения без интернета закончился. Проверь доступ к курсу при подключении к сети.",permit.expiresAt)
            else->LocalCourseAccess(true,"Разрешение для обучения без интернета действует до",permit.expiresAt)
        }
    }
    private fun read(context:Context,deviceToken:String):Pair<OfflinePermit,OfflineAnchor>?=runCatching{
        val prefs=ProgressCloud.preferences(context)
        val value=JSONObject(String(ProgressCloud.unprotect(prefs.getString("offline_iv","")!!,prefs.getString("offline_permit","")!!),Charsets.UTF_8))
        val permit=verifyOfflinePermit(value.getString("license"),offlineHash(prefs.getString("user_id","").orEmpty()),offlineHash(deviceToken))
        // The stored server time must equal the re-verified token's issue time, which ties the
        // anchor to that token.
        require(value.getLong("server")==permit.issuedAt)
        permit to OfflineAnchor(permit.issuedAt,value.getLong("wall"),value.getLong("elapsed"),value.getInt("boot"))
    }.getOrNull()
    private fun device(context:Context):String=ProgressCloud.unprotect(ProgressCloud.preferences(context).getString("delivery_iv","")!!,ProgressCloud.preferences(context).getString("delivery_token","")!!).toString(Charsets.UTF_8)

    /**
     * Yields -1 when the setting is missing or unreadable; the value is stored in the anchor and
     * compared later through offlineEffectiveTime.
     */
    private fun boot(context:Context)=runCatching{Settings.Global.getInt(context.contentResolver,Settings.Global.BOOT_COUNT,-1)}.getOrDefault(-1)
}
