/*
 * Drives a ChatViewModel taken from a Robolectric FragmentActivity against the backend started
 * through HelpTestSupport. Each call's effect is checked in three places: the view model's flows
 * (messagesFlow, syncedMessageFlow, transcriptFlow), the conversation records held by
 * ChatEndpoints, and the local broadcasts, toasts and log lines the app emits. The work finishes
 * asynchronously, so results are polled through await instead of being asserted right after each
 * call. Each test uses its own chat ids.
 */
package app.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.form.SalesIQChat
import app.help.HelpTestSupport
import app.model.ChatMessage
import app.model.ChatMessage.MessageStatus
import app.model.ChatMessage.MessageType
import backend.BackendServer
import backend.ChatEndpoints
import com.zoho.livechat.android.provider.ChatDataProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The chat view model as the chat screen makes it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    /**
     * Started fresh for every test and stopped in tearDown.
     */
    private lateinit var server: BackendServer
    private lateinit var viewModel: ChatViewModel
    /**
     * Every local broadcast with the action receivelivechat sent during a test, in arrival order.
     * The receiver registered in setUp fills it, and tests search it by extras.
     */
    private val broadcasts = mutableListOf<Intent>()

    @Before
    fun setUp() {
        server = HelpTestSupport.startBackend()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Scoped to the activity through ViewModelProvider, as the chat screen obtains it, so the
        // view model lives as long as that activity.
        viewModel = ViewModelProvider(activity).get(ChatViewModel::class.java)
        // Registered before any test step runs, so a broadcast from the first call is not missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(intent)
            }
        }, IntentFilter("receivelivechat"))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls until the condition holds; every check of asynchronous work goes through it.
     */
    private fun await(condition: () -> Boolean) = HelpTestSupport.await { condition() }

    /**
     * Looks up a message by id in the list currently shown. It gives null while the message has
     * not appeared, so awaits on its fields keep polling instead of failing.
     */
    private fun shown(id: String) = viewModel.messagesFlow.value.firstOrNull { it.id == id }

    private fun ids() = viewModel.messagesFlow.value.map { it.id }

    /**
     * Builds a message whose text is its own id. Order checks rely on messageTime: times 1, 2 and
     * 3 give the list m1, m2, m3.
     */
    private fun message(id: String, chatId: String, time: Long, type: MessageType = MessageType.Text, source: ChatMessage.Source = ChatMessage.Source.Visitor) =
        ChatMessage(id, chatId, type, message = id, messageTime = time, source = source)

    @Test
    fun sendMessageIsStoredSentAndRetried() {
        val conversation = ChatEndpoints.addConversation("chat-1", null, "support", "open")
        // Points the view model at chat-1 so messagesFlow shows the messages sent below.
        viewModel.switchConversation(null, "chat-1")
        // The client message id c1 is the id the message is shown under, which is how shown finds
        // it.
        viewModel.sendMessage(null, "chat-1", "visitor-1", "Hello", clientMessageId = "c1")
        await { shown("c1")?.status == MessageStatus.Sent }
        // The backend keeps the sent text under message.text in the conversation's last message.
        assertEquals("Hello", conversation.messages.last().getAsJsonObject("message").get("text").asString)

        // a closed conversation refuses it: the message fails with the backend's toast, then goes once it is open
        conversation.status = "ended"
        viewModel.sendMessage(null, "chat-1", "visitor-1", "Still there?", clientMessageId = "c2")
        await { shown("c2")?.status == MessageStatus.Failure && ShadowToast.getTextOfLatestToast() == "The conversation is ended" }
        conversation.status = "open"
        var resent: Boolean? = null
        // The callback receives whether the resend succeeded; the message keeps its id c2 through
        // the retry.
        viewModel.retrySendingMessage("chat-1", "c2") { resent = it }
        await { resent == true && shown("c2")?.status == MessageStatus.Sent }
    }

    @Test
    fun storedMessagesAreShownAndChanged() {
        // Stored before any listener or conversation is set, so it only shows once
        // switchConversation loads chat-2 from storage.
        viewModel.addMessageBlocking(message("m1", "chat-2", 1))
        var delivered: List<ChatMessage>? = null
        viewModel.messagesListener = { delivered = it }
        viewModel.switchConversation("conversation-2", "chat-2")
        // Both the listener and messagesFlow must carry the stored message.
        await { delivered?.map { it.id } == listOf("m1") && ids() == listOf("m1") }

        runBlocking { viewModel.addMessage(message("m2", "chat-2", 2, MessageType.Question)) }
        // The async add must also send a receivelivechat broadcast whose chid extra is the new
        // message's id.
        viewModel.addMessageAsync(message("m3", "chat-2", 3), operationId = 9)
        // The list is ordered by messageTime, so it reads m1, m2, m3 whichever add path each
        // message took.
        await { ids() == listOf("m1", "m2", "m3") && broadcasts.any { it.getStringExtra("chid") == "m3" } }

        viewModel.updateMessageStatus("chat-2", "m3", MessageStatus.Failure)
        viewModel.updateReadStatus("chat-2", "m1", 1)
        await { shown("m3")?.status == MessageStatus.Failure && shown("m1")?.readStatus == 1 }
        viewModel.deleteMessage("chat-2", "m1")
        // Deleting by type removes the Question message m2; with m1 already gone by id, only m3 is
        // left.
        viewModel.deleteMessage("chat-2", MessageType.Question)
        await { ids() == listOf("m3") }
    }

    @Test
    fun conversationsGoThroughTheBackend() {
        // The chat is saved locally under key-3 before a conversation is started for that key.
        ChatDataProvider.saveChat(SalesIQChat("key-3", null, "visitor-3", "session-3", 1))
        viewModel.startNewConversation("key-3", "key-3", "support", 1, null, "en", true)
        // Starting is confirmed by a broadcast that carries the conversation id with
        // StartWaitingTimer set to true. The backend then holds the conversation as waiting until
        // join opens it.
        await { broadcasts.any { it.getStringExtra("conversation_id") == "key-3" && it.getBooleanExtra("StartWaitingTimer", false) } }
        val conversation = ChatEndpoints.conversation("key-3")!!
        assertEquals("waiting", conversation.status)
        viewModel.join("key-3", conversation.id)
        await { conversation.status == "open" }

        // the operator's reply arrives with the transcript; a bottom sync sets only the bottom flag
        val reply = ChatEndpoints.addOperatorMessage(conversation.id, "Ava", "How can I help?").get("id").asString
        viewModel.switchConversation(conversation.id, "key-3")
        // The Bottom sync with callback set fetches the transcript, and its result is checked
        // through the reply's Operator source.
        viewModel.syncMessagesTranscript(null, "support", "key-3", "Ava", callback = true, syncType = ChatViewModel.MessageSyncType.Bottom)
        await { shown(reply)?.source == ChatMessage.Source.Operator }
        // SyncedMessageData(null, true) means the top flag is still unset and only the bottom flag
        // is true.
        assertEquals(ChatViewModel.SyncedMessageData(null, true), viewModel.syncedMessageFlow.value)
        // asked again only until it is done (a call while the bottom sync runs is dropped); a sync still
        // running would store the transcript's unread copy over the read below
        await {
            if (viewModel.syncedMessageFlow.value.isTopSyncCompleted != true) {
                // Uses Long.MAX_VALUE as the last fetch timestamp with the default sync type, and
                // is retried on each poll until the top flag turns true.
                viewModel.syncMessagesTranscript(null, "support", "key-3", "Ava", lastFetchTimestamp = Long.MAX_VALUE)
            }
            viewModel.syncedMessageFlow.value.isTopSyncCompleted == true
        }
        // readMessage marks the shown copy as read (readStatus 1) and also sets is_read on the
        // backend's message.
        runBlocking { viewModel.readMessage("key-3", reply) }
        await { shown(reply)?.readStatus == 1 }
        assertEquals(true, conversation.messages.last().get("is_read").asBoolean)

        // Leaving as missed moves the backend conversation to missed and broadcasts its backend id
        // under chid.
        viewModel.leaveAsMissedConversation("key-3", "key-3", "support", "Call me back", null)
        await { conversation.status == "missed" && broadcasts.any { it.getStringExtra("chid") == conversation.id } }
        // errors: an unknown conversation, a start without a department
        viewModel.leaveAsMissedConversation("key-x", "key-x", "support", "Hello?", null)
        // An unknown chat key is reported by a broadcast whose message extra is
        // onInvalidOperation.
        await { broadcasts.any { it.getStringExtra("message") == "onInvalidOperation" } }
        viewModel.startNewConversation("key-4", "key-4", "", 1, null, null, false)
        // An empty department fails with the backend's toast.
        await { ShadowToast.getTextOfLatestToast() == "No department chosen" }
    }

    @Test
    fun lookupsDeliveryAndTransferProgress() {
        // Four messages at times 1 to 4: two Bot questions, an operator text and a visitor text.
        // First, last, latest question and last operator message therefore each pick a different
        // one.
        viewModel.addMessageBlocking(message("q1", "chat-4", 1, MessageType.Question, ChatMessage.Source.Bot))
        viewModel.addMessageBlocking(message("op1", "chat-4", 2, source = ChatMessage.Source.Operator))
        viewModel.addMessageBlocking(message("q2", "chat-4", 3, MessageType.Question, ChatMessage.Source.Bot))
        viewModel.addMessageBlocking(message("v1", "chat-4", 4))
        runBlocking {
            assertEquals("q1", viewModel.getFirstMessage("chat-4", null)?.id)
            assertEquals("v1", viewModel.getLastMessage("chat-4", null)?.id)
            // getQuestion returns the latest Question, q2 at time 3, not the first one.
            assertEquals("q2", viewModel.getQuestion("chat-4")?.id)
        }
        assertEquals("q2", viewModel.getQuestionBlocking("chat-4")?.id)
        // A chat with no Question gives null.
        assertNull(viewModel.getQuestionBlocking("chat-without-questions"))
        var operatorMessage: ChatMessage? = null
        viewModel.getLastOperatorMessage("chat-4") { operatorMessage = it }
        await { operatorMessage?.id == "op1" }

        val conversation = ChatEndpoints.addConversation("chat-4", null, "support", "open")
        // The delivery status is stored on the backend as the conversation's lastSeenMessageId.
        runBlocking { viewModel.updateDeliveryStatus(conversation.id, 7) }
        assertEquals(7L, conversation.lastSeenMessageId)

        // A 20000-byte file in the app cache, so both the progress and the upload size can be
        // checked exactly.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeBytes(ByteArray(20000) { 'a'.code.toByte() }) }
        viewModel.switchConversation(null, "chat-4")
        viewModel.sendMessage(null, "chat-4", "visitor-4", null, MessageType.File, "f1", ChatMessage.MessageAttachment(name = "notes.txt", mime = "text/plain"), attachment = file)
        // transcriptFlow reports transfer progress per message id. The upload counts as done when
        // transferredBytes reaches the file's 20000 bytes and the message is Sent.
        await { viewModel.transcriptFlow.value.any { it.messageId == "f1" && it.transferredBytes == 20000L } && shown("f1")?.status == MessageStatus.Sent }
        assertEquals(20000, conversation.uploads.last().size)
    }

    @Test
    fun logsAreWrittenUploadedAndLogged() {
        val conversation = ChatEndpoints.addConversation("chat-5", null, "support", "open")
        viewModel.switchConversation(null, "chat-5")
        // The log lines go up as one file, shown as the single message in chat-5.
        viewModel.sendLog(arrayListOf("line 1\n", "line 2\n"), "visitor-5", "key-5", "chat-5")
        await { viewModel.messagesFlow.value.singleOrNull()?.status == MessageStatus.Sent }
        // The lines are joined as given and one more newline is appended, so two lines that each
        // end in a newline end with a blank line.
        assertEquals("line 1\nline 2\n\n", String(conversation.uploads.last()))
        viewModel.submitDebugLogs(conversation.id, "crash", "chat-5", arrayListOf("debug A"))
        // Debug logs become a second upload to the same conversation, again with one newline added
        // after the last line.
        await { conversation.uploads.size == 2 }
        assertEquals("debug A\n\n", String(conversation.uploads.last()))

        // The app is marked debuggable before logDebugInfo is called, and each pair is then
        // expected under the ChatDebug tag as key=value.
        RuntimeEnvironment.getApplication().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        viewModel.logDebugInfo("chat" to "chat-5")
        await { ShadowLog.getLogsForTag("ChatDebug").any { it.msg == "chat=chat-5" } }
    }
}
