package com.Renrivo.android.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the app's backend servers: one HTTP server on 127.0.0.1 at a free port, started
 * in-process by the app's start and by the tests. The app reaches it through the setting
 * SlitteApp.PREF_SERVER_URL. Each route computes its answer from the request and the server's
 * data; a path without a route answers 404.
 */
public class BackendServer {

    private final HttpServer server;

    private BackendServer(HttpServer server) {
        this.server = server;
    }

    public static BackendServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return new BackendServer(server);
    }

    /** Adds a route: every path under the given one is answered by the handler. */
    public void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
