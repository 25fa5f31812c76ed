/*
 * Name-entry dialog for a new room, built by the inherited createNameDialog; its positive button
 * hands getName() to the host activity's onCreateRoomDialogCreate, and any cancel ends in
 * onCreateRoomDialogCancel.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment to enter the name of a new room.
 */
public class CreateRoomDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface CreateRoomDialogListener {
        void onCreateRoomDialogCreate(String name);

        void onCreateRoomDialogCancel();
    }

    private CreateRoomDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement CreateRoomDialogListener, or this cast throws
        // ClassCastException.
        mListener = (CreateRoomDialogListener) getActivity();
        return createNameDialog(R.string.title_create_room, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onCreateRoomDialogCreate(getName());
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs first so the inherited cancel handling completes before the activity is told.
        super.onCancel(dialog);
        mListener.onCreateRoomDialogCancel();
    }
}
