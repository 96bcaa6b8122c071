/*
 * Parses the "data" argument with JsonUtils and shows its "title" value in a plain TextView. The
 * view is built in code, not inflated from a layout.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Hashtable;

import app.json.JsonUtils;
import app.listener.FragmentCallback;

/**
 * Shown over the chat when a card's share button is tapped: the title of the article that the card's
 * meta (argument "data", JSON) names.
 */
public class ArticleFragment extends Fragment {

    private FragmentCallback callback;

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        // requireArguments throws when no arguments were set. The cast needs a JSON object,
        // because JsonUtils.parse returns a Hashtable only for objects.
        Hashtable<?, ?> meta = (Hashtable<?, ?>) JsonUtils.parse(requireArguments().getString("data"));
        // A missing title leaves the view empty. A title that is not a JSON string fails the
        // String cast.
        view.setText((String) meta.get("title"));
        return view;
    }
}
