package com.Renrivo.android.stubs;

import static com.Renrivo.android.stubs.BackendServer.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the bike control's online auth (BikeOnlineAuthFactory), with the bikes of bikes.json:
 * POST /BikeControl/v1/auth {"authType", "bikeId", "body"} answers {bikeType, bikeUserKeyId, bikeKey}
 * of that bike to a person who may ride it. It wants a short "Bearer" token signed with the login
 * server's key (401 without one); a bike it doesn't know answers 404, another person's bike 403.
 */
final class BikeRoutes {

    private final JsonObject bikes;
    private final byte[] key;

    private BikeRoutes(JsonObject bikes) throws IOException {
        this.bikes = bikes;
        key = SignedTokens.key();
    }

    static void register(BackendServer server) throws IOException {
        BikeRoutes routes = new BikeRoutes(BackendServer.data("bikes.json").getAsJsonObject("bikes"));
        server.route("/BikeControl/v1/auth", routes::auth);
    }

    private void auth(HttpExchange exchange) throws IOException {
        String person = SignedTokens.person(key, exchange.getRequestHeaders().getFirst("Authorization"));
        if (person == null) {
            json(exchange, 401, "{}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            json(exchange, 405, "{}");
            return;
        }
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement bikeId = request.get("bikeId");
        if (bikeId == null || bikeId.isJsonNull() || !bikes.has(bikeId.getAsString())) {
            json(exchange, 404, "{}");
            return;
        }
        JsonObject bike = bikes.getAsJsonObject(bikeId.getAsString());
        if (!bike.getAsJsonArray("riders").contains(new JsonPrimitive(person))) {
            json(exchange, 403, "{}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("bikeType", bike.get("type"));
        answer.add("bikeUserKeyId", bike.get("userKeyId"));
        answer.add("bikeKey", bike.get("key"));
        json(exchange, 200, answer.toString());
    }
}
