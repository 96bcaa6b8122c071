/*
 * An empty React Native native module: it exposes no methods, and JavaScript looks it up by the
 * name getName returns.
 */
package com.quadelia.trulinco.sdk.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AppStateModule extends ReactContextBaseJavaModule {

    public AppStateModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppStateModule";
    }
}
