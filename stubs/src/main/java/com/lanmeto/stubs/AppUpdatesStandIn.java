package com.lanmeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the app's update server: https://updates.example/download/android.json, the update
 * manifest AppUpdates.check reads, and https://downloads.example/downloads/Update-VERSION.apk, the
 * APK that DownloadManager fetches. A working replacement: it serves the manifest and the APK file it
 * is given, as they are, the APK at the manifest's "url"; 404 before they are given and elsewhere.
 */
public final class AppUpdatesStandIn implements HttpHandler {
    private static final String MANIFEST = "https://updates.example/download/android.json";
    private static volatile String manifest;
    private static volatile byte[] apk;

    /** The manifest and the APK file to serve from now on. */
    public static void serve(String json, byte[] file) {
        manifest = json;
        apk = file;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String json = manifest;
            // The request for https://HOST/path arrives as /HOST/path.
            String url = "https:/" + exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET") && json != null;
            byte[] body = !get ? null
                : url.equals(MANIFEST) ? json.getBytes(StandardCharsets.UTF_8)
                : url.equals(StandIn.field(json, "url")) ? apk : null;
            exchange.getResponseHeaders().set("Content-Type", url.equals(MANIFEST) ? "application/json" : "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
