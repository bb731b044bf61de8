package com.Renrivo.android.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in login server's tokens as the other routes check them: HS256 JWTs signed with the
 * login server's key (login.json's signingKey).
 */
final class SignedTokens {

    private SignedTokens() {
    }

    /** The login server's key: login.json's signingKey. */
    static byte[] key() throws IOException {
        return BackendServer.data("login.json").get("signingKey").getAsString().getBytes(StandardCharsets.UTF_8);
    }

    /** The PersonID of a short "Bearer" token signed with the key that has not expired, else null. */
    static String person(byte[] key, String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(key, parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (!"short".equals(claims.get("type").getAsString())
                || claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return claims.get("PersonID").getAsString();
    }

    static String sign(byte[] key, String unsigned) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
