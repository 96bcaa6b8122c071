/*
 * A React Native native module with nothing exposed to JavaScript; only its registered name, from
 * getName, which JavaScript uses to find it.
 */
package com.quadelia.trulinco.sdk.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class CallNotificationModule extends ReactContextBaseJavaModule {

    public CallNotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CallNotificationModule";
    }
}
