/*
 * Exposes app configuration to React Native JavaScript through bridge methods that return
 * promises. Most values come from native methods backed by the "keys" library, and each bridge
 * method of the same name resolves that native result. getPlayToken turns a Base64 nonce into a
 * Play Integrity token asynchronously. getString and setValue read and write through LocalStorage,
 * and isPhoneLocked reports the lock screen state.
 */
package com.quadelia.trulinco.sdk.modules;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.quadelia.trulinco.sdk.utils.LocalStorage;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigModule extends ReactContextBaseJavaModule {

    private static final String TAG = "AppConfigModule";
    private boolean isInBackground;
    private static ExecutorService s_executorService = Executors.newCachedThreadPool();
    private final LocalStorage localStorage;
    private Context reactContext;



    public AppConfigModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.localStorage = new LocalStorage(reactContext);
    }

    @Override
    public String getName() {
        return "AppConfigModule";
    }

    static {
        // Runs once when the class loads, before any native getter can be called; if the library
        // cannot be loaded, class initialization fails and the module cannot be constructed.
        System.loadLibrary("keys");
    }

    public native String getGoogleApiKey();

    public native String getAzureApiKey();

    public native String getAzureRegion();

    public native String getRecaptchaKey();

    public native String getBaseUrl();

    public native String getApiUrl();

    public native String getApiKey();

    public native String getLoginPath();

    public native String getSecuredKey();

    private String getSecureRandomKey(String key, int length) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey secretKey = keyGenerator.generateKey();
            return secretKey.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return getApiKey(); // Return default value in case of error
        }
    }

    /**
     * This Promise overload is the one the bridge exposes; it resolves synchronously with the
     * native value.
     */
    @ReactMethod
    public void getApiKey(Promise promise) {
        promise.resolve(getApiKey());
    }

    @ReactMethod
    public void getApiUrl(Promise promise) {
        promise.resolve(getApiUrl());
    }

    @ReactMethod
    public void getAzureApiKey(Promise promise) {
        promise.resolve(getAzureApiKey());
    }

    @ReactMethod
    public void getAzureRegion(Promise promise) {
        promise.resolve(getAzureRegion());
    }

    @ReactMethod
    public void getBaseUrl(Promise promise) {
        promise.resolve(getBaseUrl());
    }

    @ReactMethod
    public void getGoogleApiKey(Promise promise) { promise.resolve(getGoogleApiKey()); }

    @ReactMethod
    public void getLoginPath(Promise promise) {
        promise.resolve(getLoginPath());
    }

    /**
     * Resolves with a Play Integrity token bound to the given nonce, or rejects if the nonce
     * cannot be decoded or the token request fails.
     */
    @ReactMethod
    public void getPlayToken(String nonceToken, Promise promise) {
        final String nonce;
        try {
            // Re-encodes the caller's standard Base64 as URL-safe Base64 with no padding and no
            // line wraps; for example "ab+/cQ==" decodes to four bytes and comes back as "ab-_cQ".
            byte[] textToBytes = Base64.decode(nonceToken, Base64.DEFAULT);
            byte[] encodedBytes = Base64.encode(textToBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            nonce = new String(encodedBytes);
        } catch (Exception e) {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, so the promise
            // is rejected and no integrity request is made.
            promise.reject(e);
            return;
        }

        IntegrityManager integrityManager = IntegrityManagerFactory.create(reactContext.getApplicationContext());
        Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
                IntegrityTokenRequest.builder()
                        .setNonce(nonce)
                        .build());

        // Both listeners run after this method has returned, and only they settle the promise.
        integrityTokenResponse
                .addOnSuccessListener(response -> {
                    String token = response.token();
                    JSONObject nonceTokenData = new JSONObject();

                    try {
                        nonceTokenData.put("token", token);
                        nonceTokenData.put("nonce", nonce);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }

                    // Only the raw token string reaches JavaScript, because the caller already has
                    // the nonce.
                    promise.resolve(token);
                })
                .addOnFailureListener(e -> {
                    promise.reject(e);
                    e.printStackTrace();
                });
    }

    @ReactMethod
    public void getRecaptchaKey(Promise promise) {
        promise.resolve(getRecaptchaKey());
    }

    @ReactMethod
    public void getSecuredKey(Promise promise) {
        promise.resolve(getSecuredKey());
    }

    /**
     * Resolves with the value LocalStorage holds for the key, passed through unchanged.
     */
    @ReactMethod
    public void getString(String key, Promise promise) {
        promise.resolve(localStorage.getString(key));
    }

    @ReactMethod
    public void isPhoneLocked(Promise promise) {
        Application context = (Application) getReactApplicationContext().getApplicationContext();
        KeyguardManager myKM = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the lock screen restricts input, so a locked
        // device resolves true and any other state resolves false.
        if( myKM.inKeyguardRestrictedInputMode()) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setValue(String key, String value, Promise promise) {
        // An exception from LocalStorage becomes a rejection rather than escaping the bridge call;
        // a successful store always resolves true.
        try {
            localStorage.setString(key, value);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


}
