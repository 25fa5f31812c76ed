/*
 * Takes a password from the user of EncryptSetupActivity and asks UserAccountService to check it
 * against the existing key pair, finishing the activity on success. The answer arrives in the
 * onKeyPairChecked callback. A wrong password is marked on the field, and any other failure opens
 * an error dialog whose code is kept in a field and in the saved state. onResume starts and binds
 * the service, and onPause unbinds it while leaving it running during a check. The running flag is
 * saved too, so the progress dialog returns after recreation.
 */
package eu.symevia.cb2g.client.login;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.service.UserAccountService;
import eu.symevia.cb2g.rest.SdsResponseCode;

//Enables the user to enter the password to check it against the existing key-pair.
public class EncryptEnterPasswordFragment extends Fragment {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_ERROR_CODE = "error_code";
    private static final String STATE_SERVICE_CALL_ACTIVE = "service_call_active";
    private EditText mPasswordView;
    private ProgressDialog mProgressDialog;
    private AlertDialog mErrorDialog;
    /**
     * Failure whose error dialog is still to be shown. A wrong password is never stored here, so
     * it never reopens a dialog on resume.
     */
    private SdsResponseCode mServiceResponseCode;
    private EncryptSetupActivity mActivity;
    private UserAccountService mUserAccountService;
    /**
     * True from the moment a check is sent until its callback arrives. It decides whether onResume
     * shows the progress dialog and whether onPause may stop the service.
     */
    private boolean mIsServiceCallActive = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must be an EncryptSetupActivity; any other context fails here with a
            // message naming that class.
            mActivity = (EncryptSetupActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + EncryptSetupActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved number of 0 stands for no pending failure; any other number is mapped back
        // through SdsResponseCode.getErrorCode.
        if (savedInstanceState != null) {
            int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
            mServiceResponseCode = (errorCode != 0) ? SdsResponseCode.getErrorCode(errorCode) : null;
            mIsServiceCallActive = savedInstanceState.getBoolean(STATE_SERVICE_CALL_ACTIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_encrypt_enter_password, container, false);

        mPasswordView = view.findViewById(R.id.view_password);

        Button setPasswordButton = view.findViewById(R.id.button);
        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptGenerateKeyPair();
            }
        });

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.encrypt_progress));
        mProgressDialog.setCancelable(false);

        // Focus is set only on first creation, so a recreated view keeps the focus it restored.
        if (savedInstanceState == null) {
            mPasswordView.requestFocus();
        }

        return view;
    }
    /****
     * User Account Service
     *****/

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs after the bind in onResume, and until it has run, attemptGenerateKeyPair returns at
        // once. The callback set here is removed again in onPause.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onUserRegistered(SdsResponseCode responseCode) {
                }

                @Override
                public void onCardRegistered(SdsResponseCode responseCode) {
                }

                @Override
                public void onEulaAccepted(SdsResponseCode responseCode) {
                }

                @Override
                public void onUserNameChanged(SdsResponseCode responseCode) {
                }

                @Override
                public void onPasswordChanged(SdsResponseCode responseCode) {
                }

                @Override
                public void onPasswordResetSend(SdsResponseCode responseCode) {
                }

                @Override
                public void onKeyPairGenerated(SdsResponseCode responseCode) {
                }

                // Three outcomes: success ends the whole setup activity, a wrong password only
                // marks the field, and any other code is stored so its dialog survives a pause or
                // recreation.
                @Override
                public void onKeyPairChecked(SdsResponseCode responseCode) {
                    mIsServiceCallActive = false;
                    mProgressDialog.dismiss();
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        mActivity.finish();
                    } else if (responseCode == SdsResponseCode.CRYPTO_PASSWORD_INVALID) {
                        showErrorMessage(responseCode);
                    } else {
                        mServiceResponseCode = responseCode;
                        showErrorDialog(responseCode);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Only negative codes reopen the error dialog; this fragment has no dialog for positive
        // codes.
        if ((mServiceResponseCode != null) && (mServiceResponseCode.getNumber() < 0)) {
            showErrorDialog(mServiceResponseCode);
        }

        // While a check is running, the service was left started in onPause, so only the progress
        // dialog is restored. Otherwise the service is started so that it outlives the binding.
        if (mIsServiceCallActive) {
            mProgressDialog.show();
        } else {
            mActivity.startService(new Intent(mActivity, UserAccountService.class));
        }
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Undoes onResume: the error dialog is closed, the callback is detached so no result reaches
     * the paused fragment, and the service is unbound.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            // Without its listener, so the code stays for the saved state and onResume.
            mErrorDialog.setOnDismissListener(null);
            mErrorDialog.dismiss();
        }

        if (mUserAccountService != null) {
            mUserAccountService.setCallback(null);
        }
        // The binding of onResume is undone even if the service has not connected yet.
        mActivity.unbindService(mServiceConnection);

        // A running check keeps the started service alive so it can finish; only an idle service
        // is stopped.
        if (mIsServiceCallActive) {
            mProgressDialog.dismiss();
        } else {
            mActivity.stopService(new Intent(mActivity, UserAccountService.class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a pending failure the key is left out, and onCreate then reads its default of 0.
        if (mServiceResponseCode != null) {
            outState.putInt(STATE_ERROR_CODE, mServiceResponseCode.getNumber());
        }
        outState.putBoolean(STATE_SERVICE_CALL_ACTIVE, mIsServiceCallActive);
    }

    /**
     * Checks the entered password against the existing key pair. An invalid
     * password is displayed on the form.
     */
    private void attemptGenerateKeyPair() {
        // A tap before the service has connected does nothing.
        if (mUserAccountService == null) {
            return;
        }

        // Reset errors.
        mPasswordView.setError(null);

        // Store values at time of the attempted key pair check
        String password = mPasswordView.getText().toString();

        // Show a progress dialog while the key pair is checked,
        // success or failure is handled in the onKeyPairChecked callback
        mProgressDialog.show();
        // The password is sent as entered, with no form check, even when empty.
        mIsServiceCallActive = true;
        mUserAccountService.checkKeyPair(password);
    }

    /**
     * Puts the code's text on the password field as an inline error instead of opening a dialog.
     */
    private void showErrorMessage(SdsResponseCode errorCode) {
        mPasswordView.setError(getResources().getString(errorCode.getTextResId()));
    }

    /**
     * Shows the message resource of the given code. Both the OK button and any other dismissal
     * clear the stored code, so the dialog is not reopened on the next resume.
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
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mServiceResponseCode = null;
                    }
                })
                .create();
        mErrorDialog.show();
    }
}
