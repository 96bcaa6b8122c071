/*
 * Shows an alert dialog built on a custom inflated layout, and works out which theme mode that
 * dialog should use. show gets its builder from createBuilder, which wraps the context in
 * ThemeContext with the mode from getThemeMode. getThemeMode follows the system night setting only
 * when a chat session exists and the stored SYNC_WITH_OS preference, which defaults to true, is
 * on. Any exception thrown while building or showing the dialog is caught and logged instead of
 * reaching the caller.
 */
package dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.ChatSession
import app.res.R
import chat.ThemeModes
import com.zoho.livechat.android.provider.MobilistenInitProvider
import app.config.ChatConfig
import app.support.ChatUtils
import app.support.ColorUtils
import theme.ThemeContext
import app.util.AppUtils
import app.shape.ShapeUtils

object MessageDialog {

    fun show(
        activity: Activity,
        title: CharSequence,
        message: CharSequence? = null,
        buttonText: String? = null,
        buttonListener: DialogInterface.OnClickListener? = null,
        secondaryText: String? = null,
        secondaryListener: DialogInterface.OnClickListener? = null,
        cancelListener: DialogInterface.OnCancelListener? = null
    ) {
        // Any failure from inflation through show() goes to ChatUtils.logException, so the caller
        // gets no exception and no dialog.
        kotlin.runCatching {
            val alertDialogBuilder = createBuilder(activity)

            // A null or empty message leaves the builder without a message.
            if (message?.isNotEmpty() == true) {
                alertDialogBuilder.setMessage(message)
            }
            if (cancelListener != null) {
                alertDialogBuilder.setOnCancelListener(cancelListener)
            }

            var dialogView = activity.layoutInflater.inflate(R.layout.message_dialog, null)

            val messageTextView = dialogView?.findViewById<TextView>(R.id.message_text)
            val positiveTextView = dialogView?.findViewById<TextView>(R.id.positive_button)

            if(messageTextView != null) {
                messageTextView.typeface = ChatConfig.getRegularTypeface()
                messageTextView.movementMethod = LinkMovementMethod.getInstance()
            }

            // The title, not the message, is written into the layout's message_text view; an empty
            // title leaves that view's text as inflated.
            if (title.isNotEmpty() && messageTextView != null) {
                messageTextView.text = title
            }

            positiveTextView?.text = buttonText

            // The button background uses button_color, with a second copy at alpha 30 passed as
            // bg_alpha.
            positiveTextView?.let { view ->
                ShapeUtils.applyBackground(view, ColorUtils.getColor(view.context, R.color.button_color),
                    bg_alpha = ColorUtils.withAlpha(ColorUtils.getColor(view.context, R.color.button_color), 30))
            }

            alertDialogBuilder.setView(dialogView)
            val alertDialog = alertDialogBuilder.create()
            alertDialog?.window?.setBackgroundDrawableResource(R.drawable.dialog_background)

            // Stays null until the dialog is shown; the OnShowListener fills it so the click
            // handler can pass the dialog to buttonListener.
            var dialog: DialogInterface? = null
            alertDialog?.setOnShowListener {
                dialog = it
            }

            // The click only calls buttonListener with BUTTON_POSITIVE and does not dismiss the
            // dialog itself.
            positiveTextView?.setOnClickListener {
                buttonListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            }
            alertDialog?.show()
        }.onFailure {
            ChatUtils.logException(it)
        }

    }

    @JvmStatic
    fun createBuilder(context: Context): AlertDialog.Builder {
        return AlertDialog.Builder(ThemeContext(context, getThemeMode()))
    }


    @JvmStatic
    fun getThemeMode(): Int {
        var themeMode = ThemeModes.DEFAULT
        // Without a chat session the mode stays DEFAULT and preferences are not read.
        ChatSession.getInstance() ?: return themeMode

        ChatConfig.getPreferences()?.run {
            // Follow the system night mode when syncing with the OS is enabled
            if (getBoolean("SYNC_WITH_OS", true)) {
                val context = MobilistenInitProvider.getApplication()
                if (AppUtils.isNotNull(context)) {
                    // Only the night bits of uiMode are compared, so an undefined night mode
                    // matches neither branch and the mode stays DEFAULT.
                    when (context!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                        Configuration.UI_MODE_NIGHT_YES -> {
                            themeMode = ThemeModes.DARK
                        }
                        Configuration.UI_MODE_NIGHT_NO -> {
                            themeMode = ThemeModes.LIGHT
                        }
                    }
                }
            }
        }
        return themeMode
    }
}
