package configuration

import android.content.pm.ApplicationInfo
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * The SDK's run-time configuration, read from the host application.
 */
class ConfigurationRepository {
    /** Debug information is logged only in a debuggable build of the app. */
    fun isDebugLoggingEnabled(): Boolean =
        MobilistenInitProvider.getApplication()?.applicationInfo?.let { it.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } ?: false
}
