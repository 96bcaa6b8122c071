package app.support;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.Job;

/**
 * What the help data has been fetched for in this process: the categories, each category's
 * articles (null stands for all articles) and the footer settings; and the running message sends.
 */
public class FetchStateUtils {
    public static final Map<String, Job> sendMessageJobs = new ConcurrentHashMap<>();
    private static final Set<String> fetchedCategories = new HashSet<>();
    private static boolean categoriesFetched = false;
    private static boolean footerAvailable = false;

    /**
     * Forgets all of it (a new SDK session).
     */
    public static synchronized void reset() {
        fetchedCategories.clear();
        categoriesFetched = false;
        footerAvailable = false;
        sendMessageJobs.clear();
    }

    public static synchronized boolean areCategoriesFetched() {
        return categoriesFetched;
    }

    public static synchronized void setCategoriesFetched(boolean fetched) {
        categoriesFetched = fetched;
    }

    public static synchronized boolean isCategoryFetched(String categoryId) {
        return fetchedCategories.contains(categoryId);
    }

    public static synchronized void setCategoryFetched(String categoryId) {
        fetchedCategories.add(categoryId);
    }

    public static synchronized boolean isFooterAvailable() {
        return footerAvailable;
    }

    public static synchronized void setFooterAvailable(boolean available) {
        footerAvailable = available;
    }
}
