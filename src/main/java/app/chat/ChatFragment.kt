package app.chat

import android.content.Intent
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import app.form.SalesIQChat
import app.json.GsonFactory
import app.res.StringRes
import app.status.StatusCodes
import app.support.ChatUtils
import app.support.ColorUtils
import app.support.FetchStateUtils
import app.trigger.TriggerStore
import app.util.AppUtils
import com.google.gson.Gson
import com.zoho.livechat.android.provider.a_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import app.support.AttachmentHelper
import app.support.LayoutDirectionUtils
import app.support.SessionManager
import app.core.SdkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.time.ChatClock
import app.model.ChatMessage
import java.io.File
import java.io.InputStream
import java.util.ArrayList
import java.util.Comparator
import app.dialog.ChooserDialog
import app.help.BaseHelpFragment

class ChatFragment : BaseHelpFragment() {

	private val gson: Gson by lazy { GsonFactory.create() }

    // Newest message first
    internal class MessageTimeComparator : Comparator<ChatMessage?> {
        /**
         * Arguments are swapped, so later times sort first: times 5 and 9 give compareValues(9, 5)
         * = 1, placing 9 ahead. A null message or null time sorts after all timed messages.
         */
        override fun compare(o1: ChatMessage?, o2: ChatMessage?): Int =
            compareValues(o2?.time, o1?.time)
    }

    internal class LinkSpan(link: String?) : ClickableSpan() {
        val link: String? = link
        override fun onClick(textView: View) {
            ChatUtils.openUrl(link)
        }

        /**
         * The colour and underline are set after the super call so they override the link styling
         * it applies.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Work runs on the main thread and hops to IO only for URI and file access, returning to
        // main for UI calls.
        CoroutineScope(Dispatchers.Main).launch {
            when (requestCode) {
                // Request code 0 is the file picker result.
                0 -> if (resultCode == Activity.RESULT_OK) {
                    withContext(Dispatchers.IO) {
                        val uri = data?.data
                        val mimeType = LayoutDirectionUtils.FileType.getMimeType(uri)
                        val fileName = AttachmentHelper.getFileName(uri)
                        try {
                            var fileSize: Long = 0
                            if (uri != null) {
                                fileSize = getUriSize(uri)
                            }
                            // Both bounds are enforced: an empty file, a null URI (size stays 0)
                            // and a file of 50,000,000 bytes or more all show the dialog instead
                            // of uploading. A 49,999,999-byte file passes.
                            if (fileSize > 0L && fileSize < 50000000L) {
                                val inputStream: InputStream? = openInputStream(uri)
                                withContext(Dispatchers.Main) {
                                    uploadStream(fileName, mimeType, inputStream, if (uri != null) getUriSize(uri) else 0L)
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    showDialogWithListener { dialog, _ ->
                                        dialog?.dismiss()
                                        refreshChat()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            ChatUtils.logException(e)
                        }
                    }
                }
                // Request code 1 is the camera result and only runs when a capture URI is set.
                1 -> if (resultCode == Activity.RESULT_OK && AppUtils.isNotNullOrEmpty(
                        SessionManager.cameraUri
                    )
                ) {
                    // The content resolver is notified of the capture before the file is resolved
                    // and scanned.
                    activity?.contentResolver?.notifyChange(SessionManager.cameraUri, null)
                    val imageFile: File? = withContext(Dispatchers.IO) {
                        // From API 24 the file is looked up by name through AttachmentHelper.
                        // Older versions treat the URI path as a file path, giving null when it
                        // has no path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            AttachmentHelper.getFile(AttachmentHelper.getFileName(SessionManager.cameraUri))
                        } else {
                            SessionManager.cameraUri.path?.let { File(it) }
                        }
                    }
                    // Let the media scanner pick up the captured photo
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(imageFile?.absolutePath),
                        null
                    ) { _, _ -> }
                    try {
                        val mimeType = LayoutDirectionUtils.FileType.getMimeType(SessionManager.cameraUri)
                        val messageTime = ChatClock.now()
                        val fileName = imageFile?.name
                        var fileSize = 0L
                        var copiedFile: File? = null
                        withContext(Dispatchers.IO) {
                            // The copy is named with the message time, so two captures of the same
                            // name do not collide.
                            copiedFile = AttachmentHelper.createFile(
                                imageFile,
                                AttachmentHelper.getFileNameWithTime(fileName, messageTime)
                            )
                            fileSize = copiedFile?.length() ?: 0L
                        }
                        // Only the upper bound applies here, so a zero-length copy still reaches
                        // the upload branch.
                        if (fileSize < 50000000L) {
                            // Every branch calls handleMainTimeout. The three non-upload branches
                            // also restore the input after showing their notice.
                            if (salesIQChat == null) {
                                showStatusText(getString(StringRes.selectFileQuestion))
                                restoreEditTextAfterError()
                                handleMainTimeout()
                            } else if (salesIQChat?.status == 7) {
                                showEndedChatInfo(getString(StringRes.selectFileQuestion))
                                restoreEditTextAfterError()
                                handleMainTimeout()
                            } else if (salesIQChat?.status == 6) {
                                showResolvedChatInfo(getString(StringRes.selectFileQuestion))
                                restoreEditTextAfterError()
                                handleMainTimeout()
                            } else {
                                handleMainTimeout()
                                uploadFile(
                                    file = copiedFile,
                                    mimeType = mimeType,
                                    fileSize = fileSize,
                                    fileName = fileName,
                                    messageTime = messageTime
                                )
                            }
                        } else {
                            // The oversized copy is removed, so rejected captures leave no file
                            // behind.
                            copiedFile?.delete()
                            Toast.makeText(
                                SdkState.getApplicationManager()?.context,
                                StringRes.fileTooLarge,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        ChatUtils.logException(e)
                    }
                }
                // This requires API 23 or later and a granted storage permission. Otherwise it
                // falls through to the request below.
                301 -> if (AppUtils.isNotNullOrEmpty(activity) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    try {
                        // The chooser uses request code 0, the code the picker branch above
                        // handles.
                        activity?.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                    }
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    FetchStateUtils.requestPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                }
                302 -> if (AppUtils.isNotNullOrEmpty(activity) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    captureImageFromCamera()
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    FetchStateUtils.requestPermission(
                        Manifest.permission.CAMERA
                    )
                }
            }
        }
    }

    private fun showRequestLogDialog(logs: ArrayList<String>) {
        CoroutineScope(Dispatchers.Main).launch {
            val chooserDialog = ChooserDialog(activity) { dialog, which ->
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss()
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Logs are sent only when both chatId and sessionId are non-empty, which the
                    // `!!` calls below rely on. The dialog is dismissed either way.
                    if (AppUtils.isNotNullOrEmpty(salesIQChat?.chatId) && AppUtils.isNotNullOrEmpty(salesIQChat?.sessionId)) {
                        chatViewModel.sendLogs(
                            salesIQChat?.chatId!!,
                            salesIQChat?.visitorId,
                            salesIQChat?.sessionId!!,
                            logs
                        )
                    }
                    dialog.dismiss()
                }
            }
            chooserDialog.setLogs(logs)
            chooserDialog.show()
        }
    }

	// Orders messages newest first
	private class ChatMessageTimeComparator : Comparator<ChatMessage?> {
		override fun compare(o1: ChatMessage?, o2: ChatMessage?): Int {
			val mt2 = o2?.messageTime
			val mt1 = o1?.messageTime
			// Arguments are swapped to sort newest first. compareValues ranks null lowest, so
			// messages with no time, and null messages, sort last.
			return compareValues(mt2, mt1)
		}
	}

	private suspend fun sendMessage(
		isValid: Boolean,
		isUserMessage: Boolean,
		message: String?,
		errorMessage: String?
	) {
		// An invalid send only shows the error toast; the draft and the input field stay as they
		// are.
		if (!isValid) {
			Toast.makeText(this.context, errorMessage, Toast.LENGTH_SHORT).show()
			return
		}
		var text = message
		salesIQChat?.setDraft("")
		var isNewMessage = true
		var messageTime: Long? = null
		if (isUserMessage && ChatUtils.isEnabled(FetchStateUtils.getState())) {
			if (AppUtils.isNotNull(salesIQChat?.getPendingMessage())) {
				// When a pending message exists, the typed text is added as its own message first.
				// The pending message is then sent as the text, flagged not new and stamped with
				// that message's time.
				if (!salesIQChat?.getPendingMessage().isNullOrEmpty()) {
					val sentMessage = createMessage(salesIQChat, text)
					if (sentMessage != null) {
						// A time that cannot be read as a Long becomes -1.
						messageTime = AppUtils.toLongOrDefault(sentMessage.getTime(), -1L)
						chatViewModel.addMessage(sentMessage)
					}
					text = salesIQChat?.getPendingMessage()
					isNewMessage = false
				}
			}
		}
		withContext(Dispatchers.Main) {
			a_2.M(salesIQChat)
		}
		chatViewHolder.getMessageInput().setText("")
		if (text != null) {
			if (isUserMessage) {
				updateChatState(text, isNewMessage, messageTime)
			} else {
				sendSkipMessage(text)
			}
		}
	}

	private suspend fun openFilePicker(fileChooserIntent: Intent) =
		activity?.startActivityForResult(
			Intent.createChooser(fileChooserIntent, "Select a File to Upload"),
			0
		)

	suspend fun showHandOffErrorToast(statusCode: Int) {
		// Any status code other than these two gets the generic transfer-failed text.
		val result = when (statusCode) {
			StatusCodes.NO_ONLINE_USER_IN_DEPARTMENT.code
			-> getString(StringRes.chatTransferNoOnlineUser)

			StatusCodes.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code
			-> getString(StringRes.chatTransferInProgress)

			else -> getString(StringRes.chatTransferFailed)
		}
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
	}

	inner class LinkClickSpan(private val link: String) : ClickableSpan() {

		override fun onClick(textView: View) {
			ChatUtils.openUrl(link)
		}

		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			// Falls back to black when the fragment has no context.
			if (AppUtils.isNotNull(context)) ds.color = ColorUtils.getAccentColor(context) else ds.color = Color.BLACK
			ds.isUnderlineText = true
		}
	}

	private inner class ActivityLinkSpan(private val link: String) : ClickableSpan() {

		override fun onClick(textView: View) {
			ChatUtils.openUrl(link)
		}

		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			ds.color = ColorUtils.getAccentColor(activity)
			ds.isUnderlineText = true
		}
	}

	private suspend fun waitForTrigger() {
		// The trigger is cleared five seconds later, unless the coroutine is cancelled during the
		// wait.
		delay(5000L)
		TriggerStore.updateTrigger(null)
	}

	private suspend fun initChatView(): SalesIQChat? {
		return ChatUtils.getChat(chatId)
	}

	private suspend fun resolveChat(): SalesIQChat? {
		val salesIQChat = ChatUtils.getChat(chatId)
		// A failed lookup keeps the chat the fragment already holds.
		return salesIQChat ?: this.salesIQChat
	}

	private suspend fun loadString(cacheKey: String): SalesIQChat? {
		return ChatUtils.getChat(cacheKey)
	}

	private suspend fun processString(body: String): SalesIQChat? {
		return ChatUtils.findChat(body)
	}

	private suspend fun reloadString(cacheKey: String): SalesIQChat? {
		return ChatUtils.getChat(cacheKey)
	}
}
