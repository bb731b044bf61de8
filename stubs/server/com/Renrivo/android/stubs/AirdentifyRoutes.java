package com.Renrivo.android.stubs;

import static com.Renrivo.android.stubs.BackendServer.json;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;


/**
 * Stand-in for the account service's airdentify settings (AirdentifyManager), with the people of
 * airdentify.json:
 * <ul>
 * <li>GET /AccountService/v1/airdentify?PersonId=...: {personId, status, range} of that person.</li>
 * <li>PATCH the same with {"range": n}: stores the person's range, answers the new settings.</li>
 * </ul>
 * Both want a short "Bearer" token signed with the login server's key (login.json) that names the
 * same person (401 without one, 403 for another person); a person the data doesn't know answers 404.
 */
final class AirdentifyRoutes {

    private final JsonObject people;
    private final byte[] key;

    private AirdentifyRoutes(JsonObject people) throws IOException {
        this.people = people;
        key = SignedTokens.key();
    }

    static void register(BackendServer server) throws IOException {
        AirdentifyRoutes routes = new AirdentifyRoutes(BackendServer.data("airdentify.json").getAsJsonObject("people"));
        server.route("/AccountService/v1/airdentify", routes::airdentify);
    }

    private synchronized void airdentify(HttpExchange exchange) throws IOException {
        String person = SignedTokens.person(key, exchange.getRequestHeaders().getFirst("Authorization"));
        if (person == null) {
            json(exchange, 401, "{}");
            return;
        }
        String personId = query(exchange, "PersonId");
        if (!person.equals(personId)) {
            json(exchange, 403, "{}");
            return;
        }
        if (!people.has(personId)) {
            json(exchange, 404, "{}");
            return;
        }
        JsonObject settings = people.getAsJsonObject(personId);
        if ("PATCH".equals(exchange.getRequestMethod())) {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            settings.addProperty("range", request.get("range").getAsInt());
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            json(exchange, 405, "{}");
            return;
        }
        JsonObject answer = settings.deepCopy();
        answer.addProperty("personId", personId);
        json(exchange, 200, answer.toString());
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
