/*
 * Keeps help data in an SQLite database reached only through db(), which opens a helper for the
 * Application that MobilistenInitProvider stored and reopens it if that Application changes.
 * Articles and categories are stored as the item's JSON text and rebuilt into Article and Category
 * objects on read, in rowid order; recent_articles holds only ids and view times and is joined to
 * articles when read. Chats live in an in-memory map whose methods are synchronized on this
 * object, while the database methods share only the synchronized db().
 */
package com.zoho.livechat.android.provider

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.form.Article
import app.form.Category
import app.form.SalesIQChat
import app.json.JsonUtils
import java.util.Hashtable

/**
 * The SDK's local store of help data (an SQLite database in the app's files): articles, categories
 * and the recently viewed articles. Each row keeps the backend's JSON of the item. The visitor's
 * chats are kept in memory, in the order they were saved.
 */
object ChatDataProvider {
    /**
     * Created by db() on first use and replaced when the Application differs; null until the first
     * database call.
     */
    private var helper: Helper? = null
    /**
     * Keyed by chat id; LinkedHashMap keeps insertion order, which getChats returns.
     */
    private val chats = LinkedHashMap<String, SalesIQChat>()

    @Synchronized
    fun clearChats() = chats.clear()

    @Synchronized
    fun saveChat(chat: SalesIQChat) {
        // Removing first moves a re-saved chat to the end, since a plain put on an existing key
        // keeps its old place: saving A, B, then A again orders B, A.
        chats.remove(chat.chatId)
        chats[chat.chatId] = chat
    }

    /**
     * The chat with this chat id or conversation id.
     */
    @Synchronized
    fun getChat(key: String?): SalesIQChat? =
        chats[key] ?: chats.values.firstOrNull { it.conversationId != null && it.conversationId == key }

    /**
     * Returns a copy, so callers can iterate it while other threads save or clear chats.
     */
    @Synchronized
    fun getChats(): List<SalesIQChat> = ArrayList(chats.values)

    /**
     * Opens siq_help.db at version 1; onCreate builds the three tables only when the file is first
     * created.
     */
    private class Helper(val context: Context) : SQLiteOpenHelper(context, "siq_help.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // id is the primary key, so insertArticle's CONFLICT_REPLACE overwrites an article
            // saved again with the same id.
            db.execSQL("CREATE TABLE articles (id TEXT PRIMARY KEY, category_id TEXT, json TEXT)")
            db.execSQL("CREATE TABLE categories (id TEXT PRIMARY KEY, json TEXT)")
            // Holds only ids and view times; getRecentArticles joins it to articles, so a recent
            // id whose article is no longer stored is left out.
            db.execSQL("CREATE TABLE recent_articles (id TEXT PRIMARY KEY, viewed_time INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Synchronized so two threads cannot both build a Helper for a new Application.
     */
    @Synchronized
    private fun db(): SQLiteDatabase {
        // Needs MobilistenInitProvider.onCreate to have stored the Application first; before that
        // the !! throws.
        val context = MobilistenInitProvider.getApplication()!!
        // Identity comparison: a different Application object closes the old helper and opens a
        // new one, while the same one is reused.
        if (helper?.context !== context) {
            helper?.close()
            helper = Helper(context)
        }
        // getWritableDatabase opens, or creates on first use, the file, which is when onCreate
        // runs.
        return helper!!.writableDatabase
    }

    /**
     * Turns the JSON text written by the insert methods back into the map the Article and Category
     * constructors take.
     */
    @Suppress("UNCHECKED_CAST")
    private fun json(text: String) = JsonUtils.parse(text) as Hashtable<String, Any>

    /**
     * REPLACE deletes the old row and inserts a new one with a fresh rowid, so a re-saved article
     * moves to the end of getArticles's order.
     */
    fun insertArticle(resolver: ContentResolver, article: Article) {
        val values = ContentValues()
        values.put("id", article.id)
        values.put("category_id", article.categoryId)
        values.put("json", JsonUtils.toJson(article.json))
        db().insertWithOnConflict("articles", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The articles of one category, or all articles for a null category, in the order stored.
     */
    fun getArticles(categoryId: String?): ArrayList<Article> {
        // Null selects every article; otherwise only rows with that category_id, passed as a bound
        // argument.
        val cursor = if (categoryId == null) {
            db().rawQuery("SELECT json FROM articles ORDER BY rowid", null)
        } else {
            db().rawQuery("SELECT json FROM articles WHERE category_id = ? ORDER BY rowid", arrayOf(categoryId))
        }
        val articles = ArrayList<Article>()
        // use closes the cursor even if building an Article throws.
        cursor.use { while (it.moveToNext()) articles.add(Article(json(it.getString(0)))) }
        return articles
    }

    /**
     * A null category deletes all articles, not just the ones without a category.
     */
    fun deleteArticles(categoryId: String?) {
        if (categoryId == null) {
            db().delete("articles", null, null)
        } else {
            db().delete("articles", "category_id = ?", arrayOf(categoryId))
        }
    }

    /**
     * Replaces the stored categories.
     */
    fun replaceCategories(categories: List<Category>) {
        val db = db()
        // One transaction: if anything throws before setTransactionSuccessful, endTransaction
        // rolls back and the old categories stay.
        db.beginTransaction()
        try {
            db.delete("categories", null, null)
            for (category in categories) {
                val values = ContentValues()
                values.put("id", category.id)
                values.put("json", JsonUtils.toJson(category.json))
                // Plain insert, not replace: a duplicate id in the list makes that insert fail and
                // return -1, so the first one is kept and the rest still go in.
                db.insert("categories", null, values)
            }
            // Only after this call does endTransaction commit the delete and the inserts.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun getCategories(): ArrayList<Category> {
        val categories = ArrayList<Category>()
        db().rawQuery("SELECT json FROM categories ORDER BY rowid", null).use {
            while (it.moveToNext()) categories.add(Category(json(it.getString(0))))
        }
        return categories
    }

    fun hasCategory(categoryId: String): Boolean {
        // Looks only at the categories table, so it is false until replaceCategories has stored
        // that id.
        db().rawQuery("SELECT 1 FROM categories WHERE id = ?", arrayOf(categoryId)).use { return it.moveToFirst() }
    }

    /**
     * Records that the article was viewed now.
     */
    fun updateRecentArticle(articleId: String) {
        val values = ContentValues()
        values.put("id", articleId)
        // Wall-clock time; viewing the same article again replaces its row with the new time.
        values.put("viewed_time", System.currentTimeMillis())
        db().insertWithOnConflict("recent_articles", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The stored articles that were viewed, the latest first.
     */
    fun getRecentArticles(): ArrayList<Article> {
        val articles = ArrayList<Article>()
        // Views in the same millisecond fall back to rowid, and since REPLACE gives a fresh rowid,
        // the later view comes first.
        db().rawQuery("SELECT a.json FROM recent_articles r JOIN articles a ON a.id = r.id ORDER BY r.viewed_time DESC, r.rowid DESC", null).use {
            while (it.moveToNext()) articles.add(Article(json(it.getString(0))))
        }
        return articles
    }

    fun getArticle(articleId: String): Article? {
        db().rawQuery("SELECT json FROM articles WHERE id = ?", arrayOf(articleId)).use {
            // Null when the id is not stored; ArticlesActivity uses that to decide whether to
            // fetch the article.
            return if (it.moveToFirst()) Article(json(it.getString(0))) else null
        }
    }
}
