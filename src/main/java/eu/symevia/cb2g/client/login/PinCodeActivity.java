/*
 * Collects four-key PINs from an on-screen number keyboard in one of four modes chosen by the
 * intent action: checking the lock PIN, activating, changing or deactivating it. Each key press
 * advances a position counter mPos through phases of four keys: one phase for check and
 * deactivate, two (choose, repeat) for activate, three (old, new, repeat) for change. Values are
 * appended to mPin1 or mPin2 while the same four boxes show asterisks. A finished phase is
 * compared with the PIN from EXTRA_PIN or with the first entry, then the screen either finishes or
 * shows an error and rewinds. The counter and both strings are saved so a recreated screen resumes
 * in the same phase, and the app's lock flag is set in onStart and cleared in finish.
 */
package eu.symevia.cb2g.client.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.task.LogoutTask;
import eu.symevia.cb2g.client.view.DecisionDialogFragment;
import eu.symevia.cb2g.client.view.ErrorDialogFragment;
import eu.symevia.cb2g.client.view.NumberKeyboardView;

public class PinCodeActivity extends AppCompatActivity implements NumberKeyboardView
            .OnKeyClickListener, DecisionDialogFragment.DecisionDialogListener {

    /**
     * Mode names compared by string switch in init, onValueKeyClick and onBackspaceKeyClick; an
     * action matching none of them leaves every key without effect.
     */
    public static final String ACTION_CHECK_PIN    = "check_pin";
    public static final String ACTION_CHANGE_PIN   = "change_pin";
    public static final String ACTION_DEACTIVATE_PIN = "deactivate_pin";
    public static final String ACTION_ACTIVATE_PIN = "activate_pin";
    /**
     * Read as the expected current PIN for check, change and deactivate; written back as the new
     * PIN in the result of activate and change.
     */
    public static final String EXTRA_PIN = "pin";

    private static final String STATE_PIN_POS = "pin_pos";
    private static final String STATE_PIN_1  = "pin_1";
    private static final String STATE_PIN_2  = "pin_2";

    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    private static final String FRAGMENT_TAG_RESET = "reset_pin_code_fragment";

    private SdsApplication mApplication;
    private String mAction;
    private TextView mTitleTextView;
    private EditText[] mPinEditTexts;
    private View mResetContainer;
    /**
     * Keys accepted so far across all phases: 0–3 first phase, 4–7 second, 8–11 third. For
     * example, after the old PIN and two new keys in change mode it is 6.
     */
    private int mPos = 0;
    private String mPin;
    /**
     * First entry of the current mode: the candidate being checked, the chosen PIN in activate,
     * or, once the old PIN is verified, the new PIN in change; mPin2 holds only the repeat.
     */
    private String mPin1 = "";
    private String mPin2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (SdsApplication)getApplication();
        Intent intent = getIntent();
        mAction = intent.getAction();
        mPin = intent.getStringExtra(EXTRA_PIN);

        setContentView(R.layout.activity_pin_code);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // Check mode offers no up navigation, matching onBackPressed, which ignores back
            // there.
            actionbar.setDisplayHomeAsUpEnabled(!mAction.equals(ACTION_CHECK_PIN));
        }

        mTitleTextView = findViewById(R.id.view_title);

        mPinEditTexts = new EditText[4];
        mPinEditTexts[0] = findViewById(R.id.view_pin_pos_1);
        mPinEditTexts[1] = findViewById(R.id.view_pin_pos_2);
        mPinEditTexts[2] = findViewById(R.id.view_pin_pos_3);
        mPinEditTexts[3] = findViewById(R.id.view_pin_pos_4);

        mResetContainer = findViewById(R.id.container_reset_pin_code);
        if (mResetContainer != null) {
            // Reset is offered only in the modes that require the existing PIN, not in activate.
            boolean showResetButton = mAction.equals(ACTION_CHECK_PIN)
                    || mAction.equals(ACTION_CHANGE_PIN) || mAction.equals(ACTION_DEACTIVATE_PIN);
            mResetContainer.setVisibility(showResetButton ? View.VISIBLE : View.GONE);
        }

        TextView resetButton = findViewById(R.id.button_reset_pin_code);
        if (resetButton != null) {
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResetDialog();
                }
            });
        }

        NumberKeyboardView keyboardView = findViewById(R.id.view_keyboard);
        if (keyboardView != null) {
            keyboardView.setOnKeyClickListener(this);
        }

        // On recreation, onRestoreInstanceState calls init after restoring mPos, so the prompt
        // matches the phase reached.
        if(savedInstanceState == null) {
            init();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mPos = savedInstanceState.getInt(STATE_PIN_POS, 0);
            mPin1 = savedInstanceState.getString(STATE_PIN_1, "");
            mPin2 = savedInstanceState.getString(STATE_PIN_2, "");
        }
        // Title and prompt follow the restored phase.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Marks the PIN screen as showing each time it becomes visible; finish clears the mark.
        mApplication.getPinCodeHelper().setPinCodeLockActive(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_PIN_POS, mPos);
        outState.putString(STATE_PIN_1, mPin1);
        outState.putString(STATE_PIN_2, mPin2);
    }

    @Override
    public void onBackPressed() {
        // In check mode back does nothing, so this screen can only be left through a correct PIN
        // or a reset.
        if (!mAction.equals(ACTION_CHECK_PIN)) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Every exit through finish records the current time as the lock time and clears the lock
        // flag, whatever the mode or outcome.
        mApplication.getStates().setLockTime(System.currentTimeMillis());
        mApplication.getPinCodeHelper().setPinCodeLockActive(false);

        super.finish();
    }

    private void init() {
        switch (mAction) {
            case ACTION_CHECK_PIN:
                setTitle(R.string.pin_title_check);
                mTitleTextView.setText(R.string.pin_text_enter);
                break;
            case ACTION_ACTIVATE_PIN:
                setTitle(R.string.pin_title_activate);
                // The prompt is chosen from mPos. Example: a restored mPos of 6 in change mode
                // falls in 4..7 and shows the choose-new prompt.
                if (mPos < 4) {
                    mTitleTextView.setText(R.string.pin_text_choose);
                } else {
                    mTitleTextView.setText(R.string.pin_text_repeat);
                }
                break;
            case ACTION_CHANGE_PIN:
                setTitle(R.string.pin_title_change);
                if (mPos < 4) {
                    mTitleTextView.setText(R.string.pin_text_enter_old);
                } else if (mPos < 8) {
                    mTitleTextView.setText(R.string.pin_text_choose_new);
                } else {
                    mTitleTextView.setText(R.string.pin_text_repeat_new);
                }
                break;
            case ACTION_DEACTIVATE_PIN:
                setTitle(R.string.pin_title_deactivate);
                mTitleTextView.setText(R.string.pin_text_enter);
                break;
        }
    }

    @Override
    public void onDecisionDialogOk(String fragmentTag) {
        // Only the reset dialog reports here, so the tag is not checked.
        resetPin();
    }

    @Override
    public void onDecisionDialogCancel(String fragmentTag) {

    }

    //NumberKeyboardView.OnKeyClickListener

    @Override
    public void onValueKeyClick(String value) {
        switch (mAction) {
            case ACTION_CHECK_PIN:
                handleCheckKeyClick(value);
                break;
            case ACTION_ACTIVATE_PIN:
                handleActivateKeyClick(value);
                break;
            case ACTION_CHANGE_PIN:
                handleChangeKeyClick(value);
                break;
            case ACTION_DEACTIVATE_PIN:
                handleDeactivateKeyClick(value);
                break;
        }
    }

    private void handleCheckKeyClick(String value) {
        // Keys beyond the fourth are ignored, and the fourth triggers the comparison at once.
        if (mPos <= 3) {
            mPinEditTexts[mPos].setText("*");
            mPin1 = mPin1 + value;
            mPos++;
            if (mPos == 4) {
                checkPin(mPin, mPin1);
            }
        }
    }

    private void handleActivateKeyClick(String value) {
        if (mPos <= 3) {
            mPinEditTexts[mPos].setText("*");
            mPin1 = mPin1 + value;
            mPos++;
            if (mPos == 4) {
                mTitleTextView.setText(R.string.pin_text_repeat);
                // The boxes are blanked and reused for the repeat, while mPin1 keeps the chosen
                // PIN.
                clearEditTexts();
            }

        } else if (mPos <= 7) {
            // Subtracting 4 maps positions 4..7 onto boxes 0..3.
            mPinEditTexts[(mPos-4)].setText("*");
            mPin2 = mPin2 + value;
            mPos++;
            if (mPos == 8) {
                activatePin(mPin1, mPin2);
            }
        }
    }

    /**
     * Phase one builds the old PIN in mPin1. On a match checkExistingPin empties mPin1 but leaves
     * mPos at 4, so phase two rebuilds mPin1 as the new PIN and phase three fills mPin2 with the
     * repeat.
     */
    private void handleChangeKeyClick(String value) {
        if (mPos <= 3) {
            mPinEditTexts[mPos].setText("*");
            mPin1 = mPin1 + value;
            mPos++;
            if (mPos == 4) {
                checkExistingPin(mPin, mPin1);
            }
        } else if (mPos <= 7) {
            mPinEditTexts[(mPos-4)].setText("*");
            mPin1 = mPin1 + value;
            mPos++;
            if (mPos == 8) {
                mTitleTextView.setText(R.string.pin_text_repeat_new);
                clearEditTexts();
            }
        } else if (mPos <= 11) {
            mPinEditTexts[(mPos-8)].setText("*");
            mPin2 = mPin2 + value;
            mPos++;
            if (mPos == 12) {
                changePin(mPin1, mPin2);
            }
        }
    }

    private void handleDeactivateKeyClick(String value) {
        if (mPos <= 3) {
            mPinEditTexts[mPos].setText("*");
            mPin1 = mPin1 + value;
            mPos++;
            if (mPos == 4) {
                deactivatePin(mPin, mPin1);
            }
        }
    }

    @Override
    public void onBackspaceKeyClick() {
        switch (mAction) {
            case ACTION_CHECK_PIN:
                handleCheckBackKeyClick();
                break;
            case ACTION_ACTIVATE_PIN:
                handleActivateBackKeyClick();
                break;
            case ACTION_CHANGE_PIN:
                handleChangeBackKeyClick();
                break;
            case ACTION_DEACTIVATE_PIN:
                handleDeactivateBackKeyClick();
                break;
        }
    }

    private void handleCheckBackKeyClick() {
        // Steps back one key inside the phase and trims the string to the new length; at position
        // 0 it only blanks box 0. Example: mPos 3 with mPin1 "123" becomes mPos 2 and mPin1 "12",
        // and box 2 is blanked.
        if (mPos >= 0 && mPos < 4) {
            if (mPos > 0) {
                mPos--;
            }
            mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";
            mPinEditTexts[mPos].setText("");
        }
    }

    private void handleActivateBackKeyClick() {
        if (mPos >= 0 && mPos < 4) {
            if (mPos > 0) {
                mPos--;
            }
            mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";
            mPinEditTexts[mPos].setText("");
        } else if (mPos >= 4 && mPos < 8) {
            // In the repeat phase the floor is 4, so backspace cannot reach back into the first
            // PIN. Example: mPos 6 with mPin2 "12" becomes mPos 5 and mPin2 "1", and box 1 is
            // blanked.
            if (mPos > 4) {
                mPos--;
            }
            mPin2 = mPos > 4 ? mPin2.substring(0, mPos - 4) : "";
            mPinEditTexts[(mPos-4)].setText("");
        }
    }

    private void handleChangeBackKeyClick() {
        if (mPos >= 0 && mPos < 4) {
            if (mPos > 0) {
                mPos--;
            }
            mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";
            mPinEditTexts[mPos].setText("");
        } else if (mPos >= 4 && mPos < 8) {
            if (mPos > 4) {
                mPos--;
            }
            // In phase two mPin1 holds the new PIN, so it is trimmed relative to position 4.
            mPin1 = mPos > 4 ? mPin1.substring(0, mPos - 4) : "";
            mPinEditTexts[(mPos-4)].setText("");
        } else if (mPos >= 8 && mPos < 12) {
            if (mPos > 8) {
                mPos--;
            }
            // The third phase works the same way with a floor of 8 and trims mPin2.
            mPin2 = mPos > 8 ? mPin2.substring(0, mPos - 8) : "";
            mPinEditTexts[(mPos-8)].setText("");
        }
    }

    private void handleDeactivateBackKeyClick() {
        if (mPos >= 0 && mPos < 4) {
            if (mPos > 0) {
                mPos--;
            }
            mPin1 = mPos > 0 ? mPin1.substring(0, mPos) : "";
            mPinEditTexts[mPos].setText("");
        }
    }

    private void checkPin(String pin, String enteredPin) {
        // A match finishes without setting a result; a mismatch blanks the boxes and restarts from
        // the first key.
        if (enteredPin.equals(pin)) {
            finish();
        } else {
            showIncorrectErrorDialog();
            clearEditTexts();
            mPin1 = "";
            mPos = 0;
        }
    }

    private void activatePin(String pin1, String pin2) {
        if (pin1.equals(pin2)) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PIN, pin1);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showNotMatchingErrorDialog();
            // A failed repeat discards both entries and returns to choosing the PIN from scratch.
            mTitleTextView.setText(R.string.pin_text_choose);
            clearEditTexts();
            mPin1 = "";
            mPin2 = "";
            mPos = 0;
        }
    }

    private void checkExistingPin(String pin, String enteredPin) {
        if (enteredPin.equals(pin)) {
            mTitleTextView.setText(R.string.pin_text_choose_new);
            clearEditTexts();
            // Once the old PIN is proven, the reset option stays hidden for the rest of this
            // change.
            mResetContainer.setVisibility(View.GONE);
            mPin1 = "";
        } else {
            showIncorrectErrorDialog();
            clearEditTexts();
            mPin1 = "";
            mPos = 0;
        }
    }

    private void changePin(String pin1, String pin2) {
        if (pin1.equals(pin2)) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PIN, pin1);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showNotMatchingErrorDialog();
            mTitleTextView.setText(R.string.pin_text_choose_new);
            clearEditTexts();
            mPin1 = "";
            mPin2 = "";
            // A mismatch keeps the verified old PIN and restarts at the choose-new phase (mPos 4),
            // not at the old-PIN phase.
            mPos = 4;
        }
    }

    private void deactivatePin(String pin, String enteredPin) {
        if (enteredPin.equals(pin)) {
            // Deactivation reports RESULT_OK with no extra, since no new PIN exists.
            setResult(RESULT_OK);
            finish();
        } else {
            showIncorrectErrorDialog();
            clearEditTexts();
            mPin1 = "";
            mPos = 0;
        }
    }

    /**
     * Forgets the stored PIN, clears the lock flag, starts a LogoutTask and opens StartActivity in
     * a new task that clears the existing one, so this screen and the activities beneath it are
     * dropped.
     */
    private void resetPin() {
        mApplication.getSettings().setPinCode(null);
        mApplication.getPinCodeHelper().setPinCodeLockActive(false);

        new LogoutTask(mApplication).execute();

        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showIncorrectErrorDialog() {
        // Both error dialogs use the same tag.
        ErrorDialogFragment.newInstance(
                getString(R.string.pin_message_title_incorrect),
                getString(R.string.pin_message_content_incorrect))
                .show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    private void showNotMatchingErrorDialog() {
        ErrorDialogFragment.newInstance(
                getString(R.string.pin_message_title_incorrect),
                getString(R.string.pin_message_content_not_matching))
                .show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    private void showResetDialog() {
        DecisionDialogFragment.newInstance(
                R.string.pin_message_title_reset_pin,
                R.string.pin_message_content_rest_pin)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_RESET);
    }

    /**
     * Only blanks the four boxes; callers reset mPos and the PIN strings themselves where needed.
     */
    public void clearEditTexts() {
        for (EditText editText : mPinEditTexts) {
            editText.setText("");
        }
    }
}
