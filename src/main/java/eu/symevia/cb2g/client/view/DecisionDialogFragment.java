package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.cb2g.client.R;

/**
 * Dialog fragment that asks a question with OK and Cancel. The host activity learns the answer
 * together with the fragment's tag.
 */
public class DecisionDialogFragment extends DialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface DecisionDialogListener {
        void onDecisionDialogOk(String fragmentTag);

        void onDecisionDialogCancel(String fragmentTag);
    }

    private static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";
    private static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";

    private DecisionDialogListener mListener;

    public static DecisionDialogFragment newInstance(int titleTextId, int messageTextId) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        args.putInt(BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);

        DecisionDialogFragment fragment = new DecisionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mListener = (DecisionDialogListener) getActivity();
        return new AlertDialog.Builder(getContext())
                .setTitle(getArguments().getInt(BUNDLE_KEY_TITLE_TEXT_ID))
                .setMessage(getArguments().getInt(BUNDLE_KEY_MESSAGE_TEXT_ID))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDecisionDialogOk(getTag());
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
        mListener.onDecisionDialogCancel(getTag());
    }
}
