/*
 * Robolectric tests of the whole chat screen against a local backend. Each test opens
 * ChatActivity, drives its fragment and views, and then waits until the backend's records or the
 * texts on screen show the expected result. setUp clears FileProvider's cached roots, starts the
 * backend and saves an open demo chat; tearDown stops the backend. Helpers collect the message
 * list's texts, the texts the backend received, and the rows shown as plain text messages. Several
 * tests point server_url at a port with no listener to make sends fail, then point it back at the
 * backend to resend.
 */
package app.chat

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.form.SalesIQChat
import app.help.HelpTestSupport
import app.model.ChatMessage
import app.res.R
import app.support.AttachmentHelper
import app.support.SessionManager
import backend.BackendServer
import backend.ChatEndpoints
import com.google.gson.JsonParser
import com.zoho.livechat.android.provider.ChatDataProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sharing.ShareUtils
import storage.Storage
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private lateinit var server: BackendServer
    private lateinit var chat: SalesIQChat
    private lateinit var activity: ChatActivity
    private lateinit var fragment: ChatFragment

    @Before
    fun setUp() {
        // Clearing the roots lets getUriForFile resolve files under this test's own application
        // directory instead of a previous test's.
        clearFileProviderRoots()
        server = HelpTestSupport.startBackend()
        // Status 2 stands for an open chat in these tests; the camera test swaps in a copy with
        // status 7 for an ended chat.
        chat = SalesIQChat("demo-chat", "demo-chat", "visitor-1", "session-1", 2)
        ChatDataProvider.saveChat(chat)
    }

    @After
    fun tearDown() = server.stop()

    private fun open(chid: String = "demo-chat") {
        // The chid extra chooses the chat. temp_chid opens a chat for a new visitor that has no
        // conversation yet.
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("chid", chid)
        activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // Keeping the fragment lets tests call its result handlers and reach its view holder
        // directly.
        fragment = activity.supportFragmentManager.findFragmentById(R.id.siq_chat_container) as ChatFragment
    }

    /**
     * Walks the tree depth first and returns every TextView's text, visible or not, in layout
     * order.
     */
    private fun texts(view: View = activity.findViewById<RecyclerView>(R.id.siq_chat_messages)!!): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    /**
     * Returns the text of each message the backend stored for the demo conversation, or null where
     * a message has no text.
     */
    private fun serverTexts() = ChatEndpoints.conversation("demo-chat")!!.messages.map { it.getAsJsonObject("message").get("text")?.asString }

    private fun await(condition: () -> Boolean) = HelpTestSupport.await { condition() }

    /** an operator's message of a type with its meta, on the backend for the chat screen to fetch */
    private fun fromOperator(type: String, text: String, meta: String) {
        // Gives the added message its type and its parsed JSON meta, so the screen receives it as
        // that widget or card.
        ChatEndpoints.addOperatorMessage("demo-chat", "Ava", text).apply { addProperty("type", type); add("meta", JsonParser.parseString(meta)) }
    }

    /**
     * Only rows with a text_message view count, so cards and widgets are left out.
     */
    private fun shownAsText(): List<String> = activity.findViewById<RecyclerView>(R.id.siq_chat_messages)!!.let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.text_message)?.text?.toString() }
    }

    @Test
    fun openChatShowsStoredAndArrivingMessages() {
        // A visitor message saved straight into Storage before opening must appear next to the
        // backend's greeting.
        Storage().save(ChatMessage("local-1", "demo-chat", message = "Stored on the device", messageTime = 1L, source = ChatMessage.Source.Visitor))
        open()
        await { "Hello! How can I help you today?" in texts() }
        assertTrue("Stored on the device" in texts())

        ChatEndpoints.addOperatorMessage("demo-chat", "Ava", "Your order has shipped")
        // A local broadcast with message refreshchat makes the open screen fetch again and show
        // the new operator message.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("receivelivechat").putExtra("message", "refreshchat"))
        await { "Your order has shipped" in texts() }
    }

    @Test
    fun sendTextAndSkip() {
        open()
        val input = fragment.chatViewHolder.getMessageInput()
        // An empty input sends nothing and shows a toast instead.
        fragment.chatViewHolder.sendButton.performClick()
        await { ShadowToast.getTextOfLatestToast() == "Type a message first" }

        input.setText("Where is my order?")
        fragment.chatViewHolder.sendButton.performClick()
        await { "Where is my order?" in serverTexts() }
        // The stored copy must reach Sent status, and the input is cleared after sending.
        await { Storage().getMessages("demo-chat", "demo-chat").any { it.message == "Where is my order?" && it.status == ChatMessage.MessageStatus.Sent } }
        assertEquals("", input.text.toString())

        // closing an input question skips it
        Storage().save(ChatMessage("q-1", "demo-chat", ChatMessage.MessageType.InputText, "Your email?", messageTime = 9_999_999_999_999L, source = ChatMessage.Source.Bot))
        await { activity.findViewById<View>(R.id.closeButton) != null }
        activity.findViewById<View>(R.id.closeButton)!!.performClick()
        // Closing the question sends Skip as the visitor's message.
        await { "Skip" in serverTexts() }
    }

    @Test
    fun newestSelectQuestionOffersItsOptions() {
        fromOperator("widgetsingleselect", "Which colour?", """{"options":["Red","Green"]}""")
        open()
        await { activity.findViewById<ViewGroup>(R.id.select_tags)?.childCount == 2 }
        // Child 1 is Green, and the footer submits the choice.
        activity.findViewById<ViewGroup>(R.id.select_tags)!!.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.select_footer)!!.performClick()
        // the chat shows the choice, also once the backend's copy replaced it; the backend gets its value too
        await { Storage().getMessages("demo-chat", "demo-chat").any { it.message == "Green" && it.status == ChatMessage.MessageStatus.Sent } }
        await { "Green" in shownAsText() }
        val sent = ChatEndpoints.conversation("demo-chat")!!.messages.last()
        // The backend gets the value as a JSON array, together with the widget's type.
        assertEquals("[\"Green\"]" to "widgetsingleselect", sent.getAsJsonObject("message").get("value").asString to sent.get("type").asString)
    }

    @Test
    @Config(qualifiers = "h1500dp")
    fun widgetAnswersAreTheVisitorsMessagesAndTheChatOpensAgain() {
        // Times 1 and 2 put the rating before the slider.
        Storage().save(ChatMessage("rating-1", "demo-chat", ChatMessage.MessageType.WidgetStarRating, "Rate us", messageTime = 1L,
            meta = ChatMessage.Meta(), isInteractive = true))
        Storage().save(ChatMessage("slider-1", "demo-chat", ChatMessage.MessageType.WidgetSlider, "How many?", messageTime = 2L,
            actionData = ChatMessage.ActionData(listOf("1", "2"))))
        open()
        await { activity.findViewById<View>(R.id.btn_rating_4) != null && activity.findViewById<View>(R.id.slider_submit) != null }
        activity.findViewById<View>(R.id.btn_rating_4)!!.performClick()
        activity.findViewById<View>(R.id.slider_submit)!!.performClick()
        // The answers must show as plain visitor texts and reach the backend. The untouched slider
        // submits its first value, 1.
        await { shownAsText().containsAll(listOf("4", "1")) && serverTexts().containsAll(listOf("4", "1")) }
        open()
        await { shownAsText().containsAll(listOf("4", "1")) }
    }

    @Test
    fun articleCardFromTheBackendShowsAndOpensItsArticle() {
        fromOperator("article", "Read this", """{"type":"article","articleId":"a4","title":"Change your plan"}""")
        open()
        await { "Change your plan" in texts() }
        activity.findViewById<View>(R.id.c_card)!!.performClick()
        assertEquals("a4", shadowOf(activity).nextStartedActivity.getStringExtra("article_id"))
    }

    /**
     * setLength gives the file its exact size without writing any content, even for 50 MB.
     */
    private fun file(name: String, size: Long) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        RandomAccessFile(this, "rw").use { it.setLength(size) }
    }

    @Test
    fun pickedFilesCameraPhotosAndPermissions() {
        open()
        // Request code 0 delivers a picked file, which is uploaded at its full size.
        fragment.onActivityResult(0, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("notes.txt", 1234))))
        await { ChatEndpoints.conversation("demo-chat")!!.uploads.any { it.size == 1234 } }

        // A 50 MB file shows a dialog instead; tapping its positive button closes the dialog.
        fragment.onActivityResult(0, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("big.bin", 50_000_000))))
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_button)!!.performClick()
        await { !ShadowDialog.getLatestDialog().isShowing }

        // camera: an ended chat shows the notice, an open one uploads the photo, a too large one is dropped
        val photo = AttachmentHelper.getAttachmentFile("IMG_1.jpg").apply { writeBytes(ByteArray(321)) }
        // Request code 1 is the camera result, which uses the URI held in
        // SessionManager.cameraUri.
        SessionManager.cameraUri = FileProvider.getUriForFile(activity, ShareUtils.authority(activity), photo)
        // With status 7, the camera result only shows the ended notice.
        fragment.salesIQChat = SalesIQChat("demo-chat", "demo-chat", "visitor-1", "session-1", 7)
        fragment.onActivityResult(1, Activity.RESULT_OK, null)
        await { fragment.chatViewHolder.notice.text.startsWith("This chat has ended.") }
        fragment.salesIQChat = chat
        fragment.onActivityResult(1, Activity.RESULT_OK, null)
        await { ChatEndpoints.conversation("demo-chat")!!.uploads.any { it.size == 321 } }
        // Counts the files under the attachment path first, so the test can check that the
        // oversized photo adds none.
        val kept = File(AttachmentHelper.filePath).list()!!.size
        RandomAccessFile(photo, "rw").use { it.setLength(50_000_000) }
        fragment.onActivityResult(1, Activity.RESULT_OK, null)
        await { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.fileTooLarge) }
        assertEquals(kept, File(AttachmentHelper.filePath).list()!!.size)

        // permission round trips: granted opens the chooser or the camera, refused asks again
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Code 301 asks for permission while it is missing and opens the file chooser once
        // granted.
        fragment.onActivityResult(301, Activity.RESULT_OK, null)
        await { shadowOf(activity).lastRequestedPermission?.requestCode == 301 }
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        fragment.onActivityResult(301, Activity.RESULT_OK, null)
        await { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        shadowOf(activity).nextStartedActivityForResult
        // 0 is PERMISSION_GRANTED, so a granted camera request 302 opens the camera.
        activity.onRequestPermissionsResult(302, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        await { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == android.provider.MediaStore.ACTION_IMAGE_CAPTURE }
    }

    @Test
    fun newVisitorsFirstMessageStartsTheConversation() {
        open("temp_chid")
        val input = fragment.chatViewHolder.getMessageInput()
        input.setText("Hi, I want to return a lamp")
        fragment.chatViewHolder.sendButton.performClick()
        await { "Hi, I want to return a lamp" in texts() && "Sent" in texts() }
        // The fragment's chatId now names the conversation the backend created for the first
        // message.
        val conversation = ChatEndpoints.conversation(fragment.chatId!!)!!
        assertEquals("support", conversation.departmentId)
        input.setText("It has a crack")
        fragment.chatViewHolder.sendButton.performClick()
        // A second send goes to the same conversation.
        await { conversation.messages.size == 2 }
    }

    @Test
    fun firstMessageThatCannotStartIsKeptAndTheNextSendStartsTheConversation() {
        open("temp_chid")
        val settings = activity.getSharedPreferences(app.config.ChatConfig.PREFERENCES, 0)
        // Binding port 0 and closing the socket yields a local port with no listener, so this send
        // fails.
        settings.edit().putString("server_url", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }).commit()
        val input = fragment.chatViewHolder.getMessageInput()
        input.setText("Hello, is anyone there?")
        fragment.chatViewHolder.sendButton.performClick()
        await { "Hello, is anyone there?" in texts() && "Failed" in texts() }

        // With the backend restored, the next send starts the conversation with one message.
        settings.edit().putString("server_url", server.url).commit()
        input.setText("Hello again")
        fragment.chatViewHolder.sendButton.performClick()
        await { ChatEndpoints.conversation(fragment.chatId!!)?.messages?.size == 1 }
        // Position 1 is the failed first message. Tapping it resends it as the second message and
        // clears Failed.
        activity.findViewById<RecyclerView>(R.id.siq_chat_messages)!!.findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<View>(R.id.text_message)!!.performClick()
        await { ChatEndpoints.conversation(fragment.chatId!!)!!.messages.size == 2 && "Failed" !in texts() }
    }

    @Test
    fun fileAndPhotoControlsAskPermissionThenUploadThePick() {
        open()
        val uploads = ChatEndpoints.conversation("demo-chat")!!.uploads
        activity.findViewById<View>(R.id.siq_chat_attach)!!.performClick()
        // The first attach tap only requests permission 301.
        await { shadowOf(activity).lastRequestedPermission?.requestCode == 301 }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.siq_chat_attach)!!.performClick()
        await { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // receiveResult answers the chooser the way a picker app would, handing back the file's
        // URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("notes.txt", 1234))))
        await { uploads.any { it.size == 1234 } }

        activity.findViewById<View>(R.id.siq_chat_camera)!!.performClick()
        await { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == android.provider.MediaStore.ACTION_IMAGE_CAPTURE }
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        // The test writes the photo itself to the URI the screen prepared for the camera.
        activity.contentResolver.openOutputStream(SessionManager.cameraUri)!!.use { it.write(ByteArray(321)) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        await { uploads.any { it.size == 321 } }
    }

    @Test
    fun fileOfANewVisitorAsksToStartAChatFirst() {
        open("temp_chid")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.siq_chat_attach)!!.performClick()
        await { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("notes.txt", 1234))))
        // For a chat without a conversation, picking a file shows a notice and does not upload it.
        await { fragment.chatViewHolder.notice.text == activity.getString(R.string.selectFileQuestion) }
    }

    @Test
    fun chatFollowsItsConversationsStatusOnTheBackend() {
        // Starting with no stored chats makes the help screen's chat button open a new visitor
        // chat.
        ChatDataProvider.clearChats()
        val help = Robolectric.buildActivity(SalesIQActivity::class.java).setup().get()
        // Each call waits for the chat button, taps it and returns the intent that the tap
        // started.
        val chatButton = { await { help.findViewById<View>(R.id.chat_button) != null }; help.findViewById<View>(R.id.chat_button)!!.performClick(); shadowOf(help).nextStartedActivity }
        val fromHelp = { activity = Robolectric.buildActivity(ChatActivity::class.java, chatButton()).setup().get()
            fragment = activity.supportFragmentManager.findFragmentById(R.id.siq_chat_container) as ChatFragment }
        // Counts the options only while the select row is visible, and returns 0 otherwise.
        val options = { activity.findViewById<ViewGroup>(R.id.select_tags)?.takeIf { it.visibility == View.VISIBLE }?.childCount ?: 0 }
        fromHelp()
        fragment.chatViewHolder.getMessageInput().setText("Do you have it in blue?")
        fragment.chatViewHolder.sendButton.performClick()
        await { "Sent" in texts() }
        val conversation = ChatEndpoints.conversation(fragment.chatId!!)!!
        ChatEndpoints.addOperatorMessage(conversation.id, "Ava", "Which size?").apply {
            addProperty("type", "widgetsingleselect"); add("meta", JsonParser.parseString("""{"options":["Small","Medium","Large"]}"""))
        }
        // waiting for an operator: the question shows without options
        fromHelp()
        await { "Which size?" in texts() }
        // While the conversation waits for an operator, the question shows without its options.
        assertEquals(0, options())

        conversation.status = "open"
        // Once the backend's conversation is open, the reopened screen offers all three sizes.
        fromHelp()
        await { options() == 3 }
        activity.findViewById<ViewGroup>(R.id.select_tags)!!.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.select_footer)!!.performClick()
        // Picking child 1 sends Medium as a one-element JSON array.
        await { conversation.messages.last().getAsJsonObject("message").get("value")?.asString == "[\"Medium\"]" }

        ChatEndpoints.addOperatorMessage(conversation.id, "Ava", "Blue M is on its way. Bye!")
        // Once the conversation has ended, a picked file is not uploaded. The notice shows the
        // ended text and the question on separate lines.
        conversation.status = "ended"
        fromHelp()
        await { "Blue M is on its way. Bye!" in texts() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.siq_chat_attach)!!.performClick()
        await { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CHOOSER }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("size.txt", 99))))
        await { fragment.chatViewHolder.notice.text == activity.getString(R.string.siq_chat_ended) + "\n" + activity.getString(R.string.selectFileQuestion) }
        assertTrue(conversation.uploads.isEmpty())
        // After the conversation has ended, the help screen's button opens a new temp_chid chat.
        assertEquals("temp_chid", chatButton().getStringExtra("chid"))
    }

    @Test
    fun failedTextAndFileAreSentAgainOnTap() {
        open()
        val settings = activity.getSharedPreferences(app.config.ChatConfig.PREFERENCES, 0)
        settings.edit().putString("server_url", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }).commit()
        fragment.chatViewHolder.getMessageInput().setText("Where is my order?")
        fragment.chatViewHolder.sendButton.performClick()
        fragment.onActivityResult(0, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("notes.txt", 1234))))
        // The failed text row shows Failed, and the failed file row offers its download area for
        // retry. Both are stored with Failure status.
        await { texts().count { it == "Failed" } == 1 && activity.findViewById<View>(R.id.file_download_layout) != null }
        await { Storage().getMessages("demo-chat", "demo-chat").count { it.status == ChatMessage.MessageStatus.Failure } == 2 }

        settings.edit().putString("server_url", server.url).commit()
        val list = activity.findViewById<RecyclerView>(R.id.siq_chat_messages)!!
        // Position 1 holds the failed text, and tapping it resends the text.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.text_message)!!.performClick()
        await { "Where is my order?" in serverTexts() && "Failed" !in texts() }
        activity.findViewById<View>(R.id.file_download_layout)!!.performClick()
        await { ChatEndpoints.conversation("demo-chat")!!.uploads.any { it.size == 1234 } }
    }

    @Test
    fun requestedLogsAreSentFromTheChooser() {
        open()
        // A requestlogs broadcast carries the log lines that the chooser dialog offers to send.
        val request = Intent("receivelivechat").putExtra("message", "requestlogs").putStringArrayListExtra("logs", arrayListOf("boot ok", "sync failed"))
        val chooser = {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(request)
            await { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog() as AlertDialog
        }
        // The negative button closes the dialog without sending. The second request's positive
        // button uploads a file that contains the log lines.
        chooser().let { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); await { !it.isShowing } }
        chooser().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { ChatEndpoints.conversation("demo-chat")!!.uploads.any { String(it).contains("sync failed") } }
    }

    @Test
    fun handOffErrorToastsAndLinks() {
        open()
        // Codes 1001 and 1002 have their own messages; any other code, such as 500, gets the
        // general failure text.
        for ((code, text) in listOf(1001 to R.string.chatTransferNoOnlineUser, 1002 to R.string.chatTransferInProgress, 500 to R.string.chatTransferFailed)) {
            runBlocking { fragment.showHandOffErrorToast(code) }
            assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast())
        }
        // Clicking a link span starts an activity that views its URL.
        fragment.LinkClickSpan("https://example.com/help").onClick(fragment.requireView())
        assertEquals(Uri.parse("https://example.com/help"), shadowOf(activity).nextStartedActivity.data)
    }
}

/** FileProvider keeps the roots of the first app data directory it saw; each Robolectric test has its own. */
internal fun clearFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
