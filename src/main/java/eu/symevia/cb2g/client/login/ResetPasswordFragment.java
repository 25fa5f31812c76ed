/*
 * Lets the user ask for a password reset for a user name through UserAccountService, which is
 * started and bound while the fragment is resumed. attemptPasswordReset checks the name, shows a
 * non-cancelable progress dialog and calls resetPassword. The result comes back through
 * onPasswordResetSend, in the callback registered on each connect; it either passes the name to
 * LoginActivity or shows an error dialog. The pending-call flag and the response code are saved
 * across recreation, so onResume can bring back the progress or error dialog. The service is
 * stopped on pause only when no request is pending.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.service.UserAccountService;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class ResetPasswordFragment extends Fragment {

    // ---------------------------------------------------------------------------------------------
    // Static members
    // ---------------------------------------------------------------------------------------------

    public static final String BUNDLE_KEY_USER_NAME = "user_name";

    /**
     * Saved-state keys. The error code is stored as its number, and a missing key reads back as 0.
     */
    private static final String STATE_ERROR_CODE = "error_code";
    private static final String STATE_SERVICE_CALL_ACTIVE = "service_call_active";

    // ---------------------------------------------------------------------------------------------
    // Private member variables
    // ---------------------------------------------------------------------------------------------

    private LoginActivity mActivity;
    /**
     * Set when the binding connects and null before that, so attemptPasswordReset ignores taps
     * until then.
     */
    private UserAccountService mUserAccountService;

    private EditText mUserNameView;

    private ProgressDialog mProgressDialog;

    /**
     * Last reset result. It is kept until its error dialog is closed, so a failure survives pause
     * and recreation.
     */
    private SdsResponseCode mServiceResponseCode;
    private AlertDialog mErrorDialog;
    /**
     * True from the request until onPasswordResetSend arrives. onResume uses it to choose between
     * showing progress and starting the service, and onPause uses it to decide whether to stop the
     * service.
     */
    private boolean mIsServiceCallActive = false;

    /**
     * A fresh callback is registered on every connect. onResume binds again after each pause, so a
     * later result reaches this instance.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder service) {
            UserAccountService.UserAccountServiceBinder binder =
                    (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                // Only the reset result matters to this screen, so the other callbacks are left
                // empty.
                @Override public void onUserRegistered(SdsResponseCode responseCode) {}

                @Override public void onCardRegistered(SdsResponseCode responseCode) {}

                @Override public void onEulaAccepted(SdsResponseCode responseCode) {}

                @Override public void onUserNameChanged(SdsResponseCode responseCode) {}

                @Override public void onPasswordChanged(SdsResponseCode responseCode) {}

                @Override public void onPasswordResetSend(SdsResponseCode responseCode) {
                    mIsServiceCallActive = false;
                    mProgressDialog.dismiss();
                    // Stored before branching so onSaveInstanceState can keep a failure. onResume
                    // reopens a dialog only for a negative number.
                    mServiceResponseCode = responseCode;
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        Toast.makeText(getContext(), R.string.pw_reset_message, Toast.LENGTH_LONG).show();
                        // The name is trimmed in the same way as in attemptPasswordReset, so the
                        // activity gets the name that was sent.
                        mActivity.onResetPasswordSuccess(mUserNameView.getText().toString().trim());
                    } else {
                        showErrorDialog(responseCode);
                    }
                }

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
            // The host must be a LoginActivity; any other host fails here with a clearer message
            // than the raw cast error.
            mActivity = (LoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                                         + LoginActivity.class.getName());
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
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        mUserNameView = view.findViewById(R.id.view_user_name);

        // The name is prefilled from the arguments only on first creation, not after recreation.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            String userName = arguments != null ? arguments.getString(BUNDLE_KEY_USER_NAME)
                                                : null;
            if (userName != null) {
                mUserNameView.setText(userName);
                // Puts the cursor after the prefilled name.
                mUserNameView.setSelection(userName.length());
            }
            mUserNameView.requestFocus();
        }

        Button resetPasswordButton = view.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPasswordReset();
            }
        });


        // The progress dialog is non-cancelable, so the back key cannot hide it while a request
        // runs.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
        mProgressDialog.setCancelable(false);

        return view;
    }

    @Override public void onResume() {
        super.onResume();

        // A code restored from saved state, or kept over a pause, reopens its error dialog here,
        // but only when its number is negative.
        if (mServiceResponseCode != null && mServiceResponseCode.getNumber() < 0) {
            showErrorDialog(mServiceResponseCode);
        }

        // A pending call only needs its progress dialog back. Otherwise the service is started, so
        // it keeps running as a started service apart from the binding.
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

        // The dialog's dismiss listener is removed first, so mServiceResponseCode stays for the
        // saved state and onResume.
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

    private void attemptPasswordReset() {
        // Clears the error left by an earlier attempt before validating again.
        mUserNameView.setError(null);

        String userName = mUserNameView.getText().toString().trim();

        // A name made only of spaces trims to empty and fails here.
        if (userName.isEmpty()) {
            mUserNameView.setError(getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView.requestFocus();
        } else if (mUserAccountService != null) {
            // A tap before the service has connected does nothing.
            mProgressDialog.show();
            mIsServiceCallActive = true;
            mUserAccountService.resetPassword(userName);
        }
    }

    /**
     * Builds a new dialog on each call and keeps it in mErrorDialog so onPause can close it.
     * Pressing OK and any other kind of dismissal both clear the code, so it is not shown again on
     * resume.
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

}
