package com.lanmeto.stubs;

import com.sun.net.httpserver.Headers;

/**
 * Stands in for the course's playlists server at https://playlists.example, which serves the
 * listening-links document (links.youtube, links.spotify, links.apple) that rememberCoursePlaylists
 * reads. A working replacement: it serves the document it is given, as it is; 404 before one is given.
 */
public final class PlaylistsStandIn extends StandIn {
    private static volatile String document;

    /** The document to serve from now on. */
    public static void serve(String json) {
        document = json;
    }

    @Override
    Reply answer(String route, String body, Headers headers) {
        String served = document;
        return route.equals("GET /listening-links.json") && served != null ? new Reply(200, served) : new Reply(404, "");
    }
}
