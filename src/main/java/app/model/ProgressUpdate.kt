package app.model

/** How far an upload or download of a message's file has come. */
data class ProgressUpdate(val messageId: String, val transferredBytes: Long, val totalBytes: Long)
