package app.listener;

import java.io.File;

import app.model.ChatMessage;

/**
 * Clicks in a chat message that the chat screen acts on.
 */
public interface ActionListener {

    /** a card's action button */
    void onActionClick();

    /** the action icon of an action or carousel message */
    void onActionClick(ChatMessage message);

    /** the info icon of a card */
    void onInfoClick(ChatMessage message);

    /** the icon of a select field */
    void onIconClick(ChatMessage message);

    /** the close button of an input or slider: the question is skipped */
    void onCloseClicked(ChatMessage message);

    /** a message that failed to send is tapped: it is sent again */
    void onRetry(ChatMessage message);

    /** a downloaded file is tapped */
    void onPreview(File file);
}
