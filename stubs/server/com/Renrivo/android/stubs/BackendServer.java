package com.Renrivo.android.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's backend servers: one HTTP server on 127.0.0.1 at a free port, started
 * in-process by the app's start and by the tests, with its data in stubs/server/data. The app
 * reaches it through the setting SlitteApp.PREF_SERVER_URL. Each route computes its answer from
 * the request and the data; a path without a route answers 404.
 * <p>
 * Routes: GET /AppData/v1/{siteId}/settings and /tapps (a site's settings and tapps; an icon URL
 * given as a path is answered on this server), /suffixes (each tapp's id and badge), GET /icons/{file}.
 */
public class BackendServer {

    private static final Path DATA = Paths.get("stubs/server/data");

    private final HttpServer server;
    private final JsonObject sites;

    private BackendServer(HttpServer server) throws IOException {
        this.server = server;
        try (Reader reader = Files.newBufferedReader(DATA.resolve("site.json"))) {
            sites = new Gson().fromJson(reader, JsonObject.class).getAsJsonObject("sites");
        }
        server.createContext("/AppData/v1/", this::siteData);
        server.createContext("/icons/", this::icon);
        // each area's routes, in its own class: XRoutes.register(this);
        VersionRoutes.register(this);
        LoginRoutes.register(this);
        ProviderRoutes.register(this);
        TimeRoutes.register(this);
        PushRoutes.register(this);
        SiteRoutes.register(this);
        BeaconRoutes.register(this);
        AirdentifyRoutes.register(this);
        BikeRoutes.register(this);
    }

    /** Adds a route: every path under the given one is answered by the handler (in place of a route already there). */
    public void route(String path, com.sun.net.httpserver.HttpHandler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // no route there yet
        }
        server.createContext(path, handler);
    }

    /** Reads a JSON data file of stubs/server/data. */
    public static JsonObject data(String file) throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA.resolve(file))) {
            return new Gson().fromJson(reader, JsonObject.class);
        }
    }

    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        backend.server.start();
        return backend;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void siteData(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject site = parts.length == 5 ? sites.getAsJsonObject(parts[3]) : null;
        if (site == null || !"GET".equals(exchange.getRequestMethod())) {
            json(exchange, 404, "{}");
            return;
        }
        JsonElement body;
        if ("settings".equals(parts[4])) {
            body = site.get("settings");
        } else if ("tapps".equals(parts[4])) {
            JsonArray tapps = site.getAsJsonArray("tapps").deepCopy();
            String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
            for (JsonElement tapp : tapps) {
                JsonElement iconUrl = tapp.getAsJsonObject().get("iconUrl");
                if (iconUrl != null && iconUrl.getAsString().startsWith("/")) {
                    tapp.getAsJsonObject().addProperty("iconUrl", self + iconUrl.getAsString());
                }
            }
            body = tapps;
        } else if ("suffixes".equals(parts[4])) {
            JsonArray suffixes = new JsonArray();
            for (JsonElement tapp : site.getAsJsonArray("tapps")) {
                JsonObject suffix = new JsonObject();
                suffix.add("tappID", tapp.getAsJsonObject().get("tappID"));
                suffix.add("suffix", tapp.getAsJsonObject().get("suffix"));
                suffixes.add(suffix);
            }
            body = suffixes;
        } else {
            json(exchange, 404, "{}");
            return;
        }
        answer(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void icon(HttpExchange exchange) throws IOException {
        Path file = DATA.resolve("icons").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file)) {
            answer(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Answers with a JSON body. */
    static void json(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
