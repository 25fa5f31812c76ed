/*
 * Shows the base class's name dialog under the rename-folder title and reports the outcome to the
 * hosting activity: OK passes the entered name, and cancelling reports the cancel. The activity
 * becomes the listener when the dialog is built, so it must implement RenameFolderDialogListener.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment to enter the new name of a folder (argument "name": the current one).
 */
public class RenameFolderDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface RenameFolderDialogListener {
        void onRenameFolderDialogOk(String name);

        void onRenameFolderDialogCancel();
    }

    private RenameFolderDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A ClassCastException is thrown here if the activity does not implement the listener.
        mListener = (RenameFolderDialogListener) getActivity();
        return createNameDialog(R.string.title_rename_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is read at the moment OK is pressed, not when the dialog was built.
                mListener.onRenameFolderDialogOk(getName());
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onRenameFolderDialogCancel();
    }
}
