package com.google.android.play.core.integrity;

/**
 * Stand-in for Google Play Integrity's IntegrityTokenResponse: holds the token.
 */
public class IntegrityTokenResponse {

    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
