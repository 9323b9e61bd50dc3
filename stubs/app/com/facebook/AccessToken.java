// Stand-in for the Facebook SDK's access token; see README.
package com.facebook;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The token that a sign-in gives for an account. Its text carries the account, so that the Graph
 * stand-in can tell whom it stands for: Base64 (URL-safe) of "account|random".
 */
public class AccessToken {
    private static final long LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);
    private static AccessToken current;

    private final String token;
    private final long expires;

    public AccessToken(String account) {
        String text = account + "|" + UUID.randomUUID();
        token = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        expires = System.currentTimeMillis() + LIFETIME_MILLIS;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
