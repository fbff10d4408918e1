package com.velberix;

import com.sun.net.httpserver.HttpServer;
import com.velberix.backend.BackendStandIn;

import java.io.IOException;
import java.net.URI;

/**
 * Starts the backend stand-in on the port of the velberix.baseURL that the build sets. The server
 * is kept in the system properties, which every Robolectric sandbox of the JVM shares.
 */
final class TestBackend {
    private static final String SERVER_KEY = "velberix.backend";

    private TestBackend() {}

    static synchronized String start() {
        String url = System.getProperty("velberix.baseURL");
        if (server() == null) {
            try {
                System.getProperties().put(SERVER_KEY, BackendStandIn.start(URI.create(url).getPort()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return url;
    }

    static HttpServer server() {
        return (HttpServer) System.getProperties().get(SERVER_KEY);
    }

    /** Stops the stand-in, so the backend is unreachable until the next start(). */
    static synchronized void stop() {
        server().stop(0);
        System.getProperties().remove(SERVER_KEY);
    }
}
