/*
 * Runs log-in and the steps that follow it inside one content container: a successful log-in calls
 * showNextStep, which asks the application's UserData and the user name what is still needed and
 * shows the EULA dialog, the user name fragment or the password fragment. Each step fragment
 * reports back through onUserNameChanged or onPasswordChanged, and each of these calls
 * showNextStep again, until nothing is left and the folder list replaces this task. Accepting the
 * EULA goes through a bound UserAccountService whose callback also ends in showNextStep. The
 * mUserNameChecked flag is kept in the saved state so the user name step is not offered twice.
 */
package eu.symevia.cb2g.client.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import eu.symevia.cb2g.client.DirectoryActivity;
import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.service.UserAccountService;
import eu.symevia.cb2g.client.view.DecisionDialogFragment;
import eu.symevia.cb2g.client.view.ErrorDialogFragment;
import eu.symevia.cb2g.rest.SdsResponseCode;

/**
 * Log-in and the steps after it: accept the EULA, change the user name, change the password.
 * Each step shows its fragment in the one container; when none is left, the folder list opens.
 */
public class LoginActivity extends AppCompatActivity implements DecisionDialogFragment.DecisionDialogListener {

    /**
     * Tag of the log-in fragment; onResetPasswordSuccess finds the fragment by this tag to fill in
     * the user name.
     */
    private static final String FRAGMENT_TAG_LOGIN = "login_fragment";
    private static final String FRAGMENT_TAG_STEP = "step_fragment";
    private static final String FRAGMENT_TAG_EULA = "eula_fragment";
    /**
     * Bundle key under which mUserNameChecked survives activity recreation.
     */
    private static final String STATE_USER_NAME_CHECKED = "user_name_checked";

    private SdsApplication mApplication;
    private String mUserName;
    /**
     * Set once the user name step was shown, so that skipping an optional change does not show it
     * again.
     */
    private boolean mUserNameChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (SdsApplication) getApplication();
        setContentView(R.layout.activity_login);

        // Only the first creation adds the log-in fragment; on recreation the fragment manager
        // restores the shown fragment itself, so only the flag is read back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, new LoginFragment(), FRAGMENT_TAG_LOGIN)
                    .commit();
        } else {
            mUserNameChecked = savedInstanceState.getBoolean(STATE_USER_NAME_CHECKED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_USER_NAME_CHECKED, mUserNameChecked);
    }

    /**
     * A fresh log-in resets the flag, so the user name step is offered again for this account.
     */
    public void onLoginSuccess(String userName) {
        mUserName = userName;
        mUserNameChecked = false;
        showNextStep();
    }

    public void onResetPassword(String userName) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ResetPasswordFragment.BUNDLE_KEY_USER_NAME, userName);
        fragment.setArguments(args);
        // Added to the back stack, unlike the other steps, so Back and onResetPasswordSuccess
        // return to the log-in fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_STEP)
                .addToBackStack(null)
                .commit();
    }

    public void onResetPasswordSuccess(String userName) {
        // The pop must run immediately, before the lookup, so that the log-in fragment is back and
        // findFragmentByTag returns it.
        getSupportFragmentManager().popBackStackImmediate();
        ((LoginFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGIN)).setUserName(userName);
    }

    public void onUserNameChanged(String userName) {
        // Null means the user name was kept, so the name from the log-in stays in use.
        if (userName != null) {
            mUserName = userName;
        }
        showNextStep();
    }

    public void onPasswordChanged() {
        showNextStep();
    }

    /**
     * Shows the first step the user still has to take, or the folder list when none is left.
     */
    private void showNextStep() {
        UserData userData = mApplication.getUserData();
        if (userData.needsToAcceptEula()) {
            DecisionDialogFragment.newInstance(R.string.login_title_eula, R.string.login_message_eula)
                    .show(getSupportFragmentManager(), FRAGMENT_TAG_EULA);
        } else if (!mUserNameChecked && (userData.needsToChangeUserName() || !SdsUtils.isEmail(mUserName))) {
            mUserNameChecked = true;
            showStep(new ChangeUserNameFragment());
        } else if (userData.needsToChangePassword()) {
            showStep(new ChangePasswordFragment());
        } else {
            Intent intent = new Intent(this, DirectoryActivity.class);
            // Clearing the task keeps Back in the folder list from returning to this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void showStep(Fragment fragment) {
        // Step fragments replace each other without a back stack, so Back does not reopen a
        // finished step.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_STEP)
                .commit();
    }

    @Override
    public void onDecisionDialogOk(String fragmentTag) {
        // The confirmation of the EULA dialog only starts the binding; the acceptance itself is
        // sent once mEulaConnection is connected.
        bindService(new Intent(this, UserAccountService.class), mEulaConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cancelling leaves the user on the current screen with the EULA still open to accept.
     */
    @Override
    public void onDecisionDialogCancel(String fragmentTag) {
    }

    /**
     * Accepts the EULA through the user account service, then goes on with the next step.
     */
    private final ServiceConnection mEulaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UserAccountService accountService = ((UserAccountService.UserAccountServiceBinder) service).getService();
            // The callback is set before acceptEula is called so its result reaches this activity.
            accountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onEulaAccepted(SdsResponseCode responseCode) {
                    // Unbinds first, whatever the outcome, so the service is not held after the
                    // one request.
                    unbindService(mEulaConnection);
                    if (responseCode.isSuccess()) {
                        showNextStep();
                    } else {
                        // On failure the error dialog is shown and the flow stops here; the user
                        // can only go on by accepting again.
                        ErrorDialogFragment.newInstance(getString(R.string.title_error),
                                getString(responseCode.getTextResId()))
                                .show(getSupportFragmentManager(), FRAGMENT_TAG_EULA);
                    }
                }

                @Override
                public void onUserRegistered(SdsResponseCode responseCode) {
                }

                @Override
                public void onCardRegistered(SdsResponseCode responseCode) {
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

                @Override
                public void onKeyPairChecked(SdsResponseCode responseCode) {
                }
            });
            // Only the EULA request is made through this connection, which is why the other
            // callbacks are left empty.
            accountService.acceptEula();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
