/*
 * One-button message dialog: newInstance stores title and message in the arguments bundle, so the
 * texts survive recreation, and onCreateDialog reads them back into an alert dialog.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment that shows an error with one OK button.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String BUNDLE_KEY_TITLE = "title";
    private static final String BUNDLE_KEY_MESSAGE = "message";

    /**
     * Texts are plain strings here, not resource ids as in DecisionDialogFragment.
     */
    public static ErrorDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_MESSAGE, message);

        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK has a null listener, so pressing it only closes the dialog and no callback reaches
        // the activity.
        return new AlertDialog.Builder(getContext())
                .setTitle(getArguments().getString(BUNDLE_KEY_TITLE))
                .setMessage(getArguments().getString(BUNDLE_KEY_MESSAGE))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
