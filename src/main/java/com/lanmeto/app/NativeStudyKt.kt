package com.lanmeto.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The token must be 64 lowercase hex characters, and the body is limited to 100000 bytes. Only 200
 * and 409 are read. Filling the 800001-char buffer proves the reply is too long, so the require
 * fails.
 */
internal fun studyRequest(token:String,packet:JSONObject,control:TransferControl):JSONObject{require(Regex("[a-f0-9]{64}").matches(token));val c=URL("https://lesson-sync.example/api/sync/native-study").openConnection() as HttpURLConnection;control.attach(c);try{c.connectTimeout=15000;c.readTimeout=25000;c.instanceFollowRedirects=false;c.requestMethod="POST";c.doOutput=true;c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Origin","https://lesson-sync.example");c.setRequestProperty("X-Aprende-Device",token);val bytes=packet.toString().toByteArray();require(bytes.size<=100_000);c.outputStream.use{it.write(bytes)};val code=c.responseCode;if(code !in setOf(200,409))throw NativeSyncFailure(code,"Не удалось сохранить занятие");val raw=BufferedReader(InputStreamReader(if(code==200)c.inputStream else c.errorStream,Charsets.UTF_8),8192).use{r->val out=CharArray(800_001);var n=0;while(n<out.size){val x=r.read(out,n,out.size-n);if(x<0)break;n+=x};require(n<=800_000);JSONObject(String(out,0,n))};if(code==409&&!raw.optBoolean("conflict"))throw NativeSyncFailure(409,"Аккаунт изменился");return raw}finally{c.disconnect()}}
