package com.lanmeto.stubs;

import com.sun.net.httpserver.Headers;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the study-sync service at https://lesson-sync.example/api/sync/native-study that
 * NativeStudy's worker calls (studyRequest). A working replacement: each user's study state
 * (drafts, review records, resume point) is kept with versions as StudyStateModel reads it. An
 * operation whose base version is not the kept one is refused with 409 and conflict:true and the
 * state; an operation already applied (same id) is acknowledged again. A device is known by the
 * delivery token SignInStandIn issued for the packet's account (else 401).
 */
final class StudySyncStandIn extends StandIn {
    private static final Map<String, JSONObject> STATES = new HashMap<>();
    private static final Map<String, Set<String>> APPLIED = new HashMap<>();

    @Override
    Reply answer(String route, String body, Headers headers) throws JSONException {
        JSONObject packet = new JSONObject(body);
        String user = SignInStandIn.deviceUser(headers, packet.getString("boundUserId"));
        if (!route.equals("POST /api/sync/native-study") || user == null) return new Reply(user == null ? 401 : 404, "{}");
        if (!user.equals(packet.getString("expectedUserId"))) return new Reply(409, "{}");
        synchronized (STATES) {
            JSONObject state = STATES.computeIfAbsent(user, id -> new JSONObject());
            if (state.length() == 0) {
                state.put("version", 1).put("revision", 0).put("resumeVersion", 0).put("resume", JSONObject.NULL)
                    .put("drafts", new JSONArray()).put("records", new JSONArray());
            }
            JSONObject operation = packet.optJSONObject("operation");
            Set<String> applied = APPLIED.computeIfAbsent(user, id -> new HashSet<>());
            boolean conflict = operation != null && !applied.contains(operation.getString("id")) && !apply(state, operation);
            if (operation != null && !conflict) applied.add(operation.getString("id"));
            return new Reply(conflict ? 409 : 200, new JSONObject().put("userId", user).put("nonce", packet.getString("nonce"))
                .put("state", state).put("conflict", conflict).toString());
        }
    }

    /** Applies one operation on its base version; false when the base is not the kept version. */
    private static boolean apply(JSONObject state, JSONObject operation) throws JSONException {
        String kind = operation.getString("kind");
        if (kind.equals("resume")) {
            if (operation.getLong("baseResumeVersion") != state.getLong("resumeVersion")) return false;
            state.put("resume", operation.getJSONObject("point").put("updatedAt", System.currentTimeMillis()))
                .put("resumeVersion", state.getLong("resumeVersion") + 1);
        } else {
            boolean draft = kind.equals("draft");
            JSONArray rows = state.getJSONArray(draft ? "drafts" : "records");
            int index = 0;
            while (index < rows.length() && !(rows.getJSONObject(index).getString("lessonId").equals(operation.getString("lessonId"))
                && rows.getJSONObject(index).getString("taskId").equals(operation.getString("taskId")))) index++;
            JSONObject kept = index < rows.length() ? rows.getJSONObject(index) : null;
            long version = kept == null ? 0 : kept.getLong("recordVersion");
            if (operation.getLong(draft ? "baseDraftVersion" : "baseReviewVersion") != version) return false;
            JSONObject row = new JSONObject().put("lessonId", operation.getString("lessonId")).put("taskId", operation.getString("taskId"))
                .put("signature", operation.getString("signature")).put("recordVersion", version + 1);
            if (draft) {
                row.put("answer", operation.get("answer"));
            } else {
                // The review schedule: a wrong answer is due in 5 minutes, a first right one at once,
                // then after 1, 3 and 7 days; a right answer before it is due changes nothing.
                long at = operation.getLong("createdAt");
                boolean correct = operation.getBoolean("correct");
                JSONObject current = kept != null && kept.getString("signature").equals(operation.getString("signature")) ? kept : null;
                if (correct && current != null && current.getInt("streak") > 0 && current.getLong("dueAt") > at) return true;
                int streak = !correct ? 0 : current == null ? 4 : Math.min(current.getInt("streak") + 1, 4);
                long delay = streak == 0 ? 300_000L : streak == 4 ? 0L : new long[] {1, 3, 7}[streak - 1] * 86_400_000L;
                row.put("correct", correct).put("createdAt", at).put("streak", streak).put("dueAt", at + delay).put("updatedAt", at);
            }
            rows.put(index, row);
        }
        state.put("revision", state.getLong("revision") + 1);
        return true;
    }
}
