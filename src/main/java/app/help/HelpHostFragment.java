/*
 * Hosts the help section. When the view is created, it fills the fragment container with either
 * the category screen or the article list, depending on ChatUtils.shouldShowCategories, and passes
 * the articles title in both cases.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.res.IdRes;
import app.res.LayoutIds;

import app.support.ChatUtils;

public class HelpHostFragment extends BaseHelpFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_help, container, false);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Only the category screen gets "parent_category" true, which lets it show recent
        // articles. The article list gets no "category_id", so it works with a null category.
        if(ChatUtils.shouldShowCategories()) {
            Fragment fragment = new CategoryFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", ChatUtils.getArticlesTitle());
            bundle.putBoolean("parent_category", true);
            fragment.setArguments(bundle);
            // The replace is committed without addToBackStack, so this first screen is not a
            // back-stack entry.
            transaction.replace(IdRes.fragment_container, fragment, CategoryFragment.class.getName()).commit();
        }
        else {
            Fragment fragment = new ArticleListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", ChatUtils.getArticlesTitle());
            fragment.setArguments(bundle);
            transaction.replace(IdRes.fragment_container, fragment, ArticleListFragment.class.getName()).commit();
        }
        return view;
    }

    @Override
    public boolean useToolbar() {
        return false;
    }
}
