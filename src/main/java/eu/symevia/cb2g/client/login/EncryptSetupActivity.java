/*
 * Sends the user to one of two screens, depending on whether the stored user data says encryption
 * is enabled. With encryption on, the activity only hosts EncryptEnterPasswordFragment. Otherwise
 * it shows two password fields and binds UserAccountService; once both fields match, it asks the
 * service for a key pair and finishes when the service reports success. Only the second path binds
 * the service, and onDestroy checks whether mPasswordView1 is set to tell which path ran.
 */
package eu.symevia.cb2g.client.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.service.UserAccountService;
import eu.symevia.cb2g.rest.SdsResponseCode;

/**
 * Encryption set-up: a user with a key pair enters its encryption password
 * (EncryptEnterPasswordFragment); a user without one chooses a password, and a key pair is
 * created with it.
 */
public class EncryptSetupActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG_ENTER_PASSWORD = "encrypt_enter_password_fragment";

    private EditText mPasswordView1;
    private EditText mPasswordView2;
    private UserAccountService mUserAccountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((SdsApplication) getApplication()).getUserData().hasEncryptionEnabled()) {
            setContentView(R.layout.activity_login);
            // After recreation the fragment manager restores the fragment itself, so it is added
            // only on a first start, which avoids a duplicate.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container_content, new EncryptEnterPasswordFragment(),
                                FRAGMENT_TAG_ENTER_PASSWORD)
                        .commit();
            }
            return;
        }
        setContentView(R.layout.activity_encrypt_create);
        mPasswordView1 = findViewById(R.id.view_password_1);
        mPasswordView2 = findViewById(R.id.view_password_2);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptCreateKeyPair();
            }
        });
        // mServiceConnection is a field initialiser, so it is already set here even though it is
        // declared below onCreate.
        bindService(new Intent(this, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The password views are set only on the create path, the same path that binds the
        // service, so each unbind is paired with a bind.
        if (mPasswordView1 != null) {
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    private void attemptCreateKeyPair() {
        String password = mPasswordView1.getText().toString();
        // The checks run in order: an empty first password, then a mismatch. An error goes on the
        // field at fault and stops the attempt. When both checks pass but the service is not yet
        // connected, the tap does nothing.
        if (password.isEmpty()) {
            mPasswordView1.setError(getString(R.string.login_error_empty_password));
        } else if (!password.equals(mPasswordView2.getText().toString())) {
            mPasswordView2.setError(getString(R.string.login_error_compare_passwords));
        } else if (mUserAccountService != null) {
            // The button stays disabled until the callback reports a failure, so only one request
            // is pending at a time.
            findViewById(R.id.button).setEnabled(false);
            mUserAccountService.generateKeyPair(password);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mUserAccountService = ((UserAccountService.UserAccountServiceBinder) service).getService();
            // Only onKeyPairGenerated is acted on; the other callbacks are left empty.
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onKeyPairGenerated(SdsResponseCode responseCode) {
                    // Success finishes the activity; a failure re-enables the button and shows the
                    // response code's text on the first password field.
                    if (responseCode.isSuccess()) {
                        finish();
                    } else {
                        findViewById(R.id.button).setEnabled(true);
                        mPasswordView1.setError(getString(responseCode.getTextResId()));
                    }
                }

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
                public void onKeyPairChecked(SdsResponseCode responseCode) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a lost connection, taps do nothing until the service is connected again.
            mUserAccountService = null;
        }
    };
}
