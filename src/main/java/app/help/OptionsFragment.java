/*
 * Shows the "data" argument as raw, unparsed text in a TextView built in code rather than
 * inflated.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.listener.ClickCallback;

/**
 * Shown over the chat when an action message's options are tapped: the action (argument "data",
 * JSON) as the message that opened it handed it over.
 */
public class OptionsFragment extends Fragment {

    private ClickCallback callback;

    public void setCallback(ClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        // requireArguments throws when no arguments were set; a missing "data" key leaves the view
        // empty.
        view.setText(requireArguments().getString("data"));
        return view;
    }
}
