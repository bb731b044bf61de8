package com.Renrivo.android.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the time server: GET /TimeService/v1/utc answers {"utcTime": ms since 1970} by the
 * server's clock, which runs time.json's clock.aheadMillis ahead of the machine's. (The
 * accounts of the logged-in person are LoginRoutes'.)
 */
final class TimeRoutes {

    private TimeRoutes() {
    }

    static void register(BackendServer server) throws IOException {
        long aheadMillis = BackendServer.data("time.json").getAsJsonObject("clock").get("aheadMillis").getAsLong();
        server.route("/TimeService/v1/utc", exchange -> utcTime(exchange, aheadMillis));
    }

    private static void utcTime(HttpExchange exchange, long aheadMillis) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            BackendServer.answer(exchange, 405, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("utcTime", System.currentTimeMillis() + aheadMillis);
        BackendServer.answer(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
