package com.zoho.livechat.android.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The chat screen, opened with the extra "chid" (a chat id, or "temp_chid" for a new chat).
 */
public class ChatActivity extends AppCompatActivity {
}
