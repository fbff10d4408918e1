package com.velberix;

import com.velberix.backend.BackendStandIn;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;

/** Starts the backend stand-in on the port of the velberix.baseURL that the build sets. */
final class TestBackend {
    private TestBackend() {}

    static String start() {
        String url = System.getProperty("velberix.baseURL");
        try {
            BackendStandIn.start(URI.create(url).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test class, possibly in another Robolectric sandbox
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return url;
    }
}
