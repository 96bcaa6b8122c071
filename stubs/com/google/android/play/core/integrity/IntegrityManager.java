package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for Google Play Integrity's IntegrityManager. Instead of asking Google Play for a
 * verdict, it answers through a real play-services Task with a local token: the URL-safe Base64
 * of the request details (nonce, package, time) and of their SHA-256 digest, joined by ".".
 */
public class IntegrityManager {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        try {
            JSONObject details = new JSONObject()
                    .put("nonce", request.nonce())
                    .put("requestPackageName", packageName)
                    .put("timestampMillis", System.currentTimeMillis());
            byte[] payload = new JSONObject().put("requestDetails", details).toString().getBytes(StandardCharsets.UTF_8);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
            String token = Base64.encodeToString(payload, FLAGS) + "." + Base64.encodeToString(digest, FLAGS);
            return Tasks.forResult(new IntegrityTokenResponse(token));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
