package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment for user logout.
 */
public class LogoutDialogFragment extends DialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface LogoutDialogListener {
        /**
         * Will be called when the user cancels the dialog.
         */
        void onLogoutDialogCancel();

        /**
         * Will be called when the user presses the ok button.
         */
        void onLogoutDialogOk();
    }

    /**
     * Bundle key for title text id.
     */
    public static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";

    /**
     * Bundle key for message text id.
     */
    public static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";

    /**
     * Bundle key for cancelable state.
     */
    public static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    /**
     * Stores the listener.
     */
    private LogoutDialogListener mListener;

    /**
     * Create new instance of logout dialog.
     *
     * @param titleTextId   Title text id.
     * @param messageTextId Message text id.
     * @param isCancelable  Cancelable state.
     * @return New dialog instance.
     */
    public static LogoutDialogFragment newInstance(final int titleTextId, final int messageTextId, final boolean isCancelable) {
        // Use this factory. onCreateDialog throws when the arguments are missing.
        final Bundle args = new Bundle();
        args.putInt(LogoutDialogFragment.BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        args.putInt(LogoutDialogFragment.BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);
        args.putBoolean(LogoutDialogFragment.BUNDLE_KEY_CANCELABLE, isCancelable);

        final LogoutDialogFragment fragment = new LogoutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // make sure the parent has implemented the interface
        try {
            // A hosting activity without the listener interface fails here with a message naming
            // the interface.
            mListener = (LogoutDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + LogoutDialogListener.class.getName() + "!");
        }

        // get arguments
        final Bundle args = getArguments();
        if (args == null) throw new IllegalStateException("Arguments missing!");
        final int titleTextId = args.getInt(BUNDLE_KEY_TITLE_TEXT_ID);
        final int messageTextId = args.getInt(BUNDLE_KEY_MESSAGE_TEXT_ID);
        // Cancelable defaults to true when the key is absent. The text ids default to 0.
        final boolean isCancelable = args.getBoolean(BUNDLE_KEY_CANCELABLE, true);

        // build dialog
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(titleTextId);
        dialogBuilder.setMessage(messageTextId);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onLogoutDialogOk();
                    }
                }
        );
        // A non-cancelable dialog gets no Cancel button, so OK is the only button shown.
        if (isCancelable) {
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // cancel() runs onCancel, which reports onLogoutDialogCancel to the listener.
                    LogoutDialogFragment.this.getDialog().cancel();
                }
            });
        }
        // The fragment, not the builder, decides whether the dialog can be cancelled.
        setCancelable(isCancelable);
        return dialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onLogoutDialogCancel();
    }
}
