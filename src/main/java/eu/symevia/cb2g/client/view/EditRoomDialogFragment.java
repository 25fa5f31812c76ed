/*
 * Rename dialog for a room, built by the inherited createNameDialog; its positive button hands
 * getName() to the host activity's onEditRoomDialogOk, and any cancel ends in
 * onEditRoomDialogCancel.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment to enter the new name of a room (argument "name": the current one).
 */
public class EditRoomDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface EditRoomDialogListener {
        void onEditRoomDialogOk(String name);

        void onEditRoomDialogCancel();
    }

    private EditRoomDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement EditRoomDialogListener, or this cast throws
        // ClassCastException.
        mListener = (EditRoomDialogListener) getActivity();
        return createNameDialog(R.string.title_edit_room, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onEditRoomDialogOk(getName());
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs first so the inherited cancel handling completes before the activity is told.
        super.onCancel(dialog);
        mListener.onEditRoomDialogCancel();
    }
}
