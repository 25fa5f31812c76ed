package eu.symevia.cb2g.client;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the activities behind the PIN lock: coming to the front asks for the PIN once the lock
 * time-out has passed; leaving starts the time-out anew.
 */
public abstract class PinCodeSecuredActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((SdsApplication) getApplication()).getPinCodeHelper().checkLockTimeOut(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((SdsApplication) getApplication()).getPinCodeHelper().refreshLockTimeOut();
    }
}
