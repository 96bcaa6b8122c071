package app.chat

import android.content.Intent
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import app.form.SalesIQChat
import app.json.GsonFactory
import app.message.ChatMessage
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

class ChatFragment : BaseHelpFragment() {

	private val gson: Gson by lazy { GsonFactory.create() }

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
