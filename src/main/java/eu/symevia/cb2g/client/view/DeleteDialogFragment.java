package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment that asks whether to delete the checked nodes.
 */
public class DeleteDialogFragment extends DialogFragment {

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
        mListener = (DeleteDialogListener) getActivity();
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_delete)
                .setMessage(R.string.message_q_delete)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDeleteDialogOk();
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
        mListener.onDeleteDialogCancel();
    }
}
