/*
 * Wraps one parsed backend table for a help category and converts each field through ChatUtils
 * each time a getter is called.
 */
package app.form;

import java.util.Hashtable;

import app.support.ChatUtils;

/**
 * A help category, read from the backend's JSON (id, name, article_count).
 */
public class Category {
    private final Hashtable<String, Object> json;

    public Category(Hashtable<String, Object> json) {
        this.json = json;
    }

    public Hashtable<String, Object> getJson() {
        return json;
    }

    public String getId() {
        return ChatUtils.getStringValue(json.get("id"));
    }

    public String getName() {
        return ChatUtils.getStringValue(json.get("name"));
    }

    /**
     * The number of articles in the category.
     */
    public int getCount() {
        // Read from "article_count" in the JSON, not counted from any list of articles.
        return ChatUtils.getIntegerValue(json.get("article_count"));
    }
}
