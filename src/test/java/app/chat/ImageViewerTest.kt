/*
 * Opens the real ChatActivity for a locally stored chat and checks the image viewer and the
 * message dialog through the views a user would touch. Images enter the chat by writing a small
 * PNG and saving a File message to Storage. Clicking the chat's file content then opens
 * ImageViewerFragment, whose toolbar and ImagePager are driven directly and checked against
 * started activities, permission requests and files in the Downloads folder. The last test covers
 * MessageDialog's button callback and how its theme mode follows the night qualifier and the
 * SYNC_WITH_OS preference.
 */
package app.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.config.ChatConfig
import app.form.SalesIQChat
import app.help.HelpTestSupport
import app.model.ChatMessage
import app.res.R
import app.support.AttachmentHelper
import backend.BackendServer
import backend.ChatEndpoints
import chat.ThemeModes
import com.zoho.livechat.android.provider.ChatDataProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import dialog.MessageDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storage.Storage
import java.io.File

/**
 * Each test runs with a fresh backend and a ChatActivity launched for the saved chat demo-chat.
 */
@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    private lateinit var server: BackendServer
    /**
     * Launched in setUp with a chid extra naming demo-chat, after that chat is saved in
     * ChatDataProvider.
     */
    private lateinit var activity: ChatActivity

    @Before
    fun setUp() {
        clearFileProviderRoots()
        server = HelpTestSupport.startBackend()
        ChatDataProvider.saveChat(SalesIQChat("demo-chat", "demo-chat", "visitor-1", "session-1", 2))
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("chid", "demo-chat")
        activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Writes a 4x4 PNG under the attachment name id.png and stores a File message from Ava at the
     * given time. Its download info points at that file, with both sizes set to the file's length.
     */
    private fun image(id: String, time: Long) {
        val file = AttachmentHelper.getAttachmentFile("$id.png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Storage().save(ChatMessage(id, "demo-chat", ChatMessage.MessageType.File, messageTime = time, sender = ChatMessage.Sender(name = "Ava"),
            attachment = ChatMessage.MessageAttachment("image/png", file.length(), "$id.png", "image/png"),
            downloadInfo = ChatMessage.MessageInfo(file.path, file.length(), file.length())))
    }

    @Test
    fun viewerPagesSharesSavesAndTogglesItsToolbar() {
        val now = System.currentTimeMillis()
        // One image from now and one from 24 hours earlier, so their subtitles fall on Today and
        // Yesterday.
        image("img-today", now)
        image("img-yesterday", now - 24 * 3600 * 1000L)
        HelpTestSupport.await { activity.findViewById<View>(R.id.file_content_layout) != null }
        activity.findViewById<View>(R.id.file_content_layout)!!.performClick()
        // The viewer is added as a fragment of the activity and taken as the last one.
        HelpTestSupport.await { activity.supportFragmentManager.fragments.lastOrNull() is ImageViewerFragment }
        val viewer = activity.supportFragmentManager.fragments.last() as ImageViewerFragment
        val toolbar = viewer.requireView().findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)!!
        val pager = viewer.requireView().findViewById<ImagePager>(R.id.siq_imagepager)!!
        HelpTestSupport.await { pager.adapter?.count == 2 }
        // While the viewer is open, the activity's action bar is hidden and the viewer's own
        // toolbar shows the sender's name.
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals("Ava", toolbar.title)
        val first = toolbar.subtitle.toString()
        // 1 - currentItem flips between page 0 and page 1, whichever was shown first.
        pager.currentItem = 1 - pager.currentItem
        HelpTestSupport.await { toolbar.subtitle.toString() != first }
        // Each subtitle starts with the day word before a comma, and the two pages must give one
        // Today and one Yesterday.
        assertEquals(setOf("Today", "Yesterday"), setOf(first, toolbar.subtitle.toString()).map { it.substringBefore(",") }.toSet())

        toolbar.menu.performIdentifierAction(R.id.image_viewer_share, 0)
        // The share action starts an activity whose EXTRA_INTENT is an ACTION_SEND intent.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        toolbar.menu.performIdentifierAction(R.id.image_viewer_save, 0)
        // Saving first asks for write permission instead of writing at once.
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant is delivered by calling the fragment's result method directly.
        viewer.onRequestPermissionsResult(401, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "img-today.png")
        val other = File(saved.parentFile, "img-yesterday.png")
        // The saved copy keeps the attachment name in Downloads. Either image may be the current
        // page, so either file counts.
        assertTrue(saved.exists() || other.exists())

        val broadcasts = LocalBroadcastManager.getInstance(activity)
        // Each broadcast with this action toggles the toolbar: the first hides it (INVISIBLE) and
        // the second shows it again.
        broadcasts.sendBroadcast(Intent("201"))
        HelpTestSupport.await { toolbar.visibility == View.INVISIBLE }
        broadcasts.sendBroadcast(Intent("201"))
        HelpTestSupport.await { toolbar.visibility == View.VISIBLE }

        // once closed, the viewer's pager no longer follows the chat's images
        activity.onBackPressedDispatcher.onBackPressed()
        image("img-older", now - 3 * 24 * 3600 * 1000L)
        HelpTestSupport.await { activity.supportFragmentManager.fragments.none { it is ImageViewerFragment } }
        activity.findViewById<View>(R.id.file_content_layout)!!.performClick()
        // A reopened viewer shows all three stored images.
        HelpTestSupport.await { (activity.supportFragmentManager.fragments.last() as? ImageViewerFragment)?.view?.findViewById<ImagePager>(R.id.siq_imagepager)?.adapter?.count == 3 }
        // The closed viewer's pager keeps its old count of 2.
        assertEquals(2, pager.adapter!!.count)
    }

    @Test
    fun downloadedPictureOpensInTheViewerAndStaysDownloaded() {
        // Only the size of the backend's photo.png is read here. The message carries no download
        // info, unlike those from image().
        val size = File("stubs/backend/files/photo.png").length()
        Storage().save(ChatMessage("pic", "demo-chat", ChatMessage.MessageType.File, messageTime = 1L, sender = ChatMessage.Sender(name = "Ava"),
            attachment = ChatMessage.MessageAttachment("image/png", size, "photo.png", "image/png", "photo.png")))
        HelpTestSupport.await { activity.findViewById<View>(R.id.file_content_layout) != null }
        activity.findViewById<View>(R.id.file_content_layout)!!.performClick()
        // The download layout going away marks the end of the download that the click started.
        HelpTestSupport.await { activity.findViewById<View>(R.id.file_download_layout)!!.visibility == View.GONE }
        // the next message redraws the chat from the store
        val next = ChatEndpoints.addOperatorMessage("demo-chat", "Ava", "Here is your photo").get("id").asString
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("receivelivechat").putExtra("message", "refreshchat"))
        // The refresh has reloaded the chat once the operator message is in Storage.
        HelpTestSupport.await { Storage().get("demo-chat", next) != null }
        activity.findViewById<View>(R.id.file_content_layout)!!.performClick()
        // After the redraw the picture still opens in the viewer as its only image.
        HelpTestSupport.await { (activity.supportFragmentManager.fragments.last() as? ImageViewerFragment)?.view?.findViewById<ImagePager>(R.id.siq_imagepager)?.adapter?.count == 1 }
    }

    @Test
    fun messageDialogShowsAndFollowsNightMode() {
        var clicked: Int? = null
        // The listener receives the which value of the clicked button.
        MessageDialog.show(activity, "The chat has ended", buttonText = "OK", buttonListener = { _, which -> clicked = which })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("The chat has ended", dialog.findViewById<TextView>(R.id.message_text)!!.text.toString())
        dialog.findViewById<TextView>(R.id.positive_button)!!.apply { assertEquals("OK", text.toString()) }.performClick()
        // -1 is DialogInterface.BUTTON_POSITIVE.
        assertEquals(-1, clicked)

        // While the theme follows the system, the night qualifier gives DARK and notnight gives
        // LIGHT.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(ThemeModes.DARK, MessageDialog.getThemeMode())
        RuntimeEnvironment.setQualifiers("+notnight")
        assertEquals(ThemeModes.LIGHT, MessageDialog.getThemeMode())
        // commit writes the preference synchronously, so the next call already sees SYNC_WITH_OS
        // off and gets DEFAULT.
        ChatConfig.getPreferences().edit().putBoolean("SYNC_WITH_OS", false).commit()
        assertEquals(ThemeModes.DEFAULT, MessageDialog.getThemeMode())
    }
}
