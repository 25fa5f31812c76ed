package eu.symevia.cb2g.client;

import android.support.v4.app.Fragment;

/**
 * A fragment that lists nodes and lets the user check some of them for an action.
 */
public abstract class ListFragment extends Fragment {

    /**
     * Unchecks all checked items and ends the selection.
     */
    public abstract void uncheckItems();
}
