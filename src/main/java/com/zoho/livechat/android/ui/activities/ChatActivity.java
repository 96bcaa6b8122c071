package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.chat.ImageViewerFragment;
import app.res.R;

/**
 * The chat screen, opened with the extra "chid" (a chat id, or "temp_chid" for a new chat).
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Shows an image of the chat over it (arguments: chat_id, message_id, display_name, file_name, time); back returns.
     */
    public void showImageViewer(Bundle arguments) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().add(R.id.siq_chat_container, fragment).addToBackStack(null).commit();
    }

    public void setToolbarVisibility(int visibility) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        if (visibility == View.VISIBLE) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }
}
