/*
 * Registers a React Native native module with no methods; getName supplies the name JavaScript
 * uses for it, unique among registered modules.
 */
package com.quadelia.trulinco.sdk.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class CallkeepHelperModule extends ReactContextBaseJavaModule {

    public CallkeepHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CallkeepHelperModule";
    }
}
