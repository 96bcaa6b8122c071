/*
 * Holds a conversation's settings; serialize returns null only for a missing config, so an empty
 * one still goes through JsonUtils.
 */
package appconfig

import app.json.JsonUtils

/**
 * Settings the app gives a new conversation (name to value); they go to the backend as JSON.
 */
data class ConversationConfig(val values: Map<String, String> = emptyMap()) {
    companion object {
        /** The config as JSON, or null when there is none. */
        fun serialize(config: ConversationConfig?): String? = config?.let { JsonUtils.toJson(it.values) }
    }
}
