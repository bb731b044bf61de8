package com.Renrivo.android.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the login server, the account server and the users' mail servers, with the people
 * of login.json (user name, password, names, ids, accounts, mail servers).
 * <ul>
 * <li>POST /v2/token: with "Basic user:password" or "Bearer token" (a short token, as the login
 * page's web token, or a long token) answers {"token": short JWT, "longToken": long JWT} (a long
 * token renews: it is answered again as it is). The short token's claims name the person
 * (FirstName, LastName, PersonID, TobitUserID) and expire after shortTokenSeconds (per person or
 * overall). A wrong password, or a token this server did not sign, has invalidated or that has
 * expired, is answered 401.</li>
 * <li>DELETE /v2/token with "Bearer token": invalidates that token (401 for one it doesn't know).</li>
 * <li>GET /v2/idtoken: {"idToken": JWT} for a valid short token.</li>
 * <li>GET /AccountService/v1/accounts: the person's accounts.</li>
 * <li>GET /DavidAdministration/WebAccess/all: the person's mail servers, [{davidSiteId, endpoint,
 * serverStatus}], each endpoint on this server (/david/{davidSiteId}/).</li>
 * <li>GET /david/{davidSiteId}/v1.0/me: 200 when the server is one of the person's and online,
 * else 503 (404 for a server that isn't his; one with "reachable": false closes the connection
 * unanswered); .../v1.0/me/Folders/inbox?Select=unreadItemCount:
 * {"unreadItemCount": n}.</li>
 * </ul>
 * Every route but the password login wants a token the server issued and still takes.
 */
final class LoginRoutes {

    private final JsonObject data;
    private final byte[] key;
    /** The tokens issued, by their id (jti), with the person each names; invalidated ones are dropped. */
    private final Map<String, JsonObject> issued = new ConcurrentHashMap<>();

    private LoginRoutes(JsonObject data) {
        this.data = data;
        key = data.get("signingKey").getAsString().getBytes(StandardCharsets.UTF_8);
    }

    static void register(BackendServer server) throws IOException {
        LoginRoutes routes = new LoginRoutes(BackendServer.data("login.json"));
        server.route("/v2/token", routes::token);
        server.route("/v2/idtoken", routes::idToken);
        server.route("/AccountService/v1/accounts", routes::accounts);
        server.route("/DavidAdministration/WebAccess/all", routes::mailServers);
        server.route("/david/", routes::mailServer);
    }

    private void token(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if ("DELETE".equals(exchange.getRequestMethod())) {
            JsonObject claims = bearer(authorization, false);
            if (claims == null) {
                json(exchange, 401, "{}");
                return;
            }
            issued.remove(claims.get("jti").getAsString());
            json(exchange, 200, "{}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            json(exchange, 405, "{}");
            return;
        }
        exchange.getRequestBody().readAllBytes();
        JsonObject person = null;
        String longToken = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            JsonObject candidate = personByName(userAndPassword[0]);
            if (candidate != null && userAndPassword.length == 2
                    && MessageDigest.isEqual(candidate.get("password").getAsString().getBytes(StandardCharsets.UTF_8),
                    userAndPassword[1].getBytes(StandardCharsets.UTF_8))) {
                person = candidate;
            }
        } else {
            JsonObject claims = bearer(authorization, true);
            if (claims != null) {
                person = personById(claims.get("PersonID").getAsString());
                if ("long".equals(claims.get("type").getAsString())) {
                    longToken = authorization.substring(7);
                }
            }
        }
        if (person == null) {
            json(exchange, 401, "{}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", issue(person, "short"));
        answer.addProperty("longToken", longToken != null ? longToken : issue(person, "long"));
        json(exchange, 200, answer.toString());
    }

    private void idToken(HttpExchange exchange) throws IOException {
        JsonObject person = person(exchange);
        if (person == null) {
            json(exchange, 401, "{}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("idToken", issue(person, "id"));
        json(exchange, 200, answer.toString());
    }

    private void accounts(HttpExchange exchange) throws IOException {
        JsonObject person = person(exchange);
        if (person == null) {
            json(exchange, 401, "{}");
            return;
        }
        json(exchange, 200, person.getAsJsonArray("accounts").toString());
    }

    private void mailServers(HttpExchange exchange) throws IOException {
        JsonObject person = person(exchange);
        if (person == null) {
            json(exchange, 401, "{}");
            return;
        }
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JsonArray servers = new JsonArray();
        for (JsonElement element : person.getAsJsonArray("mailServers")) {
            JsonObject server = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("davidSiteId", server.get("davidSiteId").getAsString());
            entry.addProperty("endpoint", self + "/david/" + server.get("davidSiteId").getAsString() + "/");
            entry.addProperty("serverStatus", server.get("serverStatus").getAsInt());
            servers.add(entry);
        }
        json(exchange, 200, servers.toString());
    }

    /** /david/{davidSiteId}/v1.0/me and /david/{davidSiteId}/v1.0/me/Folders/inbox. */
    private void mailServer(HttpExchange exchange) throws IOException {
        JsonObject person = person(exchange);
        if (person == null) {
            json(exchange, 401, "{}");
            return;
        }
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject server = null;
        for (JsonElement element : person.getAsJsonArray("mailServers")) {
            if (parts.length > 2 && element.getAsJsonObject().get("davidSiteId").getAsString().equals(parts[2])) {
                server = element.getAsJsonObject();
            }
        }
        String rest = String.join("/", java.util.Arrays.copyOfRange(parts, Math.min(3, parts.length), parts.length));
        if (server == null || !(rest.equals("v1.0/me") || rest.equals("v1.0/me/Folders/inbox"))) {
            json(exchange, 404, "{}");
            return;
        }
        if (server.has("reachable") && !server.get("reachable").getAsBoolean()) {
            exchange.close();
            return;
        }
        if (!server.get("online").getAsBoolean()) {
            json(exchange, 503, "{}");
            return;
        }
        JsonObject answer = new JsonObject();
        if (rest.equals("v1.0/me")) {
            answer.addProperty("personId", person.get("personId").getAsString());
            answer.addProperty("name", person.get("firstName").getAsString() + " " + person.get("lastName").getAsString());
        } else {
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.contains("Select=unreadItemCount")) {
                answer.addProperty("unreadItemCount", server.get("unreadItemCount").getAsInt());
            }
        }
        json(exchange, 200, answer.toString());
    }

    /** The person of the request's short token, or null when the server doesn't take it. */
    private JsonObject person(HttpExchange exchange) {
        JsonObject claims = bearer(exchange.getRequestHeaders().getFirst("Authorization"), true);
        if (claims == null || !"short".equals(claims.get("type").getAsString())) {
            return null;
        }
        return personById(claims.get("PersonID").getAsString());
    }

    /** The claims of a "Bearer" token this server signed and still takes (and, with checkExpiry, that has not expired). */
    private JsonObject bearer(String authorization, boolean checkExpiry) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String id = claims.get("jti").getAsString();
        if (!issued.containsKey(id)) {
            return null;
        }
        if (checkExpiry && claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return claims;
    }

    private String issue(JsonObject person, String type) {
        long now = System.currentTimeMillis() / 1000;
        long lifetime;
        if ("long".equals(type)) {
            lifetime = data.get("longTokenSeconds").getAsLong();
        } else {
            lifetime = (person.has("shortTokenSeconds") ? person : data).get("shortTokenSeconds").getAsLong();
        }
        JsonObject claims = new JsonObject();
        String id = UUID.randomUUID().toString();
        claims.addProperty("jti", id);
        claims.addProperty("type", type);
        claims.addProperty("PersonID", person.get("personId").getAsString());
        if (!"long".equals(type)) {
            claims.addProperty("FirstName", person.get("firstName").getAsString());
            claims.addProperty("LastName", person.get("lastName").getAsString());
            claims.addProperty("TobitUserID", person.get("tobitUserId").getAsInt());
        }
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + lifetime);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        issued.put(id, person);
        return unsigned + "." + sign(unsigned);
    }

    private String sign(String unsigned) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject personByName(String userName) {
        for (JsonElement element : data.getAsJsonArray("people")) {
            if (element.getAsJsonObject().get("userName").getAsString().equalsIgnoreCase(userName)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject personById(String personId) {
        for (JsonElement element : data.getAsJsonArray("people")) {
            if (element.getAsJsonObject().get("personId").getAsString().equals(personId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        BackendServer.answer(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
