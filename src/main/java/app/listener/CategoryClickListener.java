/*
 * Callback invoked with the help category that was tapped.
 */
package app.listener;

import app.form.Category;

public interface CategoryClickListener {
    void onCategoryClick(Category category);
}
