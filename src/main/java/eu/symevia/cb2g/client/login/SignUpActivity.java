package eu.symevia.cb2g.client.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.symevia.cb2g.client.R;

/**
 * Sign-up with an activation code. A registered user goes on to log in.
 */
public class SignUpActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG_SIGN_UP = "sign_up_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, new SignUpFragment(), FRAGMENT_TAG_SIGN_UP)
                    .commit();
        }
    }

    /**
     * Called by the fragment once the registration was confirmed. The registered name was stored,
     * so the log-in screen shows it.
     */
    public void onUserRegistered() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
