/*
 * A React Native native module without methods; JavaScript finds it under the name from getName,
 * which registered modules must not share.
 */
package com.quadelia.trulinco.sdk.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RecaptchaModule extends ReactContextBaseJavaModule {

    public RecaptchaModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RecaptchaModule";
    }
}
