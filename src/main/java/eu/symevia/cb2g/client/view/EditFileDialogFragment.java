/*
 * Rename dialog for a file, built by the inherited createNameDialog; its positive button hands
 * getName() to the host activity's onEditFileDialogOk, and any cancel ends in
 * onEditFileDialogCancel.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment to enter the new name of a file (argument "name": the current one).
 */
public class EditFileDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface EditFileDialogListener {
        void onEditFileDialogOk(String name);

        void onEditFileDialogCancel();
    }

    private EditFileDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement EditFileDialogListener, or this cast throws
        // ClassCastException.
        mListener = (EditFileDialogListener) getActivity();
        return createNameDialog(R.string.title_edit_file, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onEditFileDialogOk(getName());
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs first so the inherited cancel handling completes before the activity is told.
        super.onCancel(dialog);
        mListener.onEditFileDialogCancel();
    }
}
