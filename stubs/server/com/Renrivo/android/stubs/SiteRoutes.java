package com.Renrivo.android.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the pages and icons of the sites (locations) the app opens over its tapps, from
 * site-pages.json: GET /{siteId} and /{siteId}/tapp/index/{tappId} answer the site's page (HTML
 * naming the site and, when given, its tapp; a tapp the site lacks answers 404); GET
 * /sites/{siteId}.png answers the site's icon from data/site-icons. Unknown sites answer 404.
 */
final class SiteRoutes {

    private static final Path ICONS = Paths.get("stubs/server/data/site-icons");

    private SiteRoutes() {
    }

    static void register(BackendServer server) throws IOException {
        JsonObject sites = BackendServer.data("site-pages.json").getAsJsonObject("sites");
        for (Map.Entry<String, com.google.gson.JsonElement> site : sites.entrySet()) {
            server.route("/" + site.getKey(), exchange -> page(exchange, site.getKey(), site.getValue().getAsJsonObject()));
        }
        server.route("/sites/", exchange -> icon(exchange, sites));
    }

    private static void page(HttpExchange exchange, String siteId, JsonObject site) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring(siteId.length() + 1);
        String title = site.get("name").getAsString();
        if (rest.startsWith("/tapp/index/")) {
            String tappId = rest.substring("/tapp/index/".length());
            if (!site.getAsJsonObject("tapps").has(tappId)) {
                BackendServer.answer(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            title += " – " + site.getAsJsonObject("tapps").get(tappId).getAsString();
        } else if (!rest.isEmpty() && !rest.equals("/")) {
            BackendServer.answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
        BackendServer.answer(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void icon(HttpExchange exchange, JsonObject sites) throws IOException {
        String file = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        String siteId = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        if (!sites.has(siteId)) {
            BackendServer.answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BackendServer.answer(exchange, 200, "image/png",
                Files.readAllBytes(ICONS.resolve(sites.getAsJsonObject(siteId).get("icon").getAsString())));
    }
}
