package com.lanmeto.stubs;

import com.sun.net.httpserver.Headers;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/**
 * Stands in for the sign-in part of the course website (https://course-site.example/sync) that the
 * app's sync round trip opens when it has no delivery token (ProgressCloud.openSyncSite). A plain
 * stand-in: the app posts its session (state, public key, gzip upload, return link) to /sync/session;
 * the page /sync/STATE, opened by a browser signed in at auth.example (its Bearer token), merges the
 * upload into the account's progress document (ProgressSyncStandIn) and redirects to the return
 * link with the reply encrypted to the app's public key: the account, the document and a device
 * registration.
 */
final class CourseSiteStandIn extends StandIn {
    private static final Map<String, JSONObject> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    Reply answer(String route, String body, Headers headers) throws Exception {
        if (route.equals("POST /sync/session")) {
            JSONObject session = new JSONObject(body);
            SESSIONS.put(session.getString("state"), session);
            return new Reply(200, "{}");
        }
        String state = route.startsWith("GET /sync/") ? route.substring("GET /sync/".length()) : "";
        JSONObject session = SESSIONS.get(state);
        if (session == null) return new Reply(404, "{}");
        String user = SignInStandIn.sessionUser(bearer(headers));
        if (user == null) return new Reply(401, "{}");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JSONObject upload = new JSONObject(new String(new GZIPInputStream(
            new ByteArrayInputStream(decoder.decode(session.getString("upload")))).readAllBytes(), StandardCharsets.UTF_8));
        JSONObject plain = new JSONObject().put("nonce", state).put("account", user)
            .put("snapshot", ProgressSyncStandIn.merge(user, upload))
            .put("delivery", new JSONObject(SignInStandIn.deviceFor(bearer(headers)).json()));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(plain.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] key = new byte[32];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        aes.updateAAD(state.getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoder.decode(session.getString("key")))),
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String reply = new JSONObject().put("v", 1).put("state", state).put("iv", encoder.encodeToString(iv))
            .put("key", encoder.encodeToString(rsa.doFinal(key))).put("data", encoder.encodeToString(aes.doFinal(zipped.toByteArray()))).toString();
        return new Reply(303, "", Map.of("Location", session.getString("return") + "?reply=" + encoder.encodeToString(reply.getBytes(StandardCharsets.UTF_8))));
    }
}
