/*
 * Keeps chat attachments under filesDir/attachments and names the files stored there. resolveFile
 * joins a name to a directory, for example one from ChatUtils.getAttachmentDirectory.
 * getAttachmentFile turns such a path, or a path relative to the attachments directory, into a
 * File whose parent directories exist. createFile copies a source file to that spot. getFileName
 * and getFileNameWithTime work out the names used for these files.
 */
package app.support

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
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
        // A relative path is resolved against the attachments directory, so "a/b.png" becomes
        // filesDir/attachments/a/b.png.
        val file = File(path).let { if (it.isAbsolute) it else File(filePath, path) }
        // The boolean from mkdirs is ignored; when the directory already exists it returns false
        // and nothing changes.
        file.parentFile?.mkdirs()
        return file
    }

    /** the attachments directory */
    val filePath: String
        get() = File(ChatUtils.getContext().filesDir, "attachments").path

    /** the name a content or file URI shows for its file */
    fun getFileName(uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            // Only content URIs are looked up. use closes the cursor, and an empty cursor falls
            // through to the path segment.
            ChatUtils.getContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0)
            }
        }
        return uri.lastPathSegment
    }

    /** "name_time.ext": the name of a file stamped with a message's time */
    fun getFileNameWithTime(name: String?, time: Long): String {
        val fileName = name ?: "file"
        val dot = fileName.lastIndexOf('.')
        // "report.pdf" with 42 gives "report_42.pdf". Because dot > 0, ".env" and "notes" both get
        // the stamp at the end: ".env_42" and "notes_42".
        return if (dot > 0) fileName.substring(0, dot) + "_" + time + fileName.substring(dot) else fileName + "_" + time
    }

    /** a copy of the file in the attachments directory under the name, or null without a file */
    fun createFile(source: File?, name: String?): File? {
        if (source == null || name == null) return null
        // An existing file at the target is replaced, and the copy is returned.
        return source.copyTo(getAttachmentFile(name), overwrite = true)
    }
}
