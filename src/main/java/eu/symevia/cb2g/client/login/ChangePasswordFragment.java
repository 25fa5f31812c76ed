/*
 * Has the user enter a new password twice, checks it locally, then asks UserAccountService to
 * change it, showing a progress dialog until the service answers. The server data taken from the
 * application decides whether weak passwords pass. onResume starts the service unless a call is
 * pending, then binds to it; each connection installs a callback that reacts only to password
 * changes. The response code and the pending flag survive pauses and recreation through saved
 * state, so onResume restores the matching dialog. onPause detaches the callback, unbinds, and
 * stops the service unless a call is pending. Confirming success calls
 * LoginActivity.onPasswordChanged.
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
import eu.symevia.cb2g.client.model.ServerData;
import eu.symevia.cb2g.client.service.UserAccountService;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class ChangePasswordFragment extends Fragment {
    
    /**
     * Saved-state key for the response code's number; a missing key reads back as 0, meaning no
     * code.
     */
    private static final String STATE_ERROR_CODE = "error_code";
    /**
     * Saved-state key for the pending-call flag.
     */
    private static final String STATE_SERVICE_CALL_ACTIVE = "service_call_active";
	
	/**
	 * Taken from SdsApplication in onAttach; only its weak-password setting is read here.
	 */
	private ServerData mServerData;
	private LoginActivity mActivity;
	private EditText mPasswordView1;
    private EditText mPasswordView2;
	private UserAccountService mUserAccountService;
	private ProgressDialog mProgressDialog;
    private AlertDialog mInfoDialog;
    private AlertDialog mErrorDialog;
    /**
     * Result the user has not yet confirmed, or null. A positive number shows the success dialog
     * again in onResume, a negative one the error dialog.
     */
    private SdsResponseCode mServiceResponseCode;
    /**
     * True from sending changePassword until onPasswordChanged arrives; keeps the service running
     * across onPause.
     */
    private boolean mIsServiceCallActive = false;

	/**
	 * Runs after every bind in onResume, reinstalling the callback that onPause removes.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder) service;
			mUserAccountService = binder.getService();
			mUserAccountService.setCallback(new UserAccountService.Callback() {

				@Override
				public void onUserRegistered(SdsResponseCode responseCode) {
					// Do nothing
				}

				@Override
				public void onEulaAccepted(SdsResponseCode responseCode) {
					// Do nothing
				}

				@Override
				public void onUserNameChanged(SdsResponseCode responseCode) {
					// Do nothing
				}

				@Override
				public void onPasswordChanged(SdsResponseCode responseCode) {
					// Cleared before the dialogs are shown, so a later pause stops the service.
					mIsServiceCallActive = false;
					mProgressDialog.dismiss();
					// Kept for both outcomes, so a pause before OK shows the same dialog again on
					// resume.
					mServiceResponseCode = responseCode;
					if (responseCode == SdsResponseCode.SUCCESS) {
						showInfoDialog();
					} else {
						showErrorDialog(responseCode);
					}
				}

				@Override
				public void onPasswordResetSend(SdsResponseCode responseCode) {
					// Do nothing
				}

                @Override
                public void onCardRegistered(SdsResponseCode responseCode) {
                    // Do nothing
                }

                @Override
                public void onKeyPairChecked(SdsResponseCode responseCode) {
                    // Do nothing
                }

                @Override
                public void onKeyPairGenerated(SdsResponseCode responseCode) {
                    // Do nothing
                }
            });
		}

		public void onServiceDisconnected(ComponentName className) {
			// Do nothing
		}
	};

	@Override
	public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts sit in the try. A host that is not LoginActivity, or an application that
            // is not SdsApplication, both end in the rethrown exception naming LoginActivity.
            mActivity = (LoginActivity) context;
            SdsApplication application = (SdsApplication) mActivity.getApplication();
			mServerData = application.getServerData();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    LoginActivity.class.getName());
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // 0 means nothing was saved; other numbers map back through
            // SdsResponseCode.getErrorCode.
            int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
            mServiceResponseCode = (errorCode != 0) ?
                    SdsResponseCode.getErrorCode(errorCode) : null;
            mIsServiceCallActive = savedInstanceState.getBoolean(STATE_SERVICE_CALL_ACTIVE);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_password, container, false);
		mPasswordView1 = view.findViewById(R.id.view_password_1);
        mPasswordView2 = view.findViewById(R.id.view_password_2);
		Button changePasswordButton = view.findViewById(R.id.button_change_password);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptPasswordChange();
			}
		});
		// Not cancelable, so it stays until the callback or onPause dismisses it.
		mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
        mProgressDialog.setCancelable(false);
		// Focus goes to the first field only on a fresh start; after recreation the restored focus
		// is left alone.
		if (savedInstanceState == null) {
			mPasswordView1.requestFocus();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
        // Shows the dialog again for an unconfirmed result; a null code shows none.
        if (mServiceResponseCode != null && mServiceResponseCode.getNumber() > 0) {
            showInfoDialog();
        } else if (mServiceResponseCode != null && mServiceResponseCode.getNumber() < 0) {
            showErrorDialog(mServiceResponseCode);
        }
        // A pending call means onPause left the service running; otherwise the service is started
        // before binding.
        if (mIsServiceCallActive) {
			mProgressDialog.show();
        } else {
	        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        }
		mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The code stays set, so onResume shows the success dialog again.
		if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
        }
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            // Without its listener, so the code stays for the saved state and onResume.
            mErrorDialog.setOnDismissListener(null);
            mErrorDialog.dismiss();
        }
		// Detached so the service does not hold this fragment's callback while it is paused.
		if (mUserAccountService != null) {
			mUserAccountService.setCallback(null);
		}
		// The binding of onResume is undone even if the service has not connected yet.
		mActivity.unbindService(mServiceConnection);
		// While a call is pending, only the progress dialog is hidden; otherwise the service is
		// stopped.
		if (mIsServiceCallActive) {
			mProgressDialog.dismiss();
		} else {
			mActivity.stopService(new Intent(mActivity, UserAccountService.class));
		}
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null code is not written, so it restores as 0 and then as null.
        if (mServiceResponseCode != null) {
            outState.putInt(STATE_ERROR_CODE, mServiceResponseCode.getNumber());
        }
        outState.putBoolean(STATE_SERVICE_CALL_ACTIVE, mIsServiceCallActive);
    }

    /**
     * Attempts to change the password in its current initialization state
     * by checking if all input data provided by the user are valid.
     * If the input data are valid, a request for changing the given password
     * is send to the server.
     */
    private void attemptPasswordChange() {
        // Clears earlier errors on both fields before validating.
        mPasswordView1.setError(null);
        mPasswordView2.setError(null);
        // The checks stop at the first failure, which alone gets an error and focus. The order is:
        // empty, basic strength, strict strength (only when weak passwords are not allowed), empty
        // second field, then mismatch. For example, with weak passwords disallowed, a password
        // that passes the basic check but fails the strict one shows the strong-password error and
        // leaves the second field unchecked.
        String password1 = mPasswordView1.getText().toString();
        String password2 = mPasswordView2.getText().toString();

        // Check if all data are provided, are valid and passwords match
        if (password1.isEmpty()) {
        	mPasswordView1.setError(getResources().getString(R.string.login_error_empty_password));
	        mPasswordView1.requestFocus();
        } else if (!SdsUtils.isPasswordSecure(password1, false)) {
        	mPasswordView1.setError(getResources().getString(R.string.login_error_invalid_password));
	        mPasswordView1.requestFocus();
        } else if (!mServerData.isAllowWeakPasswords() && !SdsUtils.isPasswordSecure(password1, true)) {
            mPasswordView1.setError(getResources().getString(R.string.login_error_invalid_strong_password));
            mPasswordView1.requestFocus();
        } else if (password2.isEmpty()) {
            mPasswordView2.setError(getResources().getString(R.string.login_error_empty_password));
            mPasswordView2.requestFocus();
        } else if (!SdsUtils.equals(password1, password2)) {
            mPasswordView2.setError(getResources().getString(R.string.login_error_compare_passwords));
            mPasswordView2.requestFocus();
        } else if (mUserAccountService != null) {
        	// A tap before the service has connected does nothing. The flag is set before the
        	// call, so a pause or save while waiting keeps the service running and the progress
        	// dialog shown.
        	mProgressDialog.show();
        	mIsServiceCallActive = true;
    	    mUserAccountService.changePassword(password1);
        }
    }

    /**
     * Not cancelable, so only OK clears the success code; OK then calls
     * LoginActivity.onPasswordChanged.
     */
    private void showInfoDialog() {
        mInfoDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.login_message_title_password)
                .setMessage(R.string.login_message_content_password)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mServiceResponseCode = null;
                        mInfoDialog.dismiss();
        				mActivity.onPasswordChanged();
                    }
                })
                .create();
        mInfoDialog.show();
    }

    /**
     * Cancelable; the dismiss listener clears the code on any close except the one onPause makes
     * after removing the listener.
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
