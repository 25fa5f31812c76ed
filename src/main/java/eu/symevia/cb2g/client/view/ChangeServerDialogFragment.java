/*
 * Shows an alert dialog with one text field prefilled with the current server URL and reports the
 * outcome to the host activity through Callback. onStart and every text change run
 * ValidationUtils.checkIsValidServerUrl on the trimmed text to enable or disable OK, so OK only
 * ever sends a trimmed URL that passed the check. The Cancel button, back and an outside tap all
 * end in onCancel and onChangeServerDialogCancel.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.util.ValidationUtils;

/**
 * Dialog fragment to enter the server URL. OK is enabled only for a valid server URL.
 */
public class ChangeServerDialogFragment extends DialogFragment implements TextWatcher {

    /**
     * Interface for communication with the activity.
     */
    public interface Callback {
        void onChangeServerDialogOk(String serverName);

        void onChangeServerDialogCancel();
    }

    private static final String BUNDLE_KEY_SERVER = "server";

    private Callback mCallback;
    private EditText mServerView;

    public static ChangeServerDialogFragment newInstance(String currentServer) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_SERVER, currentServer);

        ChangeServerDialogFragment fragment = new ChangeServerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement Callback, otherwise this cast throws
        // ClassCastException.
        mCallback = (Callback) getActivity();
        mServerView = new EditText(getContext());
        // A fixed view id lets the platform save and restore the typed text when the dialog is
        // recreated.
        mServerView.setId(R.id.view_server);
        mServerView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mServerView.setText(getArguments().getString(BUNDLE_KEY_SERVER));
        mServerView.addTextChangedListener(this);
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_server)
                .setView(mServerView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallback.onChangeServerDialogOk(mServerView.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling instead of dismissing routes the button through onCancel, so
                        // the activity is told the same way as for back.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        afterTextChanged(mServerView.getText());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCallback.onChangeServerDialogCancel();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Skipped while no dialog exists yet; onStart runs the check once it does.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                    ValidationUtils.checkIsValidServerUrl(s.toString().trim()));
        }
    }
}
