/*
 * Sends every log line to logcat through Log.println, keeping the priority as given; the tag is
 * the one the base class passes in, which is always "TrulincoSDK".
 */
package com.quadelia.trulinco.sdk.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TrulincoDefaultLogHandler extends TrulincoBaseLogHandler {
    private static final String TAG = "TrulincoSDK";

    @Override
    protected void doLog(int priority, @Nullable String tag, @NonNull String message) {
        Log.println(priority, tag, message);
    }

    @Override
    protected String getDefaultTag() {
        return TAG;
    }
}
