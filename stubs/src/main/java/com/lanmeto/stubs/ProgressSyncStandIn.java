package com.lanmeto.stubs;

import com.sun.net.httpserver.Headers;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the progress-sync service at https://sync.example/api/sync/native that
 * NativeSyncClient calls. A working replacement: each user's progress document is kept; the
 * uploaded snapshot is merged into it (an entry with updatedMs stays when the kept one is newer,
 * other values follow the upload) and the document comes back with the request's nonce, its
 * content signatures and a revision. A device is known by the delivery token SignInStandIn issued
 * for the packet's account (else 401).
 */
final class ProgressSyncStandIn extends StandIn {
    private static final Map<String, JSONObject> DOCUMENTS = new HashMap<>();
    private static final Map<String, Integer> REVISIONS = new HashMap<>();

    @Override
    Reply answer(String route, String body, Headers headers) throws JSONException {
        JSONObject packet = new JSONObject(body);
        String user = SignInStandIn.deviceUser(headers, packet.getString("boundUserId"));
        if (!route.equals("POST /api/sync/native") || user == null) return new Reply(user == null ? 401 : 404, "{}");
        JSONObject document = merge(user, packet.getJSONObject("snapshot"));
        return new Reply(200, new JSONObject().put("user", new JSONObject().put("id", user)).put("nonce", packet.getString("nonce"))
            .put("revision", REVISIONS.get(user))
            .put("document", new JSONObject().put("signatures", packet.getJSONObject("signatures")).put("snapshot", document)).toString());
    }

    /** Merges an uploaded snapshot into the user's document and returns a copy of the document. */
    static synchronized JSONObject merge(String user, JSONObject upload) throws JSONException {
        JSONObject document = DOCUMENTS.computeIfAbsent(user, id -> new JSONObject());
        for (Iterator<String> sections = upload.keys(); sections.hasNext(); ) {
            String section = sections.next();
            JSONObject kept = document.optJSONObject(section);
            JSONObject incoming = upload.optJSONObject(section);
            if (kept == null || incoming == null) {
                document.put(section, upload.get(section));
                continue;
            }
            for (Iterator<String> keys = incoming.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject old = kept.optJSONObject(key);
                JSONObject value = incoming.optJSONObject(key);
                if (old == null || value == null || value.optLong("updatedMs") >= old.optLong("updatedMs")) kept.put(key, incoming.get(key));
            }
        }
        REVISIONS.merge(user, 1, Integer::sum);
        return new JSONObject(document.toString());
    }
}
