/*
 * Hosts ChatFragment in siq_chat_container and passes it the "chid" extra. showImageViewer stacks
 * an ImageViewerFragment in the same container with a back-stack entry, and setToolbarVisibility
 * lets the screens show or hide the action bar. Permission results for the chat's own request
 * codes are passed to ChatFragment as activity results.
 */
package com.zoho.livechat.android.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.chat.ChatFragment;
import app.chat.ImageViewerFragment;
import app.res.R;

/**
 * The chat screen, opened with the extra "chid" (a chat id, or "temp_chid" for a new chat).
 */
public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.siq_activity_chat);
        // After recreation the fragment manager restores ChatFragment with its arguments; adding
        // another here would stack two.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("chid", getIntent().getStringExtra("chid"));
            ChatFragment fragment = new ChatFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.siq_chat_container, fragment).commit();
        }
    }

    /**
     * Shows an image of the chat over it (arguments: chat_id, message_id, display_name, file_name, time); back returns.
     */
    public void showImageViewer(Bundle arguments) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(arguments);
        // add, not replace: the chat fragment stays underneath with its state, and back pops only
        // the viewer.
        getSupportFragmentManager().beginTransaction().add(R.id.siq_chat_container, fragment).addToBackStack(null).commit();
    }

    public void setToolbarVisibility(int visibility) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar this does nothing.
        if (actionBar == null) return;
        // Any other value, INVISIBLE as well as GONE, hides it.
        if (visibility == View.VISIBLE) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * A granted permission the chat screen asked for (301 storage, 302 camera) goes on to it as a result; a refusal
     * does not, so a "never ask again" refusal is not asked again at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // findFragmentById returns the most recently added fragment in the container, so while the
        // image viewer is on top this is not ChatFragment and the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.siq_chat_container);
        // Only the first result is checked, as for a one-permission request; an empty array, from
        // a cancelled request, counts as refused.
        if ((requestCode == 301 || requestCode == 302) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && fragment instanceof ChatFragment) {
            // RESULT_OK with null data; the fragment tells storage and camera apart by
            // requestCode.
            fragment.onActivityResult(requestCode, RESULT_OK, null);
        }
    }
}
