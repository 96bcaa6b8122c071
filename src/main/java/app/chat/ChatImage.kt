package app.chat

import java.io.File

/** An image message of a chat with its downloaded file, as the image viewer pages through them. */
data class ChatImage(
    val imageid: String,
    val file: File?,
    val fileName: String?,
    val time: Long,
    val displayName: String?
)
