/*
 * Callback invoked with the help article that was tapped.
 */
package app.listener;

import app.form.Article;

public interface ArticleClickListener {
    void onArticleClick(Article article);
}
