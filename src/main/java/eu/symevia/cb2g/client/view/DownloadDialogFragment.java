/*
 * Shows a horizontal progress dialog for a file download that the host activity drives and can
 * cancel. The bar is indeterminate until updateStart supplies the total size, which switches it to
 * determinate with a byte-range label; updateProgress then moves it. The progress state survives
 * recreation through the saved instance state, and mShown keeps show from adding the fragment
 * twice. Both the cancel button and cancelling by back or an outside touch report to
 * DownloadDialogListener.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsUtils;

public class DownloadDialogFragment extends DialogFragment {
    private static final String STATE_PROGRESS_INDETERMINATE = "progress_indeterminate";
    private static final String STATE_PROGRESS_FORMAT = "progress_format";
    private static final String STATE_PROGRESS_TOTAL = "progress_total";
    private static final String STATE_PROGRESS_CURRENT = "progress_current";
    private ProgressDialog mDialog;
    /**
     * Kept separately because ProgressDialog offers no getter for the number format, and
     * onSaveInstanceState needs it.
     */
    private String mProgressFormat;
    private DownloadDialogListener mListener;
    /**
     * Set when show adds the fragment and cleared on either cancel path, so a later show can
     * display the dialog again.
     */
    private boolean mShown = false;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            mListener = (DownloadDialogListener) this.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement" + DownloadDialogListener.class
                    .getName() + "!");
        }

        mDialog = new ProgressDialog(getContext());
        mDialog.setTitle(R.string.title_file_download);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A button click dismisses the dialog without cancelling it, so onCancel does not
                // run and the listener is called here instead.
                mShown = false;
                mListener.onDownloadDialogCancel();
            }
        });
        mDialog.setCancelable(true);

        if (savedInstanceState != null) {
            mProgressFormat = savedInstanceState.getString(STATE_PROGRESS_FORMAT);
            // Restores what onSaveInstanceState wrote; the defaults match the fresh state below.
            mDialog.setIndeterminate(savedInstanceState.getBoolean(STATE_PROGRESS_INDETERMINATE, true));
            mDialog.setProgressNumberFormat(mProgressFormat);
            mDialog.setProgress(savedInstanceState.getInt(STATE_PROGRESS_CURRENT, 0));
            mDialog.setMax(savedInstanceState.getInt(STATE_PROGRESS_TOTAL, 1));
        } else {
            // A fresh dialog starts indeterminate with no number label and a maximum of 1 until
            // updateStart arrives.
            mDialog.setIndeterminate(true);
            mDialog.setProgressNumberFormat(null);
            mDialog.setProgress(0);
            mDialog.setMax(1);
        }

        return mDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // show() after the activity state is saved throws IllegalStateException. It is logged here
        // instead of being passed on, and a later show() tries again.
        try {
            if (!mShown) {
                super.show(manager, tag);
                mShown = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        mShown = false;
        mListener.onDownloadDialogCancel();
    }

    @Override
    public void onDestroyView() {
        if ((mDialog != null) && getRetainInstance()) {
            // For a retained instance the dismiss message is cleared first, so tearing down the
            // view does not deliver a dismiss for a dialog that should reappear after recreation.
            mDialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_PROGRESS_INDETERMINATE, mDialog.isIndeterminate());
        outState.putString(STATE_PROGRESS_FORMAT, mProgressFormat);
        outState.putInt(STATE_PROGRESS_CURRENT, mDialog.getProgress());
        outState.putInt(STATE_PROGRESS_TOTAL, mDialog.getMax());
        super.onSaveInstanceState(outState);
    }

    public void updateStart(long bytesTotal) {
        // Calls made before onCreateDialog, while mDialog is still null, are ignored.
        if (mDialog != null) {
            // SdsUtils turns the total byte count into the bar maximum, and updateProgress
            // converts each reading with the same total.
            mProgressFormat = SdsUtils.createReadableByteIntervalFormat(bytesTotal);
            mDialog.setIndeterminate(false);
            mDialog.setProgressNumberFormat(mProgressFormat);
            mDialog.setMax(SdsUtils.calculateTotalBytesProgress(bytesTotal));
        }
    }

    public void updateProgress(long bytesRead, long bytesTotal) {
        if (mDialog != null) {
            mDialog.setProgress(SdsUtils.calculateCurrentBytesProgress(bytesRead, bytesTotal));
        }
    }

    public interface DownloadDialogListener {
        void onDownloadDialogCancel();
    }
}
