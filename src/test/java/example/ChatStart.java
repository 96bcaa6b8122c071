package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.chat.ImageViewerFragment;
import app.help.HelpTestSupport;
import app.model.ChatMessage;
import app.res.R;
import app.support.AttachmentHelper;
import app.support.ChatUtils;
import backend.BackendServer;
import backend.ChatEndpoints;
import storage.Storage;

/**
 * The chat part of the SDK's start, run by hand (README): a new visitor taps the help screen's chat button
 * and sends a first text, which starts the chat; the operator answers. It prints what the chat screen
 * shows, writes target/chat-screen.png and opens a picture of the chat in the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ChatStart {

    @Test
    public void start() throws Exception {
        BackendServer server = HelpTestSupport.startBackend();
        try {
            SalesIQActivity help = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
            // The chat button only exists once the help screen has loaded, so clicking before this
            // wait could find no view.
            HelpTestSupport.await(() -> help.findViewById(R.id.chat_button) != null);
            help.findViewById(R.id.chat_button).performClick();
            // Robolectric only records the intent the click asked for; the chat activity is built
            // from that same intent below so that it gets the same extras.
            Intent intent = shadowOf(help).getNextStartedActivity();
            System.out.println("Chat button opens " + intent.getComponent().getShortClassName() + " for chid " + intent.getStringExtra("chid"));

            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
            TextView input = chat.findViewById(R.id.siq_chat_input);
            input.setText("Where is my order?");
            chat.findViewById(R.id.siq_chat_send).performClick();
            // The wait is for a view whose whole text is exactly "Sent", not for any text that
            // contains that word.
            HelpTestSupport.await(() -> shows(chat, "Sent"));
            // The chat id is only known after the first message has been sent, since the open chat
            // is read back from ChatUtils at this point.
            String chatId = ChatUtils.getOpenChat().getChatId();
            System.out.println("Started chat " + chatId + " in department " + ChatEndpoints.INSTANCE.conversation(chatId).getDepartmentId());
            ChatEndpoints.INSTANCE.addOperatorMessage(chatId, "Ava", "It left our warehouse today.");
            // The operator's message exists only on the backend; the wait that follows expects it
            // to appear on screen after this local broadcast.
            LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("receivelivechat").putExtra("message", "refreshchat"));
            HelpTestSupport.await(() -> shows(chat, "It left our warehouse today."));

            View root = chat.getWindow().getDecorView();
            System.out.println("Chat screen:");
            SdkStart.print(root);
            // The bitmap is as large as the laid-out decor view; native graphics mode makes the
            // draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/chat-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/chat-screen.png");

            // a picture the operator sent, already on the device, opens in the image viewer
            File picture = AttachmentHelper.INSTANCE.getAttachmentFile("parcel.png");
            // The screenshot just drawn is reused as the operator's picture, so the attachment is
            // a valid PNG of known length.
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The stored message is an operator file message in the open chat, and both its
            // attachment size and its downloaded info use the picture's byte length and path, so
            // the file counts as already on the device.
            new Storage().save(new ChatMessage("picture-1", chatId, ChatMessage.MessageType.File, null, null, null, null,
                    System.currentTimeMillis(), ChatMessage.MessageStatus.Sent, ChatMessage.Source.Operator, new ChatMessage.Sender(null, "Ava"),
                    new ChatMessage.MessageAttachment("image/png", picture.length(), "parcel.png", "image/png", null),
                    new ChatMessage.MessageInfo(picture.getPath(), picture.length(), picture.length(), null),
                    null, null, null, null, false, false, null), null, true);
            // The file message's view only exists after the stored message has reached the chat
            // list.
            HelpTestSupport.await(() -> chat.findViewById(R.id.file_content_layout) != null);
            chat.findViewById(R.id.file_content_layout).performClick();
            // The viewer's fragment, its view and then the toolbar's subtitle all become ready at
            // different times, so all three are checked before the toolbar is read.
            HelpTestSupport.await(() -> last(chat) instanceof ImageViewerFragment && last(chat).getView() != null
                    && ((Toolbar) last(chat).getView().findViewById(R.id.siq_chatimagesview_toolbar)).getSubtitle() != null);
            Toolbar toolbar = last(chat).getView().findViewById(R.id.siq_chatimagesview_toolbar);
            System.out.println("Image viewer: " + toolbar.getTitle() + " / " + toolbar.getSubtitle());
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the fragment added last to the chat activity, or null when it has none.
     */
    private static Fragment last(ChatActivity chat) {
        java.util.List<Fragment> fragments = chat.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /**
     * Searches the view tree depth-first and returns true on the first TextView whose whole text
     * equals the given text; hidden views are searched too.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the chat activity's whole window, including the toolbar and any dialogs attached to
     * the decor view.
     */
    private static boolean shows(ChatActivity chat, String text) {
        return shows(chat.getWindow().getDecorView(), text);
    }
}
