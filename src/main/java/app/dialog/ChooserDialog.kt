/*
 * Builds a confirmation dialog that lists the logs one per line and wires both buttons to the same
 * listener, which tells them apart by the button argument.
 */
package app.dialog

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.R

/** Asks whether to send the listed logs; both buttons go to [listener] (BUTTON_POSITIVE sends, BUTTON_NEGATIVE does not). */
class ChooserDialog(private val activity: Activity?, private val listener: DialogInterface.OnClickListener) {
    private var logs: ArrayList<String> = ArrayList()

    fun setLogs(logs: ArrayList<String>) {
        this.logs = logs
    }

    fun show(): AlertDialog? {
        // Without an activity, no dialog is built and null is returned.
        val activity = activity ?: return null
        return AlertDialog.Builder(activity)
            .setTitle(R.string.siq_send_logs_title)
            .setMessage(logs.joinToString("\n"))
            .setPositiveButton(R.string.siq_send, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .show()
    }
}
