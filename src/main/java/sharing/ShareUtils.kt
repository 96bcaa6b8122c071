package sharing

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

object ShareUtils {
    /** The authority of the FileProvider declared in the manifest. */
    fun authority(context: Context) = context.packageName + ".siqfileprovider"

    private fun mimeOf(name: String, mime: String?): String =
        mime ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.').lowercase()) ?: "image/*"

    /** Offers the file to other apps; [name] (a file name or just its extension) gives the type when [mime] is null. */
    @JvmStatic
    fun shareFile(context: Context, name: String, mime: String?, file: File?) {
        if (file == null || !file.exists()) return
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeOf(name, mime))
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority(context), file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK allows starting the chooser from a context that is not an activity.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Copies the file into the public Downloads folder under [fileName] and has the media scanner index it. */
    @JvmStatic
    fun saveFile(context: Context, mime: String?, fileName: String, file: File?) {
        if (file == null || !file.exists()) return
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Creates the folder if it does not exist.
        dir.mkdirs()
        // An empty name falls back to the source file's name; an existing file of that name is
        // overwritten.
        val target = file.copyTo(File(dir, fileName.ifEmpty { file.name }), overwrite = true)
        // Scanning makes the copy visible to apps that browse media.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeOf(target.name, mime)), null)
        Toast.makeText(context, target.name, Toast.LENGTH_SHORT).show()
    }
}
