/*
 * Lets the user of LoginActivity type a new user name twice, checks it, and sends it to
 * UserAccountService. The result comes back through the service callback and is shown as an info
 * dialog or an error dialog. onResume starts and binds the service, and onPause unbinds it.
 * onPause stops the service only when no request is running. The last response code and the
 * running-request flag are kept in fields and in the saved state, so a dialog or the progress
 * dialog comes back after the fragment is recreated. Confirming the info dialog, or skipping,
 * hands control back to the activity.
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
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.service.UserAccountService;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class ChangeUserNameFragment extends Fragment {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_ERROR_CODE = "error_code";
    private static final String STATE_SERVICE_CALL_ACTIVE = "service_call_active";
    private EditText mUserNameView1;
    private EditText mUserNameView2;
    private ProgressDialog mProgressDialog;
    private AlertDialog mInfoDialog;
    private AlertDialog mErrorDialog;
    /**
     * Response of the last user name change that is still to be shown. It is set in the callback
     * for success and failure alike, and cleared once the user confirms or dismisses its dialog.
     */
    private SdsResponseCode mServiceResponseCode;
    private UserData mUserData;
    private LoginActivity mActivity;
    private UserAccountService mUserAccountService;
    /**
     * True from the moment a change request is sent until its callback arrives. It decides whether
     * onResume shows the progress dialog and whether onPause may stop the service.
     */
    private boolean mIsServiceCallActive = false;

    /**
     * The host must be a LoginActivity. The cast of the application to SdsApplication sits in the
     * same try, so a wrong application class gives the same message. The user data is cached here
     * because onCreateView needs it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mActivity = (LoginActivity) context;
            SdsApplication application = (SdsApplication) mActivity.getApplication();
            mUserData = application.getUserData();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + LoginActivity.class.getName());
        }
    }

    /**
     * A saved number of 0 stands for no pending response, so a code whose number is 0 is not
     * restored. Any other number is mapped back through SdsResponseCode.getErrorCode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
            mServiceResponseCode = (errorCode != 0) ? SdsResponseCode.getErrorCode(errorCode) : null;
            mIsServiceCallActive = savedInstanceState.getBoolean(STATE_SERVICE_CALL_ACTIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_user_name, container, false);

        mUserNameView1 = view.findViewById(R.id.view_user_name_1);
        mUserNameView2 = view.findViewById(R.id.view_user_name_2);

        Button changeUserNameButton = view.findViewById(R.id.button_change_user_name);
        changeUserNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptUserNameChange();
            }
        });

        Button skipButton = view.findViewById(R.id.button_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onUserNameChanged(null);
            }
        });

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
        mProgressDialog.setCancelable(false);

        // Users who are not forced to change their name get both fields filled with their current
        // e-mail. This happens only on first creation, so text restored by the views is not
        // overwritten.
        if (!mUserData.needsToChangeUserName() && (savedInstanceState == null)) {
            mUserNameView1.setText(mUserData.getEMail());
            mUserNameView2.setText(mUserData.getEMail());
        }

        // Skipping is offered only when the change is optional; the skip button passes null to the
        // activity in place of a new name.
        if (!mUserData.needsToChangeUserName()) {
            skipButton.setEnabled(true);
        }

        if (savedInstanceState == null) {
            mUserNameView1.requestFocus();
        }

        return view;
    }

    /****
     * User Account Service
     *****/

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs after the bind in onResume, and until it has run, attemptUserNameChange sends
        // nothing. The callback set here is removed again in onPause.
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

                // The running flag is cleared first so that a later pause stops the service. The
                // code is stored even on success, so onResume can reopen the same dialog if the
                // fragment is paused or recreated before the user reacts.
                @Override
                public void onUserNameChanged(SdsResponseCode responseCode) {
                    mIsServiceCallActive = false;
                    mProgressDialog.dismiss();
                    mServiceResponseCode = responseCode;
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        showInfoDialog();
                    } else {
                        showErrorDialog(responseCode);
                    }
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

                @Override
                public void onKeyPairChecked(SdsResponseCode responseCode) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Reopens the dialog for a stored response: a positive number opens the info dialog and a
     * negative one the error dialog. For example, after recreation with a saved negative code, the
     * error dialog reappears before the service is bound.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ((mServiceResponseCode != null) && (mServiceResponseCode.getNumber() > 0)) {
            showInfoDialog();
        } else if ((mServiceResponseCode != null) && (mServiceResponseCode.getNumber() < 0)) {
            showErrorDialog(mServiceResponseCode);
        }

        // While a request is running, the service was left started in onPause, so only the
        // progress dialog is restored. Otherwise the service is started so that it outlives the
        // binding. It is bound in both cases to attach a new callback.
        if (mIsServiceCallActive) {
            mProgressDialog.show();
        } else {
            mActivity.startService(new Intent(mActivity, UserAccountService.class));
        }
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Undoes onResume: dialogs are closed, the callback is detached so no result reaches the
     * paused fragment, and the service is unbound.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The info dialog has no dismiss listener, so closing it here keeps the stored code and
        // onResume opens it again.
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
        }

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

        // A running request keeps the started service alive so it can finish; only an idle service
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
        // Without a pending code the key is left out, and onCreate then reads its default of 0.
        if (mServiceResponseCode != null) {
            outState.putInt(STATE_ERROR_CODE, mServiceResponseCode.getNumber());
        }
        outState.putBoolean(STATE_SERVICE_CALL_ACTIVE, mIsServiceCallActive);
    }

    /**
     * Attempts to change the user name to the entered one. Input errors are
     * displayed on the form.
     */
    private void attemptUserNameChange() {
        // Reset errors.
        mUserNameView1.setError(null);
        mUserNameView2.setError(null);

        // Store values at time of the attempted user name change
        String userName1 = mUserNameView1.getText().toString();
        String userName2 = mUserNameView2.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Checks run in order and stop at the first failure, so only one field is marked. For
        // example, if the first field holds an address that passes SdsUtils.isEmail and the second
        // field differs from it, only the second field gets the compare error.
        if (userName1.isEmpty()) {
            mUserNameView1.setError(getResources().getString(R.string.login_error_empty_user_name));
            focusView = mUserNameView1;
            cancel = true;
        } else if (!SdsUtils.isEmail(userName1)) {
            mUserNameView1.setError(getResources().getString(R.string.login_error_invalid_user_name));
            focusView = mUserNameView1;
            cancel = true;
        } else if (userName2.isEmpty()) {
            mUserNameView2.setError(getResources().getString(R.string.login_error_empty_user_name));
            focusView = mUserNameView2;
            cancel = true;
        } else if (!SdsUtils.equals(userName1, userName2)) {
            mUserNameView2.setError(getResources().getString(R.string.login_error_compare_user_names));
            focusView = mUserNameView2;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt user name change and focus the first form field with an error.
            focusView.requestFocus();
        } else if (mUserAccountService != null) {
            // A tap before the service has connected does nothing.
            // Show a progress dialog and start a user name change,
            // success or failure is handled in the onUserNameChanged callback
            mProgressDialog.show();
            mIsServiceCallActive = true;
            mUserAccountService.changeUserName(userName1);
        }
    }

    /**
     * The dialog is not cancelable, so its OK button is the only way on. OK clears the stored code
     * and hands the trimmed text of the first field to the activity as the new name.
     */
    private void showInfoDialog() {
        mInfoDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.login_message_title_user_name)
                .setMessage(R.string.login_message_content_user_name)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mServiceResponseCode = null;
                        mInfoDialog.dismiss();
                        // propagate new user name to activity
                        mActivity.onUserNameChanged(mUserNameView1.getText().toString().trim());
                    }
                })
                .create();
        mInfoDialog.show();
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
