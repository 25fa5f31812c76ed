/*
 * Shows a login form whose user name, password and optional authentication method are checked
 * locally and then sent through a LoginTask, with this fragment as its callback. The method
 * spinner is filled from the server data's method keys, and the password-reset link is shown only
 * while the "sql" method is selected. While a task runs, a progress dialog is shown and a flag
 * records that a login is in flight. The flag is saved across recreation, and onResume starts the
 * login again after onPause cancelled it. Success hands the trimmed user name to the hosting
 * LoginActivity; failure marks the password field or shows a toast.
 */
package eu.symevia.cb2g.client.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.model.AuthData;
import eu.symevia.cb2g.client.model.ServerData;
import eu.symevia.cb2g.client.task.LoginTask;
import eu.symevia.cb2g.rest.SdsResponseCode;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends Fragment implements LoginTask.Callback {

    /**
     * Bundle key under which mIsLoginTaskActive survives recreation; only this flag is saved, and
     * the task itself is rebuilt from the fields later.
     */
    private static final String STATE_TASK_ACTIVE = "task_active";
    private LoginActivity mActivity;
    private EditText mUserNameView;
    private EditText mPasswordView;
    private View mResetPasswordContainer;
    private Spinner mAuthMethodView;
    private ArrayAdapter<AuthMethod> mAuthMethodsAdapter;
    private LoginTask mLoginTask;
    private SdsApplication mApplication;
    /**
     * True from the moment a task is started until it reports back or the progress dialog is
     * dismissed; it decides whether onPause cancels and onResume restarts a login.
     */
    private boolean mIsLoginTaskActive = false;
    private ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be a LoginActivity, because success and password-reset requests are
            // forwarded to it; any other host ends in a ClassCastException naming the required
            // type.
            mActivity = (LoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + LoginActivity
                    .class.getName());
        }

        // Read here because onCreateView needs server data, auth data and settings before any view
        // exists.
        mApplication = (SdsApplication) mActivity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mIsLoginTaskActive = savedInstanceState.getBoolean(STATE_TASK_ACTIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        final ServerData serverData = mApplication.getServerData();
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mUserNameView = view.findViewById(R.id.view_user_name);

        mPasswordView = view.findViewById(R.id.view_password);
        // Pressing the keyboard's login action, or Enter reported as IME_NULL, submits the form
        // just like the button does.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }

                return false;
            }
        });

        // Only the three known keys become entries, kept in the server's order; unknown keys are
        // dropped and a repeated key appears twice. Example: ["radius", "ldap", "sql"] yields two
        // entries, RADIUS then SQL.
        List<AuthMethod> authMethods = new ArrayList<>();
        for (String authMethod : serverData.getAuthMethods()) {
            if (SdsUtils.equals(authMethod, "sql")) {
                authMethods.add(new AuthMethod(authMethod, getString(R.string.login_method_sql)));
            }
            if (SdsUtils.equals(authMethod, "active_directory")) {
                authMethods.add(new AuthMethod(authMethod, getString(R.string.login_method_ad)));
            }
            if (SdsUtils.equals(authMethod, "radius")) {
                authMethods.add(new AuthMethod(authMethod, getString(R.string.login_method_radius)));
            }
        }

        mAuthMethodView = view.findViewById(R.id.view_method);
        // With zero or one method there is nothing to choose, so the spinner is hidden;
        // attemptLogin still reads its selected item, which for a single entry is that entry.
        mAuthMethodView.setVisibility(authMethods.size() > 1 ? View.VISIBLE : View.GONE);
        mAuthMethodsAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, authMethods);
        mAuthMethodsAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mAuthMethodView.setAdapter(mAuthMethodsAdapter);
        mAuthMethodView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The reset link follows the selection, so it appears only when the chosen
                // method's key is "sql".
                AuthMethod am = mAuthMethodsAdapter.getItem(position);
                mResetPasswordContainer.setVisibility(am != null && am.key.equals("sql")
                        ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        CheckBox saveUserNameView = view.findViewById(R.id.view_save_user_name);
        saveUserNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // The save preference is written on every tap, not at login time.
                mApplication.getSettings().setSaveUserName(cb.isChecked());
            }
        });

        Button loginButton = view.findViewById(R.id.button_log_in);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mResetPasswordContainer = view.findViewById(R.id.container_reset_password);
        // Sets the initial visibility from the first entry, matching what the spinner selects
        // first; with an empty list the link stays hidden.
        AuthMethod am = mAuthMethodsAdapter.getCount() > 0 ? mAuthMethodsAdapter.getItem(0) : null;
        mResetPasswordContainer.setVisibility(am != null && am.key.equals("sql") ? View.VISIBLE
                : View.GONE);

        TextView resetPasswordButton = view.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onResetPassword(mUserNameView.getText().toString());
            }
        });

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
        // Any dismissal, including the one in onSuccess or onFailure, clears the flag and cancels
        // the current task, so dismissing the dialog while a task runs aborts the login.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsLoginTaskActive = false;
                mLoginTask.cancel(true);
            }
        });

        // Prefills only on first creation; after recreation the widgets restore their own text and
        // check state. A known user name moves focus straight to the password.
        if (savedInstanceState == null) {
            AuthData authData = mApplication.getAuthData();
            String userName = authData != null ? authData.getUserName() : null;
            if (userName == null) {
                mUserNameView.requestFocus();
            } else {
                mUserNameView.setText(userName);
                mPasswordView.requestFocus();
            }

            saveUserNameView.setChecked(mApplication.getSettings().isSaveUserName());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts a login interrupted by onPause or by recreation, using whatever is currently in
        // the fields.
        if (mIsLoginTaskActive) {
            attemptLogin();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag stays true here, so the matching onResume starts a new task.
        if (mIsLoginTaskActive) {
            mLoginTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog's window must not outlive the screen; the state is already saved.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_TASK_ACTIVE, mIsLoginTaskActive);
    }

    /**
     * Puts a user name into the field from outside and moves the cursor to its end; it does
     * nothing before the view has been created.
     */
    public void setUserName(String userName) {
        if (mUserNameView != null) {
            mUserNameView.setText(userName);

            if (userName != null) {
                mUserNameView.setText(userName);
                mUserNameView.setSelection(userName.length());
            }
        }
    }

    /**
     * Clears old errors, then checks the trimmed user name before the untrimmed password and marks
     * only the first empty field. When both are filled it shows the dialog, builds AuthData with
     * the selected method key (null if none is selected), sets the flag and starts a fresh
     * LoginTask.
     */
    private void attemptLogin() {
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        String userName = mUserNameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        AuthMethod authMethod = (AuthMethod) mAuthMethodView.getSelectedItem();
        String method = authMethod != null ? authMethod.key : null;

        if (userName.isEmpty()) {
            mUserNameView.setError(getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView.requestFocus();
        } else if (password.isEmpty()) {
            mPasswordView.setError(getResources().getString(R.string.login_error_empty_password));
            mPasswordView.requestFocus();
        } else {
            mProgressDialog.show();

            AuthData authData = new AuthData(userName, password, method, null);
            mLoginTask = new LoginTask(mApplication, authData);
            mLoginTask.setCallback(this);
            mIsLoginTaskActive = true;
            mLoginTask.execute();
        }
    }

    // LoginTask.Callback

    @Override
    public void onSuccess() {
        mIsLoginTaskActive = false;
        mProgressDialog.dismiss();
        // Reads the field again and trims it, giving the same value that attemptLogin sent.
        mActivity.onLoginSuccess(mUserNameView.getText().toString().trim());
    }

    @Override
    public void onFailure(SdsResponseCode errorCode) {
        mIsLoginTaskActive = false;
        mProgressDialog.dismiss();

        // An unauthorized response becomes an inline error on the password field; every other code
        // becomes a long toast using the code's own text resource.
        switch (errorCode) {
            case AUTH_UNAUTHORIZED:
                mPasswordView.setError(getResources().getString(errorCode.getTextResId()));
                break;
            default:
                Toast.makeText(getContext(), errorCode.getTextResId(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pairs a server key with its display label; toString returns the label because ArrayAdapter
     * shows each item's toString in the spinner.
     */
    private static class AuthMethod {
        public final String key;
        public final String text;

        public AuthMethod(String key, String text) {
            this.key = key;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
