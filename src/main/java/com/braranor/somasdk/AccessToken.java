/*
 * Holds a token string with its expiry, plus one process-wide current token kept in a volatile
 * static field, so a token set on one thread is seen by readers on other threads.
 */
package com.braranor.somasdk;

import java.util.Date;

public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    /**
     * True only once now is strictly after expires, so at the exact expiry instant the token still
     * counts as valid.
     */
    public boolean isExpired() {
        return new Date().after(expires);
    }
}
