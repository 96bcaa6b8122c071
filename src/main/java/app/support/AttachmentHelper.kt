package app.support

import android.net.Uri
import android.provider.OpenableColumns
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File

/**
 * Where the SDK keeps attachment files: the directory "attachments" in the app's files.
 */
object AttachmentHelper {

    @JvmStatic
    val filePath: String
        get() = File(MobilistenInitProvider.getApplication()!!.filesDir, "attachments").apply { mkdirs() }.path

    /**
     * The file at a path, or of a name in the attachments directory; its directory is made.
     */
    @JvmStatic
    fun getFile(path: String?): File {
        val file = File(filePath).resolve(path ?: "")
        file.parentFile?.mkdirs()
        return file
    }

    /**
     * The path of an attachment name in a directory (a path, or a name under the attachments directory).
     */
    @JvmStatic
    fun getFileKey(name: String, directory: String): String = File(filePath).resolve(directory).resolve(name).path

    /**
     * The display name the content resolver gives the uri, or else its last path segment.
     */
    @JvmStatic
    fun getFileName(uri: Uri?): String? {
        if (uri == null) return null
        MobilistenInitProvider.getApplication()?.contentResolver
            ?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0)
            }
        return uri.lastPathSegment
    }

    /**
     * The name prefixed with a time, so that files of the same name do not collide.
     */
    @JvmStatic
    fun getFileNameWithTime(name: String?, time: Long): String = "${time}_$name"

    /**
     * A copy of the file under the name in the attachments directory; null without a source file.
     */
    @JvmStatic
    fun createFile(source: File?, name: String?): File? {
        if (source == null || name == null) return null
        return source.copyTo(getFile(name), overwrite = true)
    }
}
