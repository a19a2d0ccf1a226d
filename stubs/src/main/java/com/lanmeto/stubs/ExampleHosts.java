package com.lanmeto.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The setting that points the app's *.example addresses at the stub server: a URL stream handler
 * factory, installed once per JVM (java.net allows one), that turns https://auth.example/x into
 * http://127.0.0.1:PORT/auth.example/x. PORT is read from the system property at each request, so
 * the server of the class loader (Robolectric sandbox) that started last answers. Other hosts keep
 * the JDK's own handlers.
 */
final class ExampleHosts {
    static final String PORT = "lanmeto.stubs.port";

    private ExampleHosts() {
    }

    static synchronized void install() throws IOException {
        if (System.getProperty(PORT + ".installed") != null) return;
        // URLs made before the factory keep the built-in handlers, and URLs made from them inherit it.
        URL http = new URL("http://127.0.0.1/");
        URL https = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> switch (protocol) {
            case "http" -> new Redirect(http, http);
            case "https" -> new Redirect(https, http);
            default -> null;
        });
        System.setProperty(PORT + ".installed", "true");
    }

    private static final class Redirect extends URLStreamHandler {
        private final URL builtIn;
        private final URL http;

        Redirect(URL builtIn, URL http) {
            this.builtIn = builtIn;
            this.http = http;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return url.getHost().endsWith(".example")
                ? new URL(http, "http://127.0.0.1:" + System.getProperty(PORT) + "/" + url.getHost() + url.getFile()).openConnection()
                : new URL(builtIn, url.toExternalForm()).openConnection();
        }
    }
}
