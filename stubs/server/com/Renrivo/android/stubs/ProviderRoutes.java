/*
 * Turns the authorization request into a redirect carrying a one-use code, then trades that code,
 * with the client's secret and the same redirect URI, for an ID token of the account in
 * providers.json; codes sit in one map locked between both routes.
 */
package com.Renrivo.android.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google's OAuth 2 servers (the sign-in without Play services, GoogleData), with the
 * clients and the signed-in account in providers.json.
 * <p>
 * GET /o/oauth2/v2/auth?client_id&amp;redirect_uri&amp;response_type=code: the account's consent
 * page, answered at once: a redirect (302) to redirect_uri?code=..., a code issued for that client
 * and redirect; an unknown client or redirect gets redirect_uri?error=... (or 400 without one).
 * POST /token?code&amp;client_id&amp;client_secret&amp;redirect_uri&amp;grant_type=authorization_code:
 * exchanges a code it issued (once) for the account's id_token (an unsigned JWT); else 400
 * {"error": "invalid_grant"} or {"error": "invalid_client"}.
 */
final class ProviderRoutes {

    private final JsonObject google;
    /** The codes issued and not yet exchanged: code to the client id and redirect URI. */
    private final Map<String, String[]> codes = new HashMap<>();

    private ProviderRoutes(JsonObject data) {
        google = data.getAsJsonObject("google");
    }

    static void register(BackendServer server) throws IOException {
        ProviderRoutes routes = new ProviderRoutes(BackendServer.data("providers.json"));
        server.route("/o/oauth2/v2/auth", routes::authorize);
        server.route("/token", routes::token);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private JsonObject client(String clientId) {
        return clientId == null || !google.getAsJsonObject("clients").has(clientId) ? null
                : google.getAsJsonObject("clients").getAsJsonObject(clientId);
    }

    private static boolean allows(JsonObject client, String redirectUri) {
        JsonArray uris = client.getAsJsonArray("redirectUris");
        for (JsonElement uri : uris) {
            if (uri.getAsString().equals(redirectUri)) {
                return true;
            }
        }
        return false;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI());
        String redirectUri = params.get("redirect_uri");
        JsonObject client = client(params.get("client_id"));
        if (!"/o/oauth2/v2/auth".equals(exchange.getRequestURI().getPath()) || redirectUri == null
                || client == null || !allows(client, redirectUri)) {
            BackendServer.answer(exchange, 400, "text/plain", "invalid_request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Unlike Google, which shows a sign-in and consent page first and echoes any state
        // parameter in the redirect, this stub redirects at once and drops state.
        String location;
        if (!"code".equals(params.get("response_type"))) {
            location = redirectUri + "?error=unsupported_response_type";
        } else {
            String code = "4/" + UUID.randomUUID();
            synchronized (codes) {
                codes.put(code, new String[]{params.get("client_id"), redirectUri});
            }
            location = redirectUri + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Location", location);
        BackendServer.answer(exchange, 302, "text/plain", new byte[0]);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI());
        JsonObject client = client(params.get("client_id"));
        if (!"/token".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
            BackendServer.answer(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (client == null || !client.get("secret").getAsString().equals(params.get("client_secret"))) {
            error(exchange, "invalid_client");
            return;
        }
        String[] issued;
        synchronized (codes) {
            issued = codes.remove(params.get("code"));
        }
        if (!"authorization_code".equals(params.get("grant_type")) || issued == null
                || !issued[0].equals(params.get("client_id")) || !issued[1].equals(params.get("redirect_uri"))) {
            error(exchange, "invalid_grant");
            return;
        }
        JsonObject claims = google.getAsJsonObject("account").deepCopy();
        claims.addProperty("iss", "https://accounts.google.com");
        claims.addProperty("aud", issued[0]);
        long now = System.currentTimeMillis() / 1000;
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The ID token is unsigned (alg none, empty signature part), unlike Google's ID tokens,
        // which are signed with RS256.
        String idToken = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        JsonObject body = new JsonObject();
        body.addProperty("access_token", "ya29." + UUID.randomUUID());
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", 3600);
        body.addProperty("id_token", idToken);
        BackendServer.answer(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, String error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        BackendServer.answer(exchange, 400, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
