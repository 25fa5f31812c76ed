/*
 * Yes/no dialog asking whether to create a download link; on top of ConfirmDialogFragment it only
 * supplies the texts and forwards OK and cancel to the host activity's listener.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment that asks whether to create a download link for a file.
 */
public class CreateDownloadShareDialogFragment extends ConfirmDialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface CreateDownloadShareDialogListener {
        void onCreateDownloadShareDialogCreate();

        void onCreateDownloadShareDialogCancel();
    }

    private CreateDownloadShareDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement CreateDownloadShareDialogListener or this cast throws
        // ClassCastException; the listener is set here, before any button can be pressed.
        mListener = (CreateDownloadShareDialogListener) getActivity();
        return createDialog(R.string.title_create_download_link, R.string.message_q_create_download_link);
    }

    @Override
    protected void onOk() {
        mListener.onCreateDownloadShareDialogCreate();
    }

    @Override
    protected void onCancelled() {
        mListener.onCreateDownloadShareDialogCancel();
    }
}
