/*
 * Callback invoked with the help article the user has chosen.
 */
package app.listener;

import app.form.Article;

public interface ArticleSelectListener {
    void onArticleSelected(Article article);
}
