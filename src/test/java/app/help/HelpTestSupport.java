/*
 * Shared setup for the help screen tests. It starts the backend server, writes the server's URL
 * and app id into the SDK preferences, and waits on conditions by running Robolectric's main
 * looper in short steps.
 */
package app.help;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import org.robolectric.Robolectric;

import app.config.ChatConfig;
import backend.BackendServer;

/**
 * Starts the backend stand-in and points the SDK's settings at it.
 */
public final class HelpTestSupport {
    private HelpTestSupport() {
    }

    /**
     * Android creates the manifest's provider when the app starts; Robolectric leaves that to the
     * host.
     */
    public static BackendServer startBackend() throws Exception {
        Robolectric.setupContentProvider(MobilistenInitProvider.class);
        BackendServer server = BackendServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL and app id are in place before any activity
        // reads them.
        context.getSharedPreferences(ChatConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getUrl())
                .putString("app_id", server.getData().get("app_id").getAsString())
                .commit();
        return server;
    }

    /**
     * Runs the main looper until the condition holds (background fetches post back to it).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A 60-second wall-clock deadline, matching the error message; looper time advances
        // separately through idleFor.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // the clock moves too: a message that another thread posted between two tests may be
            // due later than this test's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                // lets the next frames lay out what changed
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 60 s");
            }
            // Sleeping in real time gives background fetch threads a chance to post their results
            // before the next pass.
            Thread.sleep(20);
        }
    }
}
