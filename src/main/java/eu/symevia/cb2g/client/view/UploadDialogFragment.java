package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsUtils;

/**
 * Dialog fragment for upload operations.
 */
public class UploadDialogFragment extends DialogFragment {

    /**
     * Interface for communication with the activity.
     */
    public interface UploadDialogListener {
        /**
         * Will be called when the user cancels the dialog.
         */
        void onUploadDialogCancel();
    }

    /**
     * State key storing progress format.
     */
    private static final String STATE_PROGRESS_FORMAT = "progress_format";

    /**
     * State key storing the indeterminate state.
     */
    private static final String STATE_PROGRESS_INDETERMINATE = "progress_indeterminate";

    /**
     * State key storing the current progress value.
     */
    private static final String STATE_PROGRESS_CURRENT = "progress_current";

    /**
     * State key storing the total steps value.
     */
    private static final String STATE_PROGRESS_TOTAL = "progress_total";

    /**
     * Stores the progress dialog.
     */
    private ProgressDialog mDialog;

    /**
     * Stores the listener.
     */
    private UploadDialogListener mListener;

    /**
     * Stores the progress format.
     */
    private String mProgressFormat;

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // make sure the parent has implemented the interface
        try {
            // A hosting activity without the listener interface fails here with a message naming
            // the interface.
            mListener = (UploadDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement" + UploadDialogListener.class.getName() + "!");
        }

        // create and initialize progress dialog
        mDialog = new ProgressDialog(getContext());
        mDialog.setTitle(R.string.title_file_upload);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // This button dismisses rather than cancels, so onCancel does not also
                        // fire. The listener is told once.
                        mListener.onUploadDialogCancel();
                    }
                }
        );
        // set dialog to cancelable
        mDialog.setCancelable(true);
        // set dialog default state
        if (savedInstanceState != null) {
            // if saved instance state is not null the dialog is recreated
            mProgressFormat = savedInstanceState.getString(STATE_PROGRESS_FORMAT);
            // Missing saved values fall back to the fresh-dialog state: indeterminate, progress 0,
            // max 1.
            mDialog.setIndeterminate(savedInstanceState.getBoolean(STATE_PROGRESS_INDETERMINATE, true));
            mDialog.setProgressNumberFormat(mProgressFormat);
            mDialog.setProgress(savedInstanceState.getInt(STATE_PROGRESS_CURRENT, 0));
            mDialog.setMax(savedInstanceState.getInt(STATE_PROGRESS_TOTAL, 1));
        } else {
            // Indeterminate with max 1 until updateStart supplies the real total.
            mDialog.setIndeterminate(true);
            mDialog.setProgressNumberFormat(null);
            mDialog.setProgress(0);
            mDialog.setMax(1);
        }
        return mDialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onUploadDialogCancel();
    }

    @Override
    public void onDestroyView() {
        if (mDialog != null && getRetainInstance()) {
            // keep a retained dialog from being dismissed through its dismiss message
            mDialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The number format is kept in mProgressFormat, because ProgressDialog offers no getter
        // for it.
        outState.putBoolean(STATE_PROGRESS_INDETERMINATE, mDialog.isIndeterminate());
        outState.putString(STATE_PROGRESS_FORMAT, mProgressFormat);
        outState.putInt(STATE_PROGRESS_CURRENT, mDialog.getProgress());
        outState.putInt(STATE_PROGRESS_TOTAL, mDialog.getMax());
    }

    /**
     * Called when uploading starts.
     *
     * @param bytesTotal Size of source file in bytes.
     */
    public void updateStart(long bytesTotal) {
        // Calls made before onCreateDialog have no dialog and are dropped. updateProgress behaves
        // the same way.
        if (mDialog != null) {
            mProgressFormat = SdsUtils.createReadableByteIntervalFormat(bytesTotal);
            // Leaves indeterminate mode so the bar and byte counts reflect real progress.
            mDialog.setIndeterminate(false);
            mDialog.setProgressNumberFormat(mProgressFormat);
            // The max is an int, so bytes are converted by SdsUtils. updateProgress must pass the
            // same total so that current and max share one scale.
            mDialog.setMax(SdsUtils.calculateTotalBytesProgress(bytesTotal));
        }
    }

    /**
     * Called when uploading progress changes.
     *
     * @param bytesUploaded Number of uploaded bytes.
     * @param bytesTotal    Total number of bytes.
     */
    public void updateProgress(long bytesUploaded, long bytesTotal) {
        if (mDialog != null) {
            mDialog.setProgress(SdsUtils.calculateCurrentBytesProgress(bytesUploaded, bytesTotal));
        }
    }
}
