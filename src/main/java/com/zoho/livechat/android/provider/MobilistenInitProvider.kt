/*
 * A ContentProvider used only as a startup hook: onCreate keeps the Application in a companion
 * field and starts ChatSession, and every data method returns null or 0. getApplication stays null
 * until onCreate has run.
 */
package com.zoho.livechat.android.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.core.ChatSession

/**
 * Declared in the manifest so that Android creates it when the app starts: it hands the SDK its
 * Application and starts the SDK's session. It serves no data.
 */
class MobilistenInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // A context that is not an Application makes onCreate return false, leaving the
        // application unset and the session unstarted.
        val app = context?.applicationContext as? Application ?: return false
        // Stored before ChatSession.start, so code that start runs can already call
        // getApplication.
        application = app
        ChatSession.start(app)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private var application: Application? = null

        @JvmStatic
        fun getApplication(): Application? = application
    }
}
