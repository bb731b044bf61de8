package com.Renrivo.android.stubs;

import static com.Renrivo.android.stubs.BackendServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;


/**
 * Stand-in for the beacon administration server:
 * <ul>
 * <li>POST /BeaconAdministration/v1/beaconaction with a short "Bearer" token signed with the login
 * server's key (login.json), else 401; body {trigger, beacons: [{beaconId, eventType, ...}]}. Answers
 * a JSON array with, for each beacon sent that beacons.json lists an action for at the beacon's
 * event type (0 enter, 1 exit, 2 range: a range counts as being in range, like an enter), that
 * entry: {beaconId, action, cacheDuration}. Beacons it doesn't know answer nothing.</li>
 * <li>GET or POST /BeaconAdministration/v1/visit?beaconId=...: the URL a type-2 action calls;
 * counts a visit of that beacon and answers {beaconId, visits}. GET .../visits?beaconId=... answers
 * the count without counting.</li>
 * </ul>
 */
final class BeaconRoutes {

    private final JsonObject beacons;
    private final byte[] key;
    private final Map<String, Integer> visits = new HashMap<>();

    private BeaconRoutes(JsonObject beacons) throws IOException {
        this.beacons = beacons;
        key = SignedTokens.key();
    }

    static void register(BackendServer server) throws IOException {
        BeaconRoutes routes = new BeaconRoutes(BackendServer.data("beacons.json").getAsJsonObject("beacons"));
        server.route("/BeaconAdministration/v1/beaconaction", routes::beaconAction);
        server.route("/BeaconAdministration/v1/visit", routes::visit);
    }

    private void beaconAction(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            json(exchange, 405, "{}");
            return;
        }
        if (SignedTokens.person(key, exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            json(exchange, 401, "{}");
            return;
        }
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray answer = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("beacons")) {
            JsonObject beacon = element.getAsJsonObject();
            String beaconId = beacon.get("beaconId").getAsString();
            int eventType = beacon.get("eventType").getAsInt();
            if (!beacons.has(beaconId)) {
                continue;
            }
            // a beacon still in range (range update) gets the actions of being in range
            int looked = eventType == 2 ? 0 : eventType;
            for (JsonElement entry : beacons.getAsJsonArray(beaconId)) {
                JsonObject action = entry.getAsJsonObject();
                if (action.get("eventType").getAsInt() == looked) {
                    JsonObject response = new JsonObject();
                    response.addProperty("beaconId", beaconId);
                    response.add("action", action.get("action"));
                    response.add("cacheDuration", action.get("cacheDuration"));
                    answer.add(response);
                }
            }
        }
        json(exchange, 200, answer.toString());
    }

    private void visit(HttpExchange exchange) throws IOException {
        String beaconId = query(exchange).get("beaconId");
        if (beaconId == null) {
            json(exchange, 400, "{}");
            return;
        }
        boolean count = !exchange.getRequestURI().getPath().endsWith("/visits");
        int number;
        synchronized (visits) {
            number = visits.getOrDefault(beaconId, 0) + (count ? 1 : 0);
            visits.put(beaconId, number);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("beaconId", beaconId);
        answer.addProperty("visits", number);
        json(exchange, 200, answer.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
