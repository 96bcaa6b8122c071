/*
 * Loads a chat's messages on an IO coroutine and publishes, through a StateFlow, the image
 * messages whose downloaded file still exists. Observers see an empty list until the first
 * successful load. A failed load leaves the last published list in place.
 */
package app.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import messages.MessageRepository
import storage.Storage
import java.io.File

/** The chat's image messages whose files are on this device, oldest first: what the image viewer pages through. */
class ImageViewerViewModel : ViewModel() {
    /**
     * Built on first use, so a view model that never loads never creates a repository.
     */
    private val messageRepository by lazy { MessageRepository(Storage()) }
    private val imagesState = MutableStateFlow<List<ChatImage>>(emptyList())
    val images: StateFlow<List<ChatImage>> = imagesState.asStateFlow()

    fun loadImages(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = messageRepository.getMessages(null, chatId)
            if (result.isSuccess) {
                // Keeps File messages with an image MIME type and drops those with no recorded
                // path or whose file is gone. Each image is named by its attachment name, or else
                // by the file's name, and a missing time becomes 0.
                imagesState.value = result.data
                    .filter { it.messageType == ChatMessage.MessageType.File && it.attachment?.mime?.startsWith("image/") == true }
                    .mapNotNull { message -> message.downloadInfo?.path?.let { File(it) }?.takeIf { it.exists() }?.let { message to it } }
                    .map { (message, file) ->
                        ChatImage(message.id, file, message.attachment?.name ?: file.name, message.messageTime ?: 0L, message.sender?.name)
                    }
            }
        }
    }
}
