/*
 * A list adapter that reports an action on a row to a listener as that row's long id.
 */
package eu.symevia.cb2g.client.adapter;

import android.widget.ListAdapter;

public interface ActionCursorAdapter extends ListAdapter {
    void setOnActionClickedListener(OnActionClickedListener listener);

    interface OnActionClickedListener {
        void onAction(long id);
    }
}
