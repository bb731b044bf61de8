package com.Renrivo.android.stubs;

import static com.Renrivo.android.stubs.BackendServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;


/**
 * Stand-in for the users' push settings server, with the settings of push.json; it keeps each
 * user's settings per push type of a site and per site, and stores what the app sends.
 * <ul>
 * <li>GET /UserSettings/v1/{siteId}/push: the user's setting of each push type of the site
 * (site.json's pushTypes): the stored one, else push.json's defaultSetting ("speech": false added
 * for a type with speech); plus other stored ones (such as type 0).</li>
 * <li>POST /UserSettings/v1/{siteId}/push with [{"id", "display", "sound", "vibrate", "speech"?}]:
 * stores each by its id, answers the user's settings of the site.</li>
 * <li>GET /UserSettings/v1/pushsites: the user's sites [{"locationId", "name", "iconUrl" (on this
 * server), "enabled"}].</li>
 * <li>POST /UserSettings/v1/pushsites with {"update": [{"locationId", "enabled"}], "remove":
 * [locationId]}: switches and removes the user's sites, answers the list.</li>
 * </ul>
 * Each wants a short token signed with the login server's key (login.json) that has not expired
 * (401 otherwise); its PersonID names the user. A site without settings is 404, a body that is not
 * such JSON 400.
 */
final class PushRoutes {

    private final JsonObject data;
    private final JsonObject sites;
    private final byte[] key;

    private PushRoutes(JsonObject data, JsonObject sites) throws IOException {
        this.data = data;
        this.sites = sites;
        key = SignedTokens.key();
    }

    static void register(BackendServer server) throws IOException {
        PushRoutes routes = new PushRoutes(BackendServer.data("push.json"),
                BackendServer.data("site.json").getAsJsonObject("sites"));
        server.route("/UserSettings/v1/", routes::handle);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String person = SignedTokens.person(key, exchange.getRequestHeaders().getFirst("Authorization"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (person == null) {
            json(exchange, 401, "{}");
            return;
        }
        JsonObject user = user(person);
        String[] parts = exchange.getRequestURI().getPath().split("/");
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            if (parts.length == 4 && "pushsites".equals(parts[3])) {
                if (post) {
                    changeSites(user.getAsJsonArray("sites"), JsonParser.parseString(body).getAsJsonObject());
                }
                json(exchange, 200, sites(user.getAsJsonArray("sites"), exchange).toString());
            } else if (parts.length == 5 && "push".equals(parts[4]) && sites.has(parts[3])) {
                JsonObject site = sites.getAsJsonObject(parts[3]);
                if (!user.getAsJsonObject("types").has(parts[3])) {
                    user.getAsJsonObject("types").add(parts[3], new JsonArray());
                }
                JsonArray stored = user.getAsJsonObject("types").getAsJsonArray(parts[3]);
                if (post) {
                    for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                        store(stored, element.getAsJsonObject());
                    }
                }
                json(exchange, 200, settings(stored, site.getAsJsonObject("settings").getAsJsonArray("pushTypes")).toString());
            } else {
                json(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            // not JSON of the expected form
            json(exchange, 400, "{}");
        }
    }

    /** The user's entry of push.json, made empty for a user it doesn't have yet. */
    private JsonObject user(String person) {
        JsonObject users = data.getAsJsonObject("users");
        if (!users.has(person)) {
            JsonObject user = new JsonObject();
            user.add("types", new JsonObject());
            user.add("sites", new JsonArray());
            users.add(person, user);
        }
        return users.getAsJsonObject(person);
    }

    private static void store(JsonArray stored, JsonObject setting) {
        JsonObject copy = new JsonObject();
        copy.addProperty("id", setting.get("id").getAsInt());
        copy.addProperty("display", setting.get("display").getAsBoolean());
        copy.addProperty("sound", setting.get("sound").getAsBoolean());
        copy.addProperty("vibrate", setting.get("vibrate").getAsBoolean());
        if (setting.has("speech") && !setting.get("speech").isJsonNull()) {
            copy.addProperty("speech", setting.get("speech").getAsBoolean());
        }
        for (int i = 0; i < stored.size(); i++) {
            if (stored.get(i).getAsJsonObject().get("id").getAsInt() == copy.get("id").getAsInt()) {
                stored.set(i, copy);
                return;
            }
        }
        stored.add(copy);
    }

    private JsonArray settings(JsonArray stored, JsonArray types) {
        JsonArray answer = new JsonArray();
        for (JsonElement element : types == null ? new JsonArray() : types) {
            JsonObject type = element.getAsJsonObject();
            JsonObject setting = find(stored, "id", type.get("id").getAsInt());
            if (setting == null) {
                setting = data.getAsJsonObject("defaultSetting").deepCopy();
                setting.addProperty("id", type.get("id").getAsInt());
                if (type.has("speech") && type.get("speech").getAsBoolean()) {
                    setting.addProperty("speech", false);
                }
            }
            answer.add(setting);
        }
        for (JsonElement element : stored) {
            if (find(answer, "id", element.getAsJsonObject().get("id").getAsInt()) == null) {
                answer.add(element);
            }
        }
        return answer;
    }

    private static void changeSites(JsonArray sites, JsonObject change) {
        for (JsonElement element : change.getAsJsonArray("update")) {
            JsonObject site = find(sites, "locationId", element.getAsJsonObject().get("locationId").getAsInt());
            if (site != null) {
                site.addProperty("enabled", element.getAsJsonObject().get("enabled").getAsBoolean());
            }
        }
        for (JsonElement element : change.getAsJsonArray("remove")) {
            JsonObject site = find(sites, "locationId", element.getAsInt());
            if (site != null) {
                sites.remove(site);
            }
        }
    }

    private static JsonArray sites(JsonArray sites, HttpExchange exchange) {
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JsonArray answer = sites.deepCopy();
        for (JsonElement element : answer) {
            String iconUrl = element.getAsJsonObject().get("iconUrl").getAsString();
            if (iconUrl.startsWith("/")) {
                element.getAsJsonObject().addProperty("iconUrl", self + iconUrl);
            }
        }
        return answer;
    }

    private static JsonObject find(JsonArray array, String field, int value) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get(field).getAsInt() == value) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
