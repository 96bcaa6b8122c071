/*
 * Works out the backend base URL afresh on every call. The string resource server_url is read
 * first and serves as the default. It is replaced by the "server_url" setting whenever the
 * preferences exist and hold that key.
 */
package app.net;

import android.app.Application;
import android.content.SharedPreferences;

import app.config.ChatConfig;
import app.res.R;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

/**
 * Where the SDK's backend is: the "server_url" setting, or else the string resource server_url.
 */
public class ServerUrls {

    /**
     * Scheme and host (and port), without a trailing slash.
     */
    public static String getBaseUrl() {
        Application application = MobilistenInitProvider.getApplication();
        String url = application.getString(R.string.server_url);
        SharedPreferences preferences = ChatConfig.getPreferences();
        if (preferences != null) {
            url = preferences.getString("server_url", url);
        }
        return url;
    }
}
