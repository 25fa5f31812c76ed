/*
 * Entry screen that either sends a user straight to the directory or offers sign-up and log-in.
 * The user goes straight through if the stored auth data has a password and the user data shows no
 * pending EULA, user-name or password step. Otherwise each button runs a ServerDataQueryTask
 * against the configured server behind a progress dialog. The two preparation flags record which
 * button started that check, survive recreation through the saved state, and decide in onSuccess
 * which screen opens. onPause cancels a running check and onResume starts a fresh one while a flag
 * is set. A failure shows an update prompt or an error dialog, and the options menu can change the
 * server name when a resource flag allows it.
 */
package eu.symevia.cb2g.client.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.symevia.cb2g.client.DirectoryActivity;
import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.model.AuthData;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.task.ServerDataQueryTask;
import eu.symevia.cb2g.client.view.AppUpdateDialogFragment;
import eu.symevia.cb2g.client.view.ChangeServerDialogFragment;
import eu.symevia.cb2g.client.view.ErrorDialogFragment;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class StartActivity extends AppCompatActivity
        implements ChangeServerDialogFragment.Callback,
                   AppUpdateDialogFragment.UpdateDialogListener,
                   ServerDataQueryTask.Callback
{
    private static final String LOG_TAG = StartActivity.class.getSimpleName();

    private static final String FRAGMENT_TAG_CHANGE_SERVER = "change_server_fragment";
    private static final String FRAGMENT_TAG_UPDATE = "update_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    private static final String STATE_SIGN_UP_PREPARATION = "task_sign_up_preparation";
    private static final String STATE_LOG_IN_PREPARATION = "task_log_in_preparation";

    /**
     * Shown for the whole connection check; dismissing it in any way runs the listener set in
     * onCreate, which clears both flags and cancels the task.
     */
    private ProgressDialog mProgressDialog;
    /**
     * True from the sign-up press until success, failure or dismissal; saved across recreation so
     * the check can be restarted.
     */
    private boolean mIsSignUpInPreparation = false;
    /**
     * Same role as the sign-up flag, for the log-in button.
     */
    private boolean mIsLogInInPreparation = false;
    /**
     * Task of the latest check; attemptConnectionCheck replaces it on every call.
     */
    private ServerDataQueryTask mServerDataTask;
    private SdsApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApplication = (SdsApplication) getApplication();

        // Skip the start screen if the user is already logged in and has nothing left to do
        AuthData authData = mApplication.getAuthData();
        UserData userData = mApplication.getUserData();
        // A stored password counts as logged in; a missing AuthData or a null password does not.
        boolean authenticated = authData != null && authData.getPassword() != null;
        boolean fulfilledPrerequisitesToLogIn =
                userData != null &&
                !userData.needsToAcceptEula() &&
                !userData.needsToChangeUserName() &&
                !userData.needsToChangePassword();
        if (authenticated && fulfilledPrerequisitesToLogIn)
        {
            startActivity(new Intent(this, DirectoryActivity.class));
            // finish() does not end onCreate, so the layout, listeners and dialog below are still
            // set up.
            finish();
        }

        setContentView(R.layout.activity_start);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            // Empty title so the toolbar shows no text.
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);

        Button signUpButton = findViewById(R.id.button_sign_up);
        if (signUpButton != null)
        {
            signUpButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    prepareSignUp();
                }
            });
        }

        TextView logInButton = findViewById(R.id.button_log_in);
        if (logInButton != null)
        {
            logInButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    prepareLogIn();
                }
            });
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.start_progress));
        // Also fires when onSuccess or onFailure dismiss the dialog; they clear the flags first,
        // so here only the cancel call adds anything.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                mIsSignUpInPreparation = false;
                mIsLogInInPreparation = false;
                mServerDataTask.cancel(true);
            }
        });

        // A preparation that was running when the screen was recreated goes on in onResume.
        if (savedInstanceState != null)
        {
            mIsSignUpInPreparation = savedInstanceState.getBoolean(STATE_SIGN_UP_PREPARATION);
            mIsLogInInPreparation = savedInstanceState.getBoolean(STATE_LOG_IN_PREPARATION);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A flag still set on resume means a check was cut off by onPause or by recreation, so a
        // new one is started and the dialog is shown again.
        if (mIsSignUpInPreparation || mIsLogInInPreparation)
        {
            attemptConnectionCheck();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mIsSignUpInPreparation || mIsLogInInPreparation)
        {
            // Cancelled so no result arrives while paused; the flags stay set so onResume retries.
            mServerDataTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The dialog's window must not outlive the screen; the state is already saved.
        mProgressDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the flags are saved, not the task; the check is redone from scratch after
        // recreation.
        outState.putBoolean(STATE_SIGN_UP_PREPARATION, mIsSignUpInPreparation);
        outState.putBoolean(STATE_LOG_IN_PREPARATION, mIsLogInInPreparation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate Action menu
        getMenuInflater().inflate(R.menu.activity_start_action, menu);

        // The server item is only made visible when the boolean resource allows changing the
        // server.
        if (getResources().getBoolean(R.bool.start_server_changeable))
        {
            menu.findItem(R.id.action_server).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_server:
                onChangeServer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onChangeServer()
    {
        String currentServer = mApplication.getSettings().getServerName();
        DialogFragment fragment = ChangeServerDialogFragment.newInstance(currentServer);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHANGE_SERVER);
    }

    @Override
    public void onChangeServerDialogOk(String serverName)
    {
        // Stored in the settings; the next connection check reads the server name from there.
        mApplication.getSettings().setServerName(serverName);
    }

    @Override
    public void onChangeServerDialogCancel()
    {
    }

    @Override
    public void onUpdateDialogUpdate()
    {
        openPlayStore();
    }

    @Override
    public void onUpdateDialogCancel()
    {
    }

    private void prepareSignUp()
    {
        mIsSignUpInPreparation = true;
        attemptConnectionCheck();
    }

    private void prepareLogIn()
    {
        mIsLogInInPreparation = true;
        attemptConnectionCheck();
    }

    private void attemptConnectionCheck()
    {
        // Shows the dialog and then queries the currently configured server; the result comes back
        // through onSuccess or onFailure.
        mProgressDialog.show();

        mServerDataTask = new ServerDataQueryTask(mApplication);
        mServerDataTask.setCallback(this);
        mServerDataTask.execute(mApplication.getSettings().getServerName());
    }

    @Override
    public void onSuccess()
    {
        // The flag that started the check picks the next screen; if neither is set, nothing opens.
        if (mIsSignUpInPreparation)
        {
            mIsSignUpInPreparation = false;
            // Dismissing also runs the dismiss listener, which clears the other flag and calls
            // cancel on the task.
            mProgressDialog.dismiss();
            startActivity(new Intent(this, SignUpActivity.class));
        }
        else if (mIsLogInInPreparation)
        {
            mIsLogInInPreparation = false;
            mProgressDialog.dismiss();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public void onFailure(SdsResponseCode errorCode)
    {
        mIsSignUpInPreparation = false;
        mIsLogInInPreparation = false;
        mProgressDialog.dismiss();
        // SERVER_UPDATED gets the update dialog, whose update action reaches openPlayStore; every
        // other code shows its own text resource in an error dialog.
        if (errorCode == SdsResponseCode.SERVER_UPDATED)
        {
            DialogFragment fragment = AppUpdateDialogFragment.newInstance(R.string.title_update,
                                                                          errorCode.getTextResId(),
                                                                          false);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPDATE);
        }
        else
        {
            String title = getString(R.string.title_error);
            String text = getString(errorCode.getTextResId());
            DialogFragment fragment = ErrorDialogFragment.newInstance(title, text);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
        }
    }

    private void openPlayStore()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Store link built from this app's package name using the market: scheme.
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }
}
