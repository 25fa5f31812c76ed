/*
 * Yes/no dialog before deleting the checked nodes; it supplies the delete texts to
 * ConfirmDialogFragment.createDialog and forwards OK and cancel to the host activity's
 * DeleteDialogListener.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment that asks whether to delete the checked nodes.
 */
public class DeleteDialogFragment extends ConfirmDialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface DeleteDialogListener {
        void onDeleteDialogOk();

        void onDeleteDialogCancel();
    }

    private DeleteDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast fails with ClassCastException unless the host activity implements
        // DeleteDialogListener.
        mListener = (DeleteDialogListener) getActivity();
        return createDialog(R.string.title_delete, R.string.message_q_delete);
    }

    @Override
    protected void onOk() {
        // The dialog deletes nothing itself; the activity acts on this call.
        mListener.onDeleteDialogOk();
    }

    @Override
    protected void onCancelled() {
        mListener.onDeleteDialogCancel();
    }
}
