package com.Renrivo.android.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the version server: POST /iphonerep/versioncheck/versioncheck.aspx with the form
 * fields appname and vintern (the app's version code). The answer is plain text from the versions
 * in versions.json: "RESULT=OK", or "RESULT=WARNING" / "RESULT=STOP" followed by "TEXT=" and the
 * version's text (umlauts and ß as HTML entities) when it has one; an app or version the data
 * doesn't hold gets "RESULT=NOTFOUND".
 */
final class VersionRoutes {

    private VersionRoutes() {
    }

    static void register(BackendServer server) throws IOException {
        JsonObject apps = BackendServer.data("versions.json").getAsJsonObject("apps");
        server.route("/iphonerep/versioncheck/versioncheck.aspx", exchange -> versionCheck(exchange, apps));
    }

    private static void versionCheck(HttpExchange exchange, JsonObject apps) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            BackendServer.answer(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> form = readForm(exchange.getRequestBody());
        JsonObject version = findVersion(apps, form.get("appname"), form.get("vintern"));
        StringBuilder answer = new StringBuilder();
        if (version == null) {
            answer.append("RESULT=NOTFOUND");
        } else {
            answer.append("RESULT=").append(version.get("result").getAsString());
            if (version.has("text")) {
                answer.append("\nTEXT=").append(encodeEntities(version.get("text").getAsString()));
            }
        }
        BackendServer.answer(exchange, 200, "text/plain; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject findVersion(JsonObject apps, String appName, String versionCode) {
        if (appName == null || versionCode == null || !apps.has(appName)) {
            return null;
        }
        JsonArray versions = apps.getAsJsonObject(appName).getAsJsonArray("versions");
        for (JsonElement element : versions) {
            JsonObject version = element.getAsJsonObject();
            if (version.get("vintern").getAsString().equals(versionCode)) {
                return version;
            }
        }
        return null;
    }

    private static Map<String, String> readForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String encodeEntities(String text) {
        return text.replace("ä", "&auml;").replace("Ä", "&Auml;")
                .replace("ö", "&ouml;").replace("Ö", "&Ouml;")
                .replace("ü", "&uuml;").replace("Ü", "&Uuml;")
                .replace("ß", "&szlig;");
    }
}
