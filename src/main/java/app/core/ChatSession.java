/*
 * Keeps one session per process: start wipes the fetch state and the cached chats, creates a fresh
 * session around the Application and registers it for activity callbacks. From then on
 * getCurrentActivity names the last resumed activity that has not been destroyed, and
 * getApplicationManager hands out the Application as a Context. Only the resumed and destroyed
 * callbacks keep state; the others do nothing.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.support.FetchStateUtils;

import com.zoho.livechat.android.provider.ChatDataProvider;

/**
 * The SDK's session: started with the Application (by MobilistenInitProvider, once a process),
 * it knows the activity in front. A new session forgets the fetch state and chats of the last.
 */
public class ChatSession implements Application.ActivityLifecycleCallbacks {
    /**
     * Assigned only inside the synchronized start; getInstance and getApplicationManager read it
     * without locking.
     */
    private static ChatSession instance;

    private final ApplicationManager applicationManager;
    private Activity currentActivity;

    private ChatSession(Application application) {
        applicationManager = new ApplicationManager(application);
    }

    public static synchronized void start(Application application) {
        // Both clears run before the new session exists, so nothing from the last session's chats
        // reaches the new one.
        FetchStateUtils.reset();
        ChatDataProvider.INSTANCE.clearChats();
        instance = new ChatSession(application);
        application.registerActivityLifecycleCallbacks(instance);
    }

    /**
     * Null until the session is started.
     */
    public static ChatSession getInstance() {
        return instance;
    }

    public static ApplicationManager getApplicationManager() {
        return instance == null ? null : instance.applicationManager;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Pausing or stopping does not clear this field, so the current activity may already be in
        // the background.
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity is cleared: if A opens B, B resumes, and A is destroyed
        // afterwards, B stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * The application the SDK runs in.
     */
    public static class ApplicationManager {
        private final Application application;

        ApplicationManager(Application application) {
            this.application = application;
        }

        public Context getContext() {
            return application;
        }

        /**
         * The settings the app gives new conversations: none here.
         */
        public appconfig.ConversationConfig getConversationConfig() {
            return null;
        }
    }
}
