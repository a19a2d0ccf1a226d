package com.lanmeto.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The stub server: 127.0.0.1, a port the system picks, one handler per outside service (one
 * server per class loader: each Robolectric sandbox loads these classes anew).
 * A request for https://HOST/path arrives here as /HOST/path (see ExampleHosts).
 * A new stand-in is one file (a StandIn for its host) and one line in HANDLERS.
 */
public final class StubServer {
    private static final Map<String, HttpHandler> HANDLERS = Map.of(
        "auth.example", new SignInStandIn(),
        "lesson-delivery.example", new LessonDeliveryStandIn(),
        "lesson-sync.example", new StudySyncStandIn(),
        "sync.example", new ProgressSyncStandIn(),
        "course-site.example", new CourseSiteStandIn(),
        "playlists.example", new PlaylistsStandIn(),
        "updates.example", new AppUpdatesStandIn(),
        "downloads.example", new AppUpdatesStandIn()
    );
    private static HttpServer server;

    private StubServer() {
    }

    /**
     * Starts this class loader's server once, sends the *.example hosts to it and gives the host
     * its Android Keystore; returns the port.
     */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            HANDLERS.forEach((host, handler) -> server.createContext("/" + host + "/", handler));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        System.setProperty(ExampleHosts.PORT, String.valueOf(server.getAddress().getPort()));
        ExampleHosts.install();
        AndroidKeyStoreStandIn.install();
        return server.getAddress().getPort();
    }
}
