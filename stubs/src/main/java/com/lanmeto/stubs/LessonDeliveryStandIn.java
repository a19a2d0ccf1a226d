package com.lanmeto.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the lesson-delivery service at https://lesson-delivery.example (DELIVERY_API in
 * DeliverySync.kt) that CourseDelivery.refresh calls with the device token (X-Aprende-Device).
 * A working replacement: it serves the lesson packages and the reference envelope it is given
 * (serve). GET .../catalog answers the catalogue computed from them (ids, revisions,
 * real sha256 and sizes), a download link per lesson and the envelope; a link is signed and lasts
 * ten minutes, answers byte ranges for resume, and answers 403 once expired (401 when forged).
 * Only device tokens that SignInStandIn issued are accepted (401 otherwise). Its licence part
 * (POST .../license) is a licence server without the course's key: it always refuses with
 * "access_none", so the course stays closed.
 */
public final class LessonDeliveryStandIn extends StandIn {
    private static final String API = "/functions/v1/lesson-delivery";
    private static final String FILES = "/lesson-delivery.example/files/";
    private static final byte[] SECRET = new byte[32];
    private static volatile Map<String, Lesson> lessons = Map.of();
    private static volatile String references;

    private record Lesson(int revision, byte[] bytes) {
    }

    static {
        new SecureRandom().nextBytes(SECRET);
    }

    /**
     * Serves these lesson packages (by id) and this reference envelope (null for none) from now on;
     * a package whose bytes changed gets the next revision.
     */
    public static synchronized void serve(Map<String, byte[]> packages, String envelope) {
        Map<String, Lesson> next = new TreeMap<>();
        packages.forEach((id, bytes) -> {
            Lesson old = lessons.get(id);
            next.put(id, old != null && Arrays.equals(old.bytes(), bytes) ? old : new Lesson(old == null ? 1 : old.revision() + 1, bytes.clone()));
        });
        lessons = next;
        references = envelope;
    }

    /** A signed download link for a lesson, valid until expiresAt (epoch ms). */
    public static String link(String id, long expiresAt) {
        return "https://lesson-delivery.example/files/" + id + "?expires=" + expiresAt + "&signature=" + sign(id + ":" + expiresAt);
    }

    @Override
    Reply answer(String route, String body, Headers headers) {
        if (!SignInStandIn.DEVICES.containsKey(String.valueOf(headers.getFirst("X-Aprende-Device")))) {
            return new Reply(401, object("error", "device_unknown").json());
        }
        return switch (route) {
            case "POST " + API + "/license" -> new Reply(403, object("error", "access_none").json());
            case "GET " + API + "/catalog" -> {
                List<Object> rows = new ArrayList<>();
                List<Object> links = new ArrayList<>();
                long expires = System.currentTimeMillis() + 600_000;
                lessons.forEach((id, lesson) -> {
                    rows.add(object("id", id, "revision", lesson.revision(), "sha256", sha256(lesson.bytes()), "bytes", lesson.bytes().length));
                    links.addAll(List.of(id, link(id, expires)));
                });
                Raw catalog = object("format", "aprende-catalog", "version", 1, "lessons", array(rows.toArray()));
                String envelope = references;
                yield new Reply(200, (envelope == null ? object("catalog", catalog, "links", object(links.toArray()))
                    : object("catalog", catalog, "links", object(links.toArray()), "references", new Raw(envelope))).json());
            }
            default -> new Reply(404, object("error", "not_found").json());
        };
    }

    /** Download links are answered here with the package's bytes; the API goes through answer. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(FILES)) {
            super.handle(exchange);
            return;
        }
        try {
            String id = path.substring(FILES.length());
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] part = pair.split("=", 2);
                if (part.length == 2) query.put(part[0], URLDecoder.decode(part[1], StandardCharsets.UTF_8));
            }
            Lesson lesson = lessons.get(id);
            String expires = query.getOrDefault("expires", "");
            byte[] body = new byte[0];
            int status;
            if (lesson == null) status = 404;
            else if (!MessageDigest.isEqual(sign(id + ":" + expires).getBytes(StandardCharsets.UTF_8),
                query.getOrDefault("signature", "").getBytes(StandardCharsets.UTF_8))) status = 401;
            else if (Long.parseLong(expires) < System.currentTimeMillis()) status = 403;
            else {
                int size = lesson.bytes().length;
                Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
                long start = range.matches() ? Long.parseLong(range.group(1)) : 0;
                if (start >= size) status = 416;
                else {
                    status = range.matches() ? 206 : 200;
                    body = Arrays.copyOfRange(lesson.bytes(), (int) start, size);
                    if (status == 206) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The link's signature: an HMAC-SHA256 of "id:expires" under this server's secret. */
    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }
}
