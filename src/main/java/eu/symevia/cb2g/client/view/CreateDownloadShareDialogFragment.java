package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment that asks whether to create a download link for a file.
 */
public class CreateDownloadShareDialogFragment extends DialogFragment {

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
        mListener = (CreateDownloadShareDialogListener) getActivity();
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_create_download_link)
                .setMessage(R.string.message_q_create_download_link)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCreateDownloadShareDialogCreate();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onCreateDownloadShareDialogCancel();
    }
}
