/*
 * Base for help screens; each subclass reports whether it uses a toolbar.
 */
package app.help;

import androidx.fragment.app.Fragment;

public abstract class BaseHelpFragment extends Fragment {
    public abstract boolean useToolbar();
}
