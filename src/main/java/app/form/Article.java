/*
 * Wraps one parsed backend table for a help article and converts each field through ChatUtils
 * whenever its getter runs, so the getters see any later change to the table that getJson returns.
 */
package app.form;

import java.io.Serializable;
import java.util.Hashtable;

import app.support.ChatUtils;

/**
 * A help article, read from the backend's JSON (id, title, category_id, category_name, views,
 * badge_count, content).
 */
public class Article implements Serializable {
    /**
     * This is the caller's own table, kept without a copy.
     */
    private final Hashtable<String, Object> json;

    public Article(Hashtable<String, Object> json) {
        this.json = json;
    }

    public Hashtable<String, Object> getJson() {
        return json;
    }

    public String getId() {
        return ChatUtils.getStringValue(json.get("id"));
    }

    public String getName() {
        return ChatUtils.getStringValue(json.get("title"));
    }

    public String getCategoryId() {
        return ChatUtils.getStringValue(json.get("category_id"));
    }

    public String getContent() {
        return ChatUtils.getStringValue(json.get("content"));
    }

    /**
     * How often the article was viewed.
     */
    public int getCount() {
        // Taken from "views", so it counts views, unlike Category.getCount, which counts articles.
        return ChatUtils.getIntegerValue(json.get("views"));
    }

    public int getBadgeCount() {
        return ChatUtils.getIntegerValue(json.get("badge_count"));
    }
}
