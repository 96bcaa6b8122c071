package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.config.ChatConfig;
import app.help.HelpHostFragment;
import app.res.R;
import app.support.ChatUtils;

/**
 * The SDK's start: the help centre. HelpHostFragment picks the first help screen and puts it into
 * fragment_container.
 */
public class SalesIQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesiq);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.help_host, new HelpHostFragment()).commit();
        }
    }

    /**
     * Whether each help screen shows its own title (the "fragment_titles" setting).
     */
    public boolean isFragmentTitleEnabled() {
        return ChatConfig.getPreferences().getBoolean("fragment_titles", true);
    }

    /**
     * The help centre's title: the articles title setting, or else "Help".
     */
    public void showDefaultTitle() {
        String title = ChatUtils.getArticlesTitle();
        getSupportActionBar().setTitle(title != null ? title : getString(R.string.help_title));
    }
}
