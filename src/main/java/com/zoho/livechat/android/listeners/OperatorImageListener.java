/*
 * Single-method callback, so it can be given as a lambda.
 */
package com.zoho.livechat.android.listeners;

import android.graphics.drawable.Drawable;

/**
 * Told when an operator's picture has been fetched (null: none).
 */
public interface OperatorImageListener {

    void onSuccess(Drawable drawable);
}
