/*
 * An empty React Native native module, reachable from JavaScript only by the name getName returns,
 * with no methods to call.
 */
package com.quadelia.trulinco.sdk.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NotificationModule extends ReactContextBaseJavaModule {

    public NotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NotificationModule";
    }
}
