package app.support

import java.io.File

/**
 * Where the chat's attachments are kept on this device: under the app's files directory, one
 * directory per message.
 */
object AttachmentHelper {

    /** a file name inside a directory (a full path, or one relative to the attachments directory) */
    fun resolveFile(name: String, dir: String): String = File(dir, name).path

    /** the file for a path from [resolveFile]; its directory is created if missing */
    fun getAttachmentFile(path: String): File {
        val file = File(path).let { if (it.isAbsolute) it else File(File(ChatUtils.getContext().filesDir, "attachments"), path) }
        file.parentFile?.mkdirs()
        return file
    }
}
