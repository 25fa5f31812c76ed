package eu.symevia.cb2g.client.login;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears the error of a text input layout as soon as its text changes.
 */
public class InputErrorRemover implements TextWatcher {

    private final TextInputLayout mLayout;

    public InputErrorRemover(TextInputLayout layout) {
        mLayout = layout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mLayout.setError(null);
        mLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
