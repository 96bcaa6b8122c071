package app.model

/** What a sent file is: a picked or camera file, or the app's log file sent on request. */
enum class AttachmentType { File, AppLogs }
