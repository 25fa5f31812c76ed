/*
 * Lets the user type or scan an activation code and asks UserAccountService to register a card
 * with it, showing a progress dialog until the service answers. onResume starts the service unless
 * a call is pending, then binds to it; each connection installs a callback that reacts only to
 * card registration, by showing a success or an error dialog. The unconfirmed response code and
 * the pending-call flag survive pauses and recreation through saved state, so onResume can show
 * the matching dialog again. onPause detaches the callback, unbinds, and stops the service unless
 * a call is still pending. Confirming success hands control back to AddCardActivity.onCardAdded.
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
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.vision.barcode.Barcode;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.barcode.BarcodeScannerActivity;
import eu.symevia.cb2g.client.service.UserAccountService;
import eu.symevia.cb2g.rest.SdsResponseCode;

/**
 * Provides an interface for adding another card to this App.
 */
public class AddCardFragment extends Fragment {

	/**
	 * Identifies the scanner result in onActivityResult, where this is the only request code
	 * handled.
	 */
	private static final int REQUEST_CODE_SCAN_BARCODE = 0;
    /**
     * Saved-state key for the response code's number; a missing key reads back as 0, which
     * onCreate treats as no code.
     */
    private static final String STATE_ERROR_CODE = "error_code";
    /**
     * Saved-state key for mIsServiceCallActive, so a recreated fragment knows a registration is
     * still pending.
     */
    private static final String STATE_SERVICE_CALL_ACTIVE = "service_call_active";

    private AddCardActivity mActivity;
    private TextInputLayout mCodeView;
    private UserAccountService mUserAccountService;
    private ProgressDialog mProgressDialog;
    private AlertDialog mInfoDialog;
    private AlertDialog mErrorDialog;
    /**
     * Last registration result the user has not yet confirmed, or null. The sign of its number
     * picks the dialog in onResume: above zero shows the success dialog, below zero the error
     * dialog.
     */
    private SdsResponseCode mServiceResponseCode;
    /**
     * True from sending registerCard until onCardRegistered arrives. While true, onPause keeps the
     * service running and onResume shows the progress dialog instead of starting the service.
     */
    private boolean mIsServiceCallActive = false;

    /**
     * onResume binds anew on every resume, so this runs after each reconnection and reinstalls the
     * callback that onPause cleared.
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
                public void onCardRegistered(SdsResponseCode responseCode) {
                    // Cleared first, so a later pause stops the service and a later resume no
                    // longer shows progress.
                    mIsServiceCallActive = false;
                    mProgressDialog.dismiss();
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        // Every code is kept, so a paused or recreated fragment shows the success
                        // or error dialog again until its OK.
                        mServiceResponseCode = responseCode;
                        showInfoDialog();
                    } else {
                        mServiceResponseCode = responseCode;
                        showErrorDialog(responseCode);
                    }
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
                    // Do nothing
                }

                @Override
                public void onPasswordResetSend(SdsResponseCode responseCode) {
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

	/**
	 * Requires the host to be AddCardActivity, since onCardAdded and the service calls go through
	 * mActivity; any other host fails with a ClassCastException naming that class.
	 */
	@Override
	public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivity = (AddCardActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    AddCardActivity.class.getName());
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // 0 stands for no saved code; any other number is mapped back with
            // SdsResponseCode.getErrorCode, and the flag defaults to false when absent.
            int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
            mServiceResponseCode = (errorCode != 0) ?
                    SdsResponseCode.getErrorCode(errorCode) : null;
            mIsServiceCallActive = savedInstanceState.getBoolean(STATE_SERVICE_CALL_ACTIVE);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_card, container, false);
        mCodeView = view.findViewById(R.id.view_activation_code);
        mCodeView.getEditText().addTextChangedListener(new InputErrorRemover(mCodeView));
        // Treats a release at or beyond the field's right edge minus its total right padding as a
        // tap on the trailing area. For example, with right 600 and padding 80, a release at x of
        // 520 or more opens the scanner. Returning true consumes that release; every other event
        // is left to the field.
        mCodeView.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        && (motionEvent.getX() >= mCodeView.getEditText().getRight() - mCodeView.getEditText().getTotalPaddingRight())) {
                    Intent intent = new Intent(mActivity, BarcodeScannerActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);
                    return true;
                }
                return false;
            }
        });
        Button button = view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptCardRegistration();
            }
        });
        // Not cancelable, so it stays up until onCardRegistered or onPause dismisses it.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
        mProgressDialog.setCancelable(false);
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Shows the dialog again for a result the user had not confirmed before the pause or
        // recreation; a null code shows nothing.
        if (mServiceResponseCode != null && mServiceResponseCode.getNumber() > 0) {
            showInfoDialog();
        } else if (mServiceResponseCode != null && mServiceResponseCode.getNumber() < 0) {
            showErrorDialog(mServiceResponseCode);
        }
        // A pending call means onPause left the service running, so only the progress dialog is
        // restored; otherwise the service is started before binding.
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
        // The info dialog is only hidden; mServiceResponseCode keeps the success code, so onResume
        // shows it again.
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
        }
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            // Without its listener, so the code stays for the saved state and onResume.
            mErrorDialog.setOnDismissListener(null);
            mErrorDialog.dismiss();
        }
        // Detached so the service no longer holds this fragment's callback while it is paused.
        if (mUserAccountService != null) {
            mUserAccountService.setCallback(null);
        }
        // The binding of onResume is undone even if the service has not connected yet.
        mActivity.unbindService(mServiceConnection);
        // With a call pending, only the progress dialog is hidden and the service keeps running;
        // otherwise the service is stopped.
        if (mIsServiceCallActive) {
            mProgressDialog.dismiss();
        } else {
            mActivity.stopService(new Intent(mActivity, UserAccountService.class));
        }
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set, so a null code restores as 0 and then as null in onCreate.
        if (mServiceResponseCode != null) {
            outState.putInt(STATE_ERROR_CODE, mServiceResponseCode.getNumber());
        }
        outState.putBoolean(STATE_SERVICE_CALL_ACTIVE, mIsServiceCallActive);
    }

    /**
     * Attempts to add a new card to the App in its current initialization
     * state by checking if all input data provided by the user are valid.
     * If the input data are valid, a request for adding the new card is
     * sent to the server.
     */
    private void attemptCardRegistration() {
        // Clears the previous error before validating again.
        mCodeView.setError(null);
        mCodeView.setErrorEnabled(false);
        String code = mCodeView.getEditText().getText().toString();
        boolean error = false;

        // Check if all data are provided
        if (code.isEmpty()) {
            mCodeView.setError(getResources().getString(R.string.login_error_empty_activation_code));
            mCodeView.setErrorEnabled(true);
            error = true;
        }

        // A tap before the service has connected does nothing.
        if (!error && mUserAccountService != null) {
            // Progress and flag are set before the request, so a pause during the wait keeps the
            // service running.
            mProgressDialog.show();
            mIsServiceCallActive = true;
            mUserAccountService.registerCard(code);
        }
    }

    /**
     * Not cancelable, so only OK clears the success code; OK then lets AddCardActivity reset the
     * banner time and finish.
     */
    private void showInfoDialog() {
        mInfoDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.login_message_title_card_added)
                .setMessage(R.string.login_message_content_card_added)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mServiceResponseCode = null;
                        mInfoDialog.dismiss();
                        mActivity.onCardAdded();
                    }
                })
                .create();
        mInfoDialog.show();
    }

    /**
     * Cancelable, so back or an outside tap also closes it. The dismiss listener clears the code
     * on every close except the one onPause makes after removing the listener.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed scans leave the field as it is.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
                case REQUEST_CODE_SCAN_BARCODE:
                    // Copies the scanned display value into the field; setting the text fires the
                    // watcher added in onCreateView.
                    Barcode barcode = data.getParcelableExtra("barcode");
                    if (barcode != null && barcode.displayValue != null) {
                        mCodeView.getEditText().setText(barcode.displayValue);
                    }
                    break;
			}
		}
	}
}
