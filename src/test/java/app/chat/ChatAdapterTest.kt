/*
 * Robolectric tests that put ChatAdapter in a RecyclerView on a real ChatActivity and drive its
 * holders by clicks, touches and text input. One object stands in for both listener interfaces and
 * appends a line to calls for each callback. Each test then asserts the exact sequence of calls
 * that reached the adapter's owner. show binds a chat with a given status and a message list.
 * layout then drains the main looper and lays the list out at a fixed 1080 by 40000 pixels, so
 * every row is bound at once. Messages come from message(), which fills in a fixed chat id, label
 * and time.
 */
package app.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat2.BaseViewHolder
import app.form.SalesIQChat
import app.help.HelpTestSupport
import app.listener.ActionListener
import app.listener.ItemCallback
import app.model.ChatMessage
import app.model.ChatMessage.MessageType
import app.res.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.customviews.CircularProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.Hashtable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The chat adapter in a RecyclerView of the chat screen, with listeners that record what reaches them. */
@RunWith(RobolectricTestRunner::class)
class ChatAdapterTest {
    /**
     * Holds the callbacks in order. Tests compare the whole list, so an extra or a missing call
     * fails them.
     */
    private val calls = mutableListOf<String>()
    private val listener = object : ActionListener, ItemCallback {
        override fun onActionClick() { calls += "action" }
        override fun onActionClick(message: ChatMessage) { calls += "action ${message.id}" }
        override fun onInfoClick(message: ChatMessage) { calls += "info ${message.id}" }
        override fun onIconClick(message: ChatMessage) { calls += "icon ${message.id}" }
        override fun onCloseClicked(message: ChatMessage) { calls += "close ${message.id}" }
        override fun onRetry(message: ChatMessage) { calls += "retry ${message.id}" }
        override fun onPreview(file: File) { calls += "preview ${file.name} ${file.length()}" }
        // Records the type, text and value; extra is ignored.
        override fun sendMessage(text: String, type: MessageType, value: String, extra: Hashtable<String, Any>?) { calls += "send $type $text $value" }
    }
    /**
     * Field initializers run in order, so the provider exists before the activity below is built.
     */
    private val provider = Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
    private val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
    private val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
    private val adapter = ChatAdapter(listener, listener)

    private fun show(status: Int, vararg messages: ChatMessage) {
        list.adapter = adapter
        // A 40000 pixel tall content view leaves room for every row, so no row is recycled or left
        // unbound.
        activity.setContentView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40000))
        adapter.setChat(SalesIQChat("chat-1", "conv-1", "visitor-1", "session-1", status))
        adapter.setMessages(messages.toList())
        layout()
    }

    private fun layout() {
        // Runs any work posted by the adapter calls before measuring. Without it, the list could
        // still lay out its old items.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 40000)
    }

    /**
     * Fails with a null assertion when the row at that position was not laid out.
     */
    private fun item(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun <T : View> v(position: Int, id: Int): T = item(position).findViewById<T>(id)!!

    /**
     * Joins the text of every visible TextView in view order, with a bar after each one. Gone or
     * invisible subtrees are skipped, so assertions only see what is actually shown.
     */
    private fun texts(view: View): String = when {
        view is TextView && view.visibility == View.VISIBLE -> view.text.toString() + "|"
        view is ViewGroup && view.visibility == View.VISIBLE -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private fun message(id: String, type: MessageType, text: String? = "text $id", source: ChatMessage.Source = ChatMessage.Source.Operator,
                        meta: ChatMessage.Meta? = null, attachment: ChatMessage.MessageAttachment? = null, info: ChatMessage.Info? = null,
                        data: ChatMessage.ActionData? = null, interactive: Boolean = false) =
        ChatMessage(id, "chat-1", type, text, label = "label $id", messageTime = 1_700_000_000_000, source = source, meta = meta,
            attachment = attachment, info = info, actionData = data, isInteractive = interactive)

    @Test
    fun eachMessageTypeIsDrawnByItsHolder() {
        // Typing is left out here because its dots pulse without end, and it is checked last on
        // its own. Every other type gets one message carrying both an article meta and a PDF
        // attachment, so holders that need either one find it.
        val messages = MessageType.values().filter { it != MessageType.Typing }.map { type ->
            message(type.name, type, meta = ChatMessage.Meta(type = "article", title = "How to pay", articleId = "a4"),
                attachment = ChatMessage.MessageAttachment(length = 2048, name = "notes.pdf", mime = "application/pdf", url = "notes.pdf"))
        } + message("mine", MessageType.Text, "hello from me", ChatMessage.Source.Visitor)
        show(7, *messages.toTypedArray())
        val time = messages[0].timeText
        // Lists what each type shows when it is not its text and the time. An empty list requires
        // nothing, as for Typing and Banner.
        val expected = mapOf(MessageType.Article to listOf("How to pay", time), MessageType.File to listOf("notes.pdf", "notes"),
            MessageType.Info to listOf("Ask your question", time), MessageType.FormSubmitted to listOf("Form submitted", time),
            MessageType.Typing to listOf(), MessageType.Banner to listOf(), MessageType.ChipList to listOf("text ChipList"),
            MessageType.WidgetSlider to listOf("text WidgetSlider", "label WidgetSlider"), MessageType.WidgetRangeSlider to listOf("text WidgetRangeSlider"))
        messages.forEachIndexed { position, message ->
            val shown = texts(item(position))
            // Types not in the map must show their own text and the shared time.
            for (part in expected[message.messageType] ?: listOf(message.message!!, time)) {
                assertTrue("${message.id} shows '$part' in $shown", shown.contains(part))
            }
        }
        // The last row is the visitor's message, and its status reads Sent.
        assertTrue(texts(item(messages.size - 1)).contains("Sent"))
        // the typing dots pulse without end, so the looper is not run once they are drawn
        adapter.setMessages(listOf(message("typing", MessageType.Typing)))
        // Measures and lays out without idling the looper, unlike layout().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 40000)
        assertEquals(View.VISIBLE, v<View>(0, R.id.view_dot_2).visibility)
    }

    @Test
    fun widgetsSendTheChoiceAndInputsHideTheirError() {
        // Positions follow the order passed to show: the multi select is at 0, the rating at 1,
        // the sliders at 2 and 3, and the three inputs at 4 to 6.
        val rating = message("r", MessageType.WidgetStarRating, meta = ChatMessage.Meta(options = listOf()), interactive = true)
        val slider = message("s", MessageType.WidgetSlider, data = ChatMessage.ActionData(listOf("1", "2", "3", "4", "5")))
        val range = message("rs", MessageType.WidgetRangeSlider, data = ChatMessage.ActionData(listOf("low", "mid", "high")))
        val text = message("t", MessageType.InputText)
        val phone = message("p", MessageType.InputPhone)
        val simple = message("e", MessageType.InputSimple)
        val select = message("m", MessageType.WidgetMultiSelect, meta = ChatMessage.Meta(options = listOf("Red", "Green", "Blue")))
        show(2, select, rating, slider, range, text, phone, simple)

        v<View>(1, R.id.btn_rating_3).performClick()
        // Advancing the looper by 100 ms lets work posted by the rating click run before the next
        // widget is used.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        val seekBar = v<View>(2, R.id.slider_seek_bar)
        // A touch at the seek bar's right edge selects the last value, 5 of the five options.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seekBar.width.toFloat(), seekBar.height / 2f, 0))
        assertEquals("5", v<TextView>(2, R.id.slider_value).text.toString())
        v<View>(2, R.id.slider_submit).performClick()
        // The range slider is submitted untouched and sends its first and last values, low - high.
        v<View>(3, R.id.slider_submit).performClick()
        val tags = v<ViewGroup>(0, R.id.select_tags)
        // Children 0 and 2 pick Red and Blue. The footer sends them joined by a comma, with a JSON
        // list of text objects as the value.
        tags.getChildAt(0).performClick()
        tags.getChildAt(2).performClick()
        v<View>(0, R.id.select_footer).performClick()
        // Each entry is the type, text and value that sendMessage recorded. The rating sends 3 as
        // both its text and its value.
        assertEquals(listOf("send WidgetStarRating 3 3", "send WidgetSlider 5 5", "send WidgetRangeSlider low - high [\"low\",\"high\"]",
            "send WidgetMultiSelect Red, Blue [{\"text\":\"Red\"},{\"text\":\"Blue\"}]"), calls)

        // For each input row, the error label is forced visible, and typing into the field must
        // hide it again.
        for ((position, field) in listOf(4 to R.id.textInputField, 5 to R.id.phoneInputField, 6 to R.id.simpleInputField)) {
            val error = v<TextView>(position, R.id.errorText).apply { visibility = View.VISIBLE }
            v<EditText>(position, field).setText("42")
            assertEquals(View.GONE, error.visibility)
        }
    }

    @Test
    fun buttonsAndCardsReachTheirListeners() {
        val article = message("a", MessageType.Article, meta = ChatMessage.Meta(type = "article", articleId = "a4", title = "Change your plan"))
        val input = message("t", MessageType.InputText)
        show(2, message("v", MessageType.Action, meta = ChatMessage.Meta(showAction = true)), message("c", MessageType.FormSubmitted), article,
            message("i", MessageType.Info), input, message("s", MessageType.WidgetSlider, data = ChatMessage.ActionData(listOf("1", "2"))),
            ChatMessage("am", "chat-1", MessageType.ActionMessage, "Pick a plan", isLocked = true))
        // The locked action message still shows its options row.
        assertEquals(View.VISIBLE, v<View>(6, R.id.action_message_options).visibility)
        // The submitted form's card action calls the no-argument onActionClick; this is the first
        // action entry.
        v<View>(1, R.id.txt_card_action).performClick()
        v<View>(2, R.id.c_card).performClick()
        // nextStartedActivity consumes the recorded intent, so each assertion reads the activity
        // started by the click just before it.
        val opened = shadowOf(activity).nextStartedActivity
        // Class and article id are compared as one pair, so a failure shows both.
        assertEquals(ArticlesActivity::class.java.name to "a4", opened.component!!.className to opened.getStringExtra("article_id"))
        v<View>(3, R.id.infoActionText).performClick()
        // The info card starts an activity that carries the chat id in the chid extra.
        assertEquals("chat-1", shadowOf(activity).nextStartedActivity.getStringExtra("chid"))
        // The close buttons of the text input and of the slider each report their own message to
        // onCloseClicked.
        v<View>(4, R.id.closeButton).performClick()
        v<View>(5, R.id.slider_close).performClick()
        // After the status changes from 2 to 5 and the list is laid out again, the action button
        // at position 0 adds the second plain action entry.
        adapter.setChat(SalesIQChat("chat-1", "conv-1", "visitor-1", "session-1", 5))
        layout()
        v<View>(0, R.id.action_button).performClick()
        assertEquals(listOf("action", "close t", "close s", "action"), calls)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun buttonsHaveLabelsAndFilesTheirIconOnTheirSide() {
        val printed = ByteArrayOutputStream()
        // System.err is captured while a second ChatActivity is built, and it is restored in
        // finally. Any Invalid ID text printed during setup therefore fails the test.
        val err = System.err.also { System.setErr(PrintStream(printed)) }
        try { Robolectric.buildActivity(ChatActivity::class.java).setup() } finally { System.setErr(err) }
        assertFalse(printed.toString(), printed.toString().contains("Invalid ID"))

        val pdf = ChatMessage.MessageAttachment(length = 2048, name = "notes.pdf", mime = "application/pdf", url = "notes.pdf")
        show(2, message("c", MessageType.FormSubmitted), message("i", MessageType.Info), message("f", MessageType.File, attachment = pdf),
            message("mine", MessageType.File, source = ChatMessage.Source.Visitor, attachment = pdf))
        // The form and info cards label their buttons Continue and Start chat.
        assertEquals(listOf("Continue", "Start chat"), listOf(v<TextView>(0, R.id.txt_card_action).text.toString(), v<TextView>(1, R.id.infoActionText).text.toString()))
        for (position in 2..3) {
            // Each file row is drawn into a bitmap under native graphics, so the pixel colours are
            // real.
            val row = Bitmap.createBitmap(1080, item(position).height, Bitmap.Config.ARGB_8888).also { item(position).draw(Canvas(it)) }
            // The icon's rect is moved into the row's coordinates. A pixel just left of the icon
            // must then differ from its centre, which shows the icon is drawn.
            val icon = Rect().also { v<View>(position, R.id.file_attachment_icon).getDrawingRect(it) }
            (item(position) as ViewGroup).offsetDescendantRectToMyCoords(v(position, R.id.file_attachment_icon), icon)
            assertNotEquals(row.getPixel(icon.left - 2, icon.centerY()), row.getPixel(icon.centerX(), icon.centerY()))
        }
        // The visitor's file row sits further right than the operator's.
        assertTrue(v<View>(3, R.id.file_message_root).left > v<View>(2, R.id.file_message_root).left)
    }

    @Test
    fun fileDownloadsWithProgressThenOpensAndAudioPlaysAndPauses() {
        // The local backend serves the download used below and is stopped in finally.
        val server = HelpTestSupport.startBackend()
        // The test releases this latch only after the progress view has shown a partial value, so
        // the download cannot finish before that is seen.
        val release = CountDownLatch(1)
        try {
            // The stub file's real length is the size the download must reach.
            val size = File("stubs/backend/files/voice-note.wav").length()
            val file = message("f", MessageType.File, attachment = ChatMessage.MessageAttachment(length = size, name = "voice-note.wav", mime = "application/octet-stream", url = "voice-note.wav"))
            show(2, file)
            MessageFactory.addListener(object : MessageFactory.ImageListener {
                // holds the download after its first part, until the holder has shown it
                override fun onImageProgress(t: String?, id: String?, progress: Int?) { if (progress != null && progress < 100) release.await(10, TimeUnit.SECONDS) }
                override fun onImageInfo(t: String?, id: String?, info: ChatMessage.MessageInfo?) {}
            })
            v<View>(0, R.id.file_content_layout).performClick()
            val progressView = v<CircularProgressView>(0, R.id.file_progress_view)
            // Waits until the held download shows partial progress on the holder.
            HelpTestSupport.await { progressView.progress in 1..99 }
            release.countDown()
            // The download is done once downloadInfo is set and the registry no longer marks
            // message f as pending.
            HelpTestSupport.await { file.downloadInfo != null && !app.support.ImageDownloadRegistry.getInstance().isPending("f") }
            layout()
            // Once the file is downloaded, tapping the content previews the local file with its
            // name and length.
            v<View>(0, R.id.file_content_layout).performClick()
            assertEquals(listOf("preview voice-note.wav $size"), calls)
            // the same holder drawing the file as failed opens nothing, and its retry sends it again
            file.status = ChatMessage.MessageStatus.Failure
            adapter.setMessages(listOf(file))
            layout()
            // In the Failure state, the content tap adds nothing and the download area's tap
            // records a retry.
            v<View>(0, R.id.file_content_layout).performClick()
            v<View>(0, R.id.file_download_layout).performClick()
            assertEquals(listOf("preview voice-note.wav $size", "retry f"), calls)

            val audio = message("au", MessageType.File, attachment = ChatMessage.MessageAttachment(length = size, name = "voice-note.wav", mime = "audio/wav", url = "voice-note.wav"))
            // Reuses the file already downloaded, so the audio needs no second download.
            audio.downloadInfo = file.downloadInfo
            // Registers the downloaded path with the shadow player as 500 ms long, so the player
            // can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.downloadInfo!!.path), ShadowMediaPlayer.MediaInfo(500, 0))
            show(2, audio)
            // Playback state is keyed by the full download URL, with the file name and size as
            // query parameters.
            val key = "${server.url}/visitor/v2/${app.support.ChatUtils.getVisitorId()}/conversations/chat-1/download?url=voice-note.wav&file_size=$size&file_name=voice-note.wav"
            v<View>(0, R.id.mediaLayout).performClick()
            assertTrue(app.support.MediaPlayerManager.isPlaying(key))
            // Lets 200 ms of playback pass before the pause tap.
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
            v<View>(0, R.id.mediaLayout).performClick()
            assertTrue(!app.support.MediaPlayerManager.isPlaying(key))
            // drawn again while paused, it offers play
            adapter.setMessages(listOf(audio))
            layout()
            // createdFromResId shows which drawable resource the icon was set from.
            assertEquals(R.drawable.mobilisten_ic_play, shadowOf(v<ImageView>(0, R.id.mediaIcon).drawable).createdFromResId)
            // the same holder drawing the audio as failed sends it again from its download area
            audio.status = ChatMessage.MessageStatus.Failure
            adapter.setMessages(listOf(audio))
            layout()
            v<View>(0, R.id.downloadLayout).performClick()
            assertEquals("retry au", calls.last())
        } finally {
            // Released here as well so that, if the test fails early, a download waiting in
            // onImageProgress does not block for its full 10 seconds.
            release.countDown()
            server.stop()
        }
    }
}
