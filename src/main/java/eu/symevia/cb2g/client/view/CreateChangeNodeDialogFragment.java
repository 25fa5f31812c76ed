/*
 * Base for dialogs that ask for a node name. A subclass builds its dialog in onCreateDialog,
 * usually through createNameDialog, and reads the input with getName from its OK listener. In
 * onStart the field gets an input filter chain and a text watcher. Every edit then revalidates the
 * name, enabling the positive button only for an acceptable one, and updates the
 * remaining-characters line. createNameDialog must have set mNameView and mRemainingCharsView
 * before onStart, or the calls there fail.
 */
package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.util.ValidationUtils;

/**
 * Provides an abstract dialog that is used to enter the name of a node.
 *
 */
public abstract class CreateChangeNodeDialogFragment extends DialogFragment implements TextWatcher {
    /**
     * A cap of 150 characters, enforced by the length filter and shown by the remaining-characters
     * count.
     */
    private static final int MAXIMUM_LENGTH = 50 * 3;
    protected EditText mNameView;
    protected TextView mRemainingCharsView;
    protected Button mPositiveButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show keyboard
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // SmileyFilter runs first, so a rejected insertion is dropped before the length filter
        // sees it.
        mNameView.setFilters(new InputFilter[]{new SmileyFilter(), new InputFilter.LengthFilter(MAXIMUM_LENGTH)});
        mNameView.addTextChangedListener(this);
        updateRemainingChars(mNameView.getText());

        // The positive button exists only once the dialog is shown, which super.onStart does for a
        // DialogFragment, so it is looked up after that call.
        mPositiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
        if (mPositiveButton != null) {
            // Validates a prefilled name at once; an empty field starts with the button disabled.
            checkName(mNameView.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* do nothing */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        /* do nothing */
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkName(s.toString());
        updateRemainingChars(s.toString());
    }

    /**
     * Checks in order. An empty name disables the button silently. A leading dot or a reserved
     * name shows the reserved-name error. A forbidden symbol shows the error listing the symbols.
     * Anything else enables the button.
     */
    private void checkName(String name) {
        if (mPositiveButton != null) {
            if (name.length() == 0) {
                mPositiveButton.setEnabled(false);
            } else if (name.startsWith(".")) {
                mPositiveButton.setEnabled(false);
                mNameView.setError(getResources().getString(R.string.message_e_reserved_name));
            } else if (ValidationUtils.checkIsNameReserved(name)) {
                mPositiveButton.setEnabled(false);
                mNameView.setError(getResources().getString(R.string.message_e_reserved_name));
            } else if (ValidationUtils.checkHasNameForbiddenSymbol(name)) {
                mPositiveButton.setEnabled(false);
                mNameView.setError(getResources().getString(R.string.message_e_special_character,
                        "\\\\<>:\"|?*/"));
            } else {
                mPositiveButton.setEnabled(true);
            }
        }
    }

    private void updateRemainingChars(CharSequence chars) {
        // Shows the cap minus the current length; 40 typed characters give 110.
        mRemainingCharsView.setText(getResources().getString(R.string.message_i_remaining_characters,
                String.valueOf(MAXIMUM_LENGTH - chars.length())));
    }

    @Override
    @NonNull
    public abstract Dialog onCreateDialog(Bundle savedInstanceState);

    /**
     * Builds the name dialog for a subclass: the name field, prefilled with the argument "name"
     * if there is one, and the remaining-characters view. Cancel cancels the dialog.
     */
    protected AlertDialog createNameDialog(int titleTextId, DialogInterface.OnClickListener okListener) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_node_name, null);
        mNameView = view.findViewById(R.id.view_name);
        mRemainingCharsView = view.findViewById(R.id.view_remaining_chars);
        if (getArguments() != null) {
            mNameView.setText(getArguments().getString("name"));
        }
        return new AlertDialog.Builder(getContext())
                .setTitle(titleTextId)
                .setView(view)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels so that onCancel runs.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    /**
     * The name as entered.
     */
    protected String getName() {
        return mNameView.getText().toString();
    }

    /**
     * Rejects an insertion outright when any of its chars is a surrogate, that is, part of a
     * character outside the Basic Multilingual Plane such as many emoji. Returning "" drops the
     * whole inserted text, while null keeps it unchanged. Pasting three letters followed by one
     * such character inserts nothing.
     */
    private static class SmileyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence result = null;
            for (int i = start; i < end; i++) {
                if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                    result = "";
                    break;
                }
            }

            return result;
        }
    }
}
