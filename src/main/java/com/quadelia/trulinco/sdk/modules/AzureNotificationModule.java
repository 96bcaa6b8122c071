/*
 * Registers the device with an Azure Notification Hub when JavaScript asks. register copies the
 * hub name, connection string, device token and user id from the params map into fields. It then
 * registers the token under one tag derived from the user id and resolves with the registration
 * id. Any failure resolves false instead of rejecting, and a short toast is shown in every
 * outcome.
 */
package com.quadelia.trulinco.sdk.modules;

import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AzureNotificationModule extends ReactContextBaseJavaModule {

    private static final String TAG = AzureNotificationModule.class.getSimpleName();
    private static ExecutorService s_executorService = Executors.newCachedThreadPool();

    private String hubName;
    private String token;
    private String connectionString;
    private int userId;

    public AzureNotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AzureNotificationModule";
    }

    @ReactMethod
    private void sendEvent(ReactContext context, String eventName, String params) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    private interface OnTaskCompletedListener<T>  {
        void onCompleted(T result);
    }

    /**
     * Blocks on the future on a pooled thread instead of the caller's, then passes the result to
     * the listener; an exception from get or from the listener ends that pooled task and reaches
     * no caller, because the returned Future is discarded.
     */
    private <T> void setOnTaskCompletedListener(Future<T> future, OnTaskCompletedListener<T> listener) {
        s_executorService.submit(() -> {
            listener.onCompleted(future.get());
            return null;
        });
    }

    @ReactMethod
    public void register(ReadableMap params, Promise promise) {
        // These are stored on the module, so each call overwrites the values from the previous
        // registration.
        hubName = params.getString("hubName");
        connectionString = params.getString("connectionString");
        token = params.getString("token");
        userId = params.getInt("userId");

        Log.d(TAG, "Azure notification register Params: " + params.getString("hubName") + "\n" + params.getInt("userId"));
        NotificationHub hub;
        try{
            hub = new NotificationHub(hubName, connectionString, getReactApplicationContext());
            // One tag per device: a userId of 42 produces the tag "UserId:42".
            String[] tags = { "UserId:" + userId};
            try {
                Registration registration = hub.register(token, tags);
                String notificationId = registration.getRegistrationId();
                Toast.makeText(getReactApplicationContext(), "Registered", Toast.LENGTH_SHORT).show();
                promise.resolve(notificationId);
            } catch (Exception e) {
                Toast.makeText(getReactApplicationContext(), "Not Registered", Toast.LENGTH_SHORT).show();
                promise.resolve(false);
                e.printStackTrace();
            }
        } catch (Exception ex){
            Toast.makeText(getReactApplicationContext(), "Error Register", Toast.LENGTH_SHORT).show();
            promise.resolve(false);
            ex.printStackTrace();
        }
    }
}
