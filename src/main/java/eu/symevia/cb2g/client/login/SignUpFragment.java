/*
 * Collects a first and last name, a gender, an email typed twice and an activation code, and
 * registers the user through UserAccountService, which is started and bound while the fragment is
 * resumed. attemptUserRegistration validates the fields in order; if all pass and the service has
 * connected, it shows a progress dialog and calls registerUser. onUserRegistered, in the callback
 * set on each connect, reports the outcome: success opens a non-cancelable info dialog whose OK
 * notifies SignUpActivity, and failure opens an error dialog. The response code and a pending-call
 * flag are saved across recreation, so onResume can bring back the right dialog. The activation
 * code can also be filled in from BarcodeScannerActivity.
 */
package eu.symevia.cb2g.client.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.vision.barcode.Barcode;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.barcode.BarcodeScannerActivity;
import eu.symevia.cb2g.client.service.UserAccountService;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class SignUpFragment extends Fragment {

    // ---------------------------------------------------------------------------------------------
    // Static members
    // ---------------------------------------------------------------------------------------------

    private static final int REQUEST_CODE_SCAN_BARCODE = 0;

    /**
     * Saved-state keys. The response code is stored as its number, and a missing key reads back as
     * 0.
     */
    private static final String STATE_ERROR_CODE = "error_code";
    private static final String STATE_SERVICE_CALL_ACTIVE = "service_call_active";

    // ---------------------------------------------------------------------------------------------
    // Private member variables
    // ---------------------------------------------------------------------------------------------

    private SignUpActivity mActivity;
    /**
     * Null until the binding connects; attemptUserRegistration sends nothing while it is null.
     */
    private UserAccountService mUserAccountService;

    private TextInputLayout mFirstNameView;
    private TextInputLayout mLastNameView;
    private Spinner mGenderView;

    private TextInputLayout mEMailView1;
    private TextInputLayout mEMailView2;

    private TextInputLayout mCodeView;

    private ProgressDialog mProgressDialog;

    /**
     * Kept so onPause can close it if it is still open.
     */
    private AlertDialog mInfoDialog;
    /**
     * Last registration result. onResume shows the info dialog for a positive number and the error
     * dialog for a negative one; null or 0 shows nothing.
     */
    private SdsResponseCode mServiceResponseCode;
    private AlertDialog mErrorDialog;
    /**
     * True from registerUser until onUserRegistered arrives. It decides whether onResume shows
     * progress or starts the service, and whether onPause stops it.
     */
    private boolean mIsServiceCallActive = false;

    /**
     * The callback is registered again on each connect, because onPause clears it and onResume
     * binds anew.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder service) {
            UserAccountService.UserAccountServiceBinder binder =
                    (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override public void onUserRegistered(SdsResponseCode responseCode) {
                    mIsServiceCallActive = false;
                    // The progress dialog is closed before either outcome dialog opens.
                    mProgressDialog.dismiss();
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        // Kept too, so that onResume shows the info dialog again until its OK.
                        mServiceResponseCode = responseCode;
                        showInfoDialog();
                    } else {
                        // Stored so a failure survives pause and recreation until its dialog is
                        // closed.
                        mServiceResponseCode = responseCode;
                        showErrorDialog(responseCode);
                    }
                }

                // Only the registration result matters on this screen, so the other callbacks are
                // left empty.
                @Override public void onCardRegistered(SdsResponseCode responseCode) {}

                @Override public void onEulaAccepted(SdsResponseCode responseCode) {}

                @Override public void onUserNameChanged(SdsResponseCode responseCode) {}

                @Override public void onPasswordChanged(SdsResponseCode responseCode) {}

                @Override public void onPasswordResetSend(SdsResponseCode responseCode) {}

                @Override public void onKeyPairChecked(SdsResponseCode responseCode) {}

                @Override public void onKeyPairGenerated(SdsResponseCode responseCode) {}
            });
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {}
    };

    // ---------------------------------------------------------------------------------------------
    // Overriding Fragment lifecycle methods
    // ---------------------------------------------------------------------------------------------

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be a SignUpActivity; any other host fails here with a clearer message.
            mActivity = (SignUpActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                                         + SignUpActivity.class.getName());
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // 0 stands for no stored code, because onSaveInstanceState writes the key only when a
            // code exists.
            int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
            mServiceResponseCode = errorCode != 0 ? SdsResponseCode.getErrorCode(errorCode) : null;
            mIsServiceCallActive = savedInstanceState.getBoolean(STATE_SERVICE_CALL_ACTIVE);
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater,
                                                 @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // Each entry pairs a fixed one-letter key, which is sent to the service, with display text
        // taken from string resources.
        Gender[] genders = new Gender[] {
                new Gender("m", getString(R.string.login_gender_male)),
                new Gender("f", getString(R.string.login_gender_female)),
                new Gender("n", getString(R.string.login_gender_neutral))
        };

        // ArrayAdapter shows each item through toString, which Gender overrides to return its
        // display text.
        ArrayAdapter<Gender> gendersAdapter =
                new ArrayAdapter<>(getContext(), R.layout.spinner_item_gender, genders);
        gendersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mFirstNameView = view.findViewById(R.id.view_first_name);
        // Each text field gets an InputErrorRemover on its EditText.
        mFirstNameView.getEditText().addTextChangedListener(new InputErrorRemover(mFirstNameView));
        mLastNameView = view.findViewById(R.id.view_last_name);
        mLastNameView.getEditText().addTextChangedListener(new InputErrorRemover(mLastNameView));

        mGenderView = view.findViewById(R.id.view_gender);
        mGenderView.setAdapter(gendersAdapter);

        mEMailView1 = view.findViewById(R.id.view_email_1);
        mEMailView1.getEditText().addTextChangedListener(new InputErrorRemover(mEMailView1));

        mEMailView2 = view.findViewById(R.id.view_email_2);
        mEMailView2.getEditText().addTextChangedListener(new InputErrorRemover(mEMailView2));

        mCodeView = view.findViewById(R.id.view_activation_code);
        mCodeView.getEditText().addTextChangedListener(new InputErrorRemover(mCodeView));
        // A finger lift whose x reaches the EditText's right edge minus its total right padding
        // opens the scanner and is consumed. Any other touch returns false, so normal editing and
        // cursor placement go on.
        mCodeView.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX()
                            >= (mCodeView.getEditText().getRight() -
                                mCodeView.getEditText().getTotalPaddingRight())) {
                        Intent intent = new Intent(mActivity, BarcodeScannerActivity.class);
                        // Started from the fragment so the result comes back to this fragment's
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);
                        consumed = true;
                    } else {
                        consumed = false;
                    }
                }
                return consumed;
            }
        });

        Button registerButton = view.findViewById(R.id.button_sign_up);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptUserRegistration();
            }
        });

        // Non-cancelable, so the back key cannot hide it while a registration runs.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
        mProgressDialog.setCancelable(false);

        return view;
    }

    @Override public void onResume() {
        super.onResume();

        // For example, a restored positive code reopens the info dialog and a negative one reopens
        // the error dialog.
        if (mServiceResponseCode != null && mServiceResponseCode.getNumber() > 0) {
            showInfoDialog();
        } else if (mServiceResponseCode != null && mServiceResponseCode.getNumber() < 0) {
            showErrorDialog(mServiceResponseCode);
        }

        // A pending call only needs its progress dialog back; otherwise the service is started so
        // it keeps running as a started service.
        if (mIsServiceCallActive) {
            mProgressDialog.show();
        } else {
            Intent intent = new Intent(mActivity, UserAccountService.class);
            mActivity.startService(intent);
        }

        // The fragment binds on every resume, which pairs with the unbindService call in onPause.
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection,
                              Context.BIND_AUTO_CREATE);
    }

    @Override public void onPause() {
        super.onPause();

        // Only the window is closed here; mServiceResponseCode keeps its value.
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
        }

        // The error dialog's dismiss listener is removed first, so mServiceResponseCode stays
        // for the saved state and onResume.
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.setOnDismissListener(null);
            mErrorDialog.dismiss();
        }

        // The callback is cleared before unbinding so no result reaches the paused fragment. The
        // binding of onResume is undone even if the service has not connected yet.
        if (mUserAccountService != null) {
            mUserAccountService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);

        // A pending request leaves the started service running; with nothing pending, the start
        // made in onResume is undone.
        if (mIsServiceCallActive) {
            mProgressDialog.dismiss();
        } else {
            Intent intent = new Intent(mActivity, UserAccountService.class);
            mActivity.stopService(intent);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only when a code exists, which is why onCreate treats 0 as none.
        if (mServiceResponseCode != null) {
            outState.putInt(STATE_ERROR_CODE, mServiceResponseCode.getNumber());
        }

        outState.putBoolean(STATE_SERVICE_CALL_ACTIVE, mIsServiceCallActive);
    }

    // ---------------------------------------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------------------------------------

    private void attemptUserRegistration() {
        // Every field's error is cleared before validating again, so only errors from this attempt
        // remain.
        mFirstNameView.setError(null);
        mFirstNameView.setErrorEnabled(false);
        mLastNameView.setError(null);
        mLastNameView.setErrorEnabled(false);
        mEMailView1.setError(null);
        mEMailView1.setErrorEnabled(false);
        mEMailView2.setError(null);
        mEMailView2.setErrorEnabled(false);
        mCodeView.setError(null);
        mCodeView.setErrorEnabled(false);

        String firstName = mFirstNameView.getEditText().getText().toString();
        String lastName = mLastNameView.getEditText().getText().toString();
        Gender gen = (Gender) mGenderView.getSelectedItem();
        // If the spinner has no selection, the key falls back to "m".
        String gender = gen != null ? gen.key : "m";
        String email1 = mEMailView1.getEditText().getText().toString();
        String email2 = mEMailView2.getEditText().getText().toString();
        String code = mCodeView.getEditText().getText().toString();

        // The checks short-circuit: only the first failing field gets an error and the focus.
        // A tap before the service has connected does nothing.
        if (validateFirstName(firstName) && validateLastName(lastName)
                && validateEmailAddress(email1, email2) && validateCode(code)
                && mUserAccountService != null) {
            mProgressDialog.show();
            mIsServiceCallActive = true;
            // Only the first email is sent; the second serves only for the match check in
            // validateEmailAddress.
            mUserAccountService.registerUser(firstName, lastName, gender, email1, code);
        }
    }

    /**
     * Returns false and shows an error with focus when the name is empty; any other text passes.
     */
    private boolean validateFirstName(String firstName) {
        boolean valid = true;

        if (firstName.isEmpty()) {
            mFirstNameView.setError(getResources().getString(R.string.login_error_empty_first_name));
            mFirstNameView.setErrorEnabled(true);
            mFirstNameView.requestFocus();
            valid = false;
        }

        return valid;
    }

    /**
     * Same rule as validateFirstName, applied to the last name field.
     */
    private boolean validateLastName(String lastName) {
        boolean valid = true;

        if (lastName.isEmpty()) {
            mLastNameView.setError(getResources().getString(R.string.login_error_empty_last_name));
            mLastNameView.setErrorEnabled(true);
            mLastNameView.requestFocus();
            valid = false;
        }

        return valid;
    }

    /**
     * Starts as false, and only the last branch sets it to true. The first failing check sets an
     * error and the focus, and the later checks are not run.
     */
    private boolean validateEmailAddress(String email1, String email2) {
        boolean valid = false;

        if (email1.isEmpty()) {
            // If first email field is empty show a corresponding error message and request the
            // focus
            mEMailView1.setError(getResources().getString(R.string.login_error_empty_email));
            mEMailView1.setErrorEnabled(true);
            mEMailView1.requestFocus();
        } else if (!SdsUtils.isEmail(email1)) {
            // If first email field is not empty but does not contain a valid email address show a
            // corresponding error message and request the focus
            mEMailView1.setError(getResources().getString(R.string.login_error_invalid_email));
            mEMailView1.setErrorEnabled(true);
            mEMailView1.requestFocus();
        } else if (email2.isEmpty()) {
            // If second email field is empty show a corresponding error message and request the
            // focus
            mEMailView2.setError(getResources().getString(R.string.login_error_empty_email));
            mEMailView2.setErrorEnabled(true);
            mEMailView2.requestFocus();
        } else if (!SdsUtils.equals(email1, email2)) {
            // If email fields do not contain equal values show a corresponding error message and
            // request the focus
            mEMailView2.setError(getResources().getString(R.string.login_error_compare_user_names));
            mEMailView2.setErrorEnabled(true);
            mEMailView2.requestFocus();
        } else {
            // If both email fields are equal set valid to true
            valid = true;
        }

        return valid;
    }

    /**
     * An empty code fails; any other text passes, whether it was typed or came from a scan.
     */
    private boolean validateCode(String code) {
        boolean valid = true;

        if (code.isEmpty()) {
            mCodeView.setError(getResources().getString(R.string.login_error_empty_activation_code));
            mCodeView.setErrorEnabled(true);
            mCodeView.requestFocus();
            valid = false;
        }

        return valid;
    }

    /**
     * Non-cancelable, so only OK closes it. OK clears the stored code first, which stops a later
     * resume from showing the dialog again, and then tells the activity.
     */
    private void showInfoDialog() {
        mInfoDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.login_message_title_user_registered)
                .setMessage(R.string.login_message_content_user_registered)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mServiceResponseCode = null;
                        mInfoDialog.dismiss();
                        mActivity.onUserRegistered();
                    }
                })
                .create();

        mInfoDialog.show();
    }

    /**
     * Builds a new dialog on each call. Pressing OK and any other kind of dismissal both clear the
     * code, so it is not shown again on resume.
     */
    private void showErrorDialog(SdsResponseCode errorCode) {
        mErrorDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_error)
                .setMessage(errorCode.getTextResId())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mServiceResponseCode = null;
                        mErrorDialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialogInterface) {
                        mServiceResponseCode = null;
                    }
                })
                .create();

        mErrorDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans leave the field as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SCAN_BARCODE:
                    // The barcode is read from the "barcode" extra; a missing barcode or a null
                    // display value changes nothing.
                    Barcode barcode = data.getParcelableExtra("barcode");
                    if (barcode != null && barcode.displayValue != null) {
                        // Setting the text also fires the field's InputErrorRemover.
                        mCodeView.getEditText().setText(barcode.displayValue);
                    }
                    break;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Private helper classes
    // ---------------------------------------------------------------------------------------------

    private static class Gender {
        /**
         * One-letter value sent to registerUser.
         */
        public final String key;
        public final String text;

        public Gender(String key, String text) {
            this.key = key;
            this.text = text;
        }

        /**
         * Used by the spinner's ArrayAdapter as the text shown for each item.
         */
        @Override public String toString() {
            return text;
        }
    }

}
