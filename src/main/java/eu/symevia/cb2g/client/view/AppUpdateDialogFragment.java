/*
 * Shows an alert asking the user to update, built from title and message string resources that
 * newInstance passes through the fragment arguments. The hosting activity must implement
 * UpdateDialogListener. The update button calls onUpdateDialogUpdate. Cancelling by the cancel
 * button, back or an outside touch reaches onCancel, which calls onUpdateDialogCancel. When the
 * dialog is not cancelable, only the update button is offered and back does not close the dialog.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.cb2g.client.R;

/**
 * Provides a dialog which reminds the user to update an application.
 *
 */
public class AppUpdateDialogFragment extends DialogFragment {
    public static final String BUNDLE_KEY_CANCELABLE = "cancelable";
    public static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";
    public static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";
    private UpdateDialogListener mListener;

    /**
     * The arguments travel in a Bundle so that they survive fragment recreation.
     */
    public static AppUpdateDialogFragment newInstance(int titleTextId, int messageTextId, boolean cancelable) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        bundle.putInt(BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);
        bundle.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);

        AppUpdateDialogFragment fragment = new AppUpdateDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The listener is taken from the host activity on each dialog creation, so it follows
            // the activity after recreation. An activity that does not implement it fails here
            // with a clearer message.
            mListener = (UpdateDialogListener) this.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement " + UpdateDialogListener.class
                    .getName() + "!");
        }

        Bundle bundle = this.getArguments();
        if (bundle == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        int titleTextId = bundle.getInt(BUNDLE_KEY_TITLE_TEXT_ID);
        int messageTextId = bundle.getInt(BUNDLE_KEY_MESSAGE_TEXT_ID);
        // Arguments without the flag default to a cancelable dialog.
        boolean cancelable = bundle.getBoolean(BUNDLE_KEY_CANCELABLE, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(titleTextId);
        builder.setMessage(messageTextId);

        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The button dismisses rather than cancels, so only onUpdateDialogUpdate is called
                // for it.
                mListener.onUpdateDialogUpdate();
            }
        });
        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Cancel rather than dismiss, so that onCancel runs and the listener hears of
                    // it.
                    AppUpdateDialogFragment.this.getDialog().cancel();
                }
            });
        }
        // The fragment, not the builder, decides whether the dialog can be cancelled.
        setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onUpdateDialogCancel();
    }

    public interface UpdateDialogListener {
        void onUpdateDialogUpdate();

        void onUpdateDialogCancel();
    }
}
