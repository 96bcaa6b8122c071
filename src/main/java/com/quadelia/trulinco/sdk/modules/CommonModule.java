/*
 * Bridge module named "CommonModule" whose methods return fixed results and do no work: the three
 * getters resolve an empty string and setValue resolves true, whatever arguments they receive.
 */
package com.quadelia.trulinco.sdk.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CommonModule extends ReactContextBaseJavaModule {

    private static final String TAG = "CommonModule";

    public CommonModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CommonModule";
    }

    @ReactMethod
    public void getApiKey(Promise promise){
        promise.resolve("");
    }

    @ReactMethod
    public void getApiUrl(String environment, Promise promise){
        promise.resolve("");
    }

    @ReactMethod
    public void getBaseUrl(String environment, Promise promise){
        promise.resolve("");
    }

    @ReactMethod
    public void setValue(String key, String value, Promise promise) {
        promise.resolve(true);
    }
}
