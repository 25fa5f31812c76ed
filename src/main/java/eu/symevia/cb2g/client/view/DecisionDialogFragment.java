/*
 * Generic yes/no dialog whose title and message resource ids travel in the arguments bundle, so
 * they survive recreation. Because one host activity can show several of these, each answer is
 * reported with getTag(), the tag given when the fragment was shown, and the activity tells the
 * questions apart by it.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Dialog fragment that asks a question with OK and Cancel. The host activity learns the answer
 * together with the fragment's tag.
 */
public class DecisionDialogFragment extends ConfirmDialogFragment {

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

    /**
     * Use this factory rather than the constructor: onCreateDialog reads both ids from the
     * arguments and fails on a fragment that has none.
     */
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
        return createDialog(getArguments().getInt(BUNDLE_KEY_TITLE_TEXT_ID),
                getArguments().getInt(BUNDLE_KEY_MESSAGE_TEXT_ID));
    }

    @Override
    protected void onOk() {
        // getTag is null if the fragment was shown without a tag.
        mListener.onDecisionDialogOk(getTag());
    }

    @Override
    protected void onCancelled() {
        mListener.onDecisionDialogCancel(getTag());
    }
}
