/*
 * Adapts Timber logging to a single output hook. log ignores the tag Timber passes and uses
 * getDefaultTag() instead, and merges any throwable's stack trace into the message before calling
 * doLog, so subclasses supply only a tag and a writer.
 */
package com.quadelia.trulinco.sdk.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.MessageFormat;

import timber.log.Timber;

public abstract class TrulincoBaseLogHandler extends Timber.Tree {

    @Override
    protected void log(int priority, @Nullable String tag, @NonNull String message, @Nullable Throwable t) {
        // Log.getStackTraceString returns an empty string when t is null, so that case logs the
        // message alone; otherwise the trace follows the message on a new line.
        String throwableString = Log.getStackTraceString(t);
        if (throwableString.isEmpty())
            doLog(priority, getDefaultTag(), message);
        else
            doLog(priority, getDefaultTag(), MessageFormat.format("{0}\n{1}", message, throwableString));
    }

    protected abstract String getDefaultTag();

    protected abstract void doLog(int priority, @Nullable String tag, @NonNull String message);
}
