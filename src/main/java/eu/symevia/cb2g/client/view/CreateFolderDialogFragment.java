/*
 * Name-entry dialog for a new folder: the dialog comes from the inherited createNameDialog, and
 * this class only wires its positive button to onCreateFolderDialogCreate with getName() and a
 * cancel to onCreateFolderDialogCancel on the host activity.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment to enter the name of a new folder.
 */
public class CreateFolderDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface CreateFolderDialogListener {
        void onCreateFolderDialogCreate(String name);

        void onCreateFolderDialogCancel();
    }

    private CreateFolderDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement CreateFolderDialogListener, or this cast throws
        // ClassCastException.
        mListener = (CreateFolderDialogListener) getActivity();
        return createNameDialog(R.string.title_create_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onCreateFolderDialogCreate(getName());
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs first so the inherited cancel handling completes before the activity is told.
        super.onCancel(dialog);
        mListener.onCreateFolderDialogCancel();
    }
}
