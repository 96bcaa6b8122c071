/*
 * Callback with no result data: onSuccess, or onFailure with a code and message.
 */
package com.zoho.livechat.android.listeners;

/**
 * Told whether an article asked for from a chat message could be opened.
 */
public interface OpenArticleListener {

    void onSuccess();

    void onFailure(int code, String message);
}
