/*
 * Base for yes/no dialogs: a subclass builds its dialog with createDialog and gets onOk for OK and
 * onCancelled for the Cancel button, back or an outside tap, because the Cancel button cancels the
 * dialog and onCancel forwards to onCancelled.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.cb2g.client.R;

/**
 * Base of the dialog fragments that ask a question with OK and Cancel; Cancel and back cancel.
 */
public abstract class ConfirmDialogFragment extends DialogFragment {

    protected abstract void onOk();

    protected abstract void onCancelled();

    /**
     * Title and message are string resource ids; subclasses call this from onCreateDialog and
     * return the result.
     */
    protected Dialog createDialog(int titleTextId, int messageTextId) {
        return new AlertDialog.Builder(getContext())
                .setTitle(titleTextId)
                .setMessage(messageTextId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling instead of dismissing makes the button reach onCancelled
                        // through onCancel, the same path as back.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelled();
    }
}
