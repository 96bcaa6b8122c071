/*
 * Callback for an article request: it ends in onSuccess with the articles, or onFailure with a
 * code and message.
 */
package com.zoho.livechat.android.listeners;

import java.util.ArrayList;

import app.form.Article;

/**
 * Hears the result of an article list request.
 */
public interface FAQListener {
    void onSuccess(ArrayList<Article> articles);

    void onFailure(int code, String message);
}
