/*
 * Models one chat message as a value with nested types for its attachment, banner info, metadata,
 * bot action and slider values. Most fields are fixed at construction. Some stay writable: status,
 * downloadInfo, local, isLast and readStatus, along with Meta's enabled flag, ActionInfo's flags
 * and the list that ActionData.prepare fills. Every holder of the same object sees changes to
 * these. Derived properties such as url and timeText are recomputed on each read.
 */
package app.model

import app.form.FormField
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One message of a chat as the view models keep it and the holders in app.chat2 draw it.
 * [isLast] and [downloadInfo] change after creation: the adapter marks the last message, a finished
 * download fills in the local file.
 */
class ChatMessage(
    val id: String,
    val chatId: String? = null,
    val messageType: MessageType = MessageType.Text,
    /** the text of the message (question, card title, widget title) */
    val message: String? = null,
    /** second line: a file's label, a slider's caption */
    val label: String? = null,
    val caption: String? = null,
    val link: String? = null,
    val messageTime: Long? = null,
    var status: MessageStatus = MessageStatus.Sent,
    val source: Source = Source.Operator,
    val sender: Sender? = null,
    val attachment: MessageAttachment? = null,
    var downloadInfo: MessageInfo? = null,
    val info: Info? = null,
    val meta: Meta? = null,
    val actionInfo: ActionInfo? = null,
    val actionData: ActionData? = null,
    val isLocked: Boolean = false,
    val isInteractive: Boolean = false,
    /** true while the message exists only on this device */
    var local: Boolean? = null,
) {
    var isLast: Boolean = false

    /** whether the other side has read the message (1 read, 0 not yet, null unknown), as the store keeps it */
    var readStatus: Int? = null

    /**
     * True for both slider kinds, so single and range sliders take the same path.
     */
    val isSliderMessage: Boolean
        get() = messageType == MessageType.WidgetSlider || messageType == MessageType.WidgetRangeSlider

    /** the file's address on the server, also the key its download progress is kept under */
    val url: String?
        get() = attachment?.url

    /**
     * Formatted on every read in 24-hour form with the default locale and time zone, for example
     * 14:05. A message without a time gives an empty string.
     */
    val timeText: String
        get() = messageTime?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it)) } ?: ""

    enum class MessageType {
        Text, Question, File, Info, Typing, Banner, Article, Action, ActionMessage, FormSubmitted, Carousel,
        ChipGroup, ChipList, Feedback, InputText, InputPhone, InputSimple,
        WidgetStarRating, WidgetSingleSelect, WidgetMultiSelect, WidgetSlider, WidgetRangeSlider
    }

    /**
     * Failure is the state from which tapping the message resends it through
     * ActionListener.onRetry.
     */
    enum class MessageStatus { Sending, Uploading, Sent, Failure }

    enum class Position { Top, Bottom }

    /** who wrote the message: the visitor's own messages are drawn on the right */
    enum class Source { Visitor, Operator, Bot }

    class Sender(val id: String? = null, val name: String? = null)

    class MessageAttachment(
        val contentType: String? = null,
        val length: Long = 0,
        val name: String? = null,
        val mime: String? = null,
        val url: String? = null,
    )

    /**
     * A local file chosen for sending, tagged with whether it is a user file or the app's logs.
     */
    class FileInfo(val path: String, val name: String, val size: Long, val attachmentType: AttachmentType)

    /** a file on this device: where it is, how much of it is there, and the text shown for it */
    class MessageInfo(
        var path: String? = null,
        var downloadedBytes: Long = 0,
        var totalBytes: Long = 0,
        var displayText: String? = null,
    )

    /** an info banner: type 1-3 picks the icon and title, else the value picks the text */
    class Info(val type: Int? = null, val value: String? = null)

    /**
     * Every field is optional. openArticle defaults to true, so an article opens unless the
     * creator passes false.
     */
    class Meta(
        val viewerTtl: Long? = null,
        val showAction: Boolean? = null,
        val type: String? = null,
        val articleId: String? = null,
        val title: String? = null,
        val departmentId: String? = null,
        val sourceId: String? = null,
        val imageUrl: String? = null,
        val openArticle: Boolean = true,
        val banner: String? = null,
        val card: Map<String, Any?>? = null,
        val displayCard: Map<String, Any?>? = null,
        val formField: FormField? = null,
        val options: List<String>? = null,
    ) {
        /**
         * Starts true; the private setter leaves enable and disable as the only ways to change it.
         */
        var isEnabled: Boolean = true
            private set

        val inputCard: FormField.InputCard?
            get() = formField?.inputCard

        fun shouldOpenArticle(): Boolean = openArticle

        fun enable() {
            isEnabled = true
        }

        fun disable() {
            isEnabled = false
        }
    }

    /** an action the bot asks for; it is loaded when shown and performed once the chat allows it */
    class ActionInfo(val name: String? = null, val data: Map<String, Any?>? = null) {
        /**
         * Both flags start false and only ever turn true; a second call to load or perform changes
         * nothing.
         */
        private var isLoaded: Boolean = false
        private var isPerformed: Boolean = false

        fun load() {
            isLoaded = true
        }

        fun perform() {
            isPerformed = true
        }
    }

    /** the values a slider offers, in order */
    class ActionData(val values: List<String> = emptyList()) {
        /**
         * One list is reused by every call, so a list returned by prepare changes when prepare or
         * clear runs again.
         */
        private val prepared = ArrayList<String>()

        fun clear() {
            prepared.clear()
        }

        fun prepare(): List<String> {
            // Clearing first stops copies from piling up: with values a, b, two calls still give
            // a, b, not a, b, a, b.
            prepared.clear()
            prepared.addAll(values)
            return prepared
        }
    }

    /**
     * Holds no state; it only groups CarouselItem.
     */
    class Carousel {
        class CarouselItem(val title: String? = null, val imageUrl: String? = null)
    }
}
