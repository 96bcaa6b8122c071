/*
 * Tells React Native which native modules the SDK provides. createNativeModules builds a list of
 * eight modules, each constructed with the same application context, and it registers no view
 * managers. JavaScript reaches each module by the name its getName returns.
 */
package com.quadelia.trulinco.sdk.modules;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomModulesPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Each call builds new module instances, so per-instance fields such as
        // AzureNotificationModule's registration values do not carry over.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AzureSpeechToTextModule(reactContext));
        modules.add(new AzureNotificationModule(reactContext));
        modules.add(new AppStateModule(reactContext));
        modules.add(new CallkeepHelperModule(reactContext));
        modules.add(new CallNotificationModule(reactContext));
        modules.add(new NotificationModule(reactContext));
        modules.add(new RecaptchaModule(reactContext));
        modules.add(new AppConfigModule(reactContext));
        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // The SDK has no custom native views, so an empty immutable list satisfies the interface.
        return Collections.emptyList();
    }
}
