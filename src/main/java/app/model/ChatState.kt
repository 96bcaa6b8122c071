package app.model

/**
 * The state of a chat's transcript after a sync: whether it is synced and whether older messages remain.
 */
data class ChatState(val isSynced: Boolean, val hasMore: Boolean = false)
