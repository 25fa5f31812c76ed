/*
 * Shows a dialog holding a share link that is built from three fragment arguments: server URL,
 * path and access key. The host activity must implement DownloadShareDialogListener, and arguments
 * must be set before the dialog is created. The share button reports to the listener, while the
 * cancel button, back or an outside touch end in onCancel, which reports cancellation.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment for download operations.
 */
public class DownloadShareDialogFragment extends DialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface DownloadShareDialogListener {
        /**
         * Called when create download share dialog is cancelled.
         */
        void onDownloadShareDialogCancel();

        /**
         * Called when user presses the share link button.
         */
        void onDownloadShareDialogShareLink();
    }

    /**
     * Bundle key for server URL.
     */
    public static final String BUNDLE_KEY_LINK_SERVER_URL = "link_server_url";

    /**
     * Bundle key for path.
     */
    public static final String BUNDLE_KEY_LINK_PATH = "link_path";

    /**
     * Bundle key for access key.
     */
    public static final String BUNDLE_KEY_LINK_ACCESS_KEY = "link_access_key";

    /**
     * Stores the listener.
     */
    private DownloadShareDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // make sure the parent has implemented the interface
        try {
            // The cast fails if the activity does not implement the listener, and the rethrow adds
            // the activity's name to the message.
            mListener = (DownloadShareDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + DownloadShareDialogListener.class.getName() + "!");
        }

        // get arguments
        final Bundle args = getArguments();
        if (args == null) throw new IllegalStateException("Arguments missing!");
        final String serverUrl = args.getString(BUNDLE_KEY_LINK_SERVER_URL);
        final String path = args.getString(BUNDLE_KEY_LINK_PATH);
        // A missing key yields null, which string concatenation below prints as "null".
        final String accessKey = args.getString(BUNDLE_KEY_LINK_ACCESS_KEY);

        // prepare view
        final FrameLayout rootView = (FrameLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_link, null);
        final EditText link = rootView.findViewById(R.id.view_link);
        // The parts are joined with a slash only before the key, so the path must carry its own
        // leading separator; for example, URL "S", path "/p" and key "k" give "S/p/k".
        link.setText(serverUrl + path + "/" + accessKey);

        // build dialog
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.title_create_download_link).setView(rootView).setPositiveButton(R.string.share_link,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog closes after this button without going through onCancel, so
                        // only the share callback fires.
                        mListener.onDownloadShareDialogShareLink();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Calling cancel() routes to onCancel below, so this button and the back key
                // report cancellation the same way.
                DownloadShareDialogFragment.this.getDialog().cancel();
            }
        });
        return dialogBuilder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // mListener is set in onCreateDialog, which runs before the dialog can be cancelled.
        mListener.onDownloadShareDialogCancel();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Nothing extra is stored, because the link is rebuilt from the arguments when the dialog
        // is recreated.
        super.onSaveInstanceState(outState);
    }
}
