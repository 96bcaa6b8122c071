/*
 * Logs key=value pairs at debug level under TAG. It checks the debug flag on every call.
 */
package logging

import android.app.Application
import android.util.Log
import configuration.ConfigurationRepository

/**
 * Writes debug information to the Android log when the configuration allows it.
 */
class LogRepository(private val configurationRepository: ConfigurationRepository) {
    fun log(vararg pairs: Pair<String, Any?>) {
        if (configurationRepository.isDebugLoggingEnabled()) {
            // For example, log("a" to 1, "b" to null) writes "a=1, b=null".
            Log.d(TAG, pairs.joinToString(", ") { "${it.first}=${it.second}" })
        }
    }

    companion object {
        const val TAG = "ChatDebug"

        fun create(application: Application) = LogRepository(ConfigurationRepository())
    }
}
