/*
 * Decides when the PIN entry screen must be shown after the app has been idle. refreshLockTimeOut
 * stamps the current time into the application states. checkLockTimeOut later compares the clock
 * with that stamp plus the configured timeout, and starts PinCodeActivity with the stored PIN once
 * it has run out. The active flag set through setPinCodeLockActive holds back those checks while
 * it is true.
 */
package eu.symevia.cb2g.client.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;

public class PinCodeHelper {

    // ---------------------------------------------------------------------------------------------
    // Private member variables
    // ---------------------------------------------------------------------------------------------

    private static final String LOG_TAG = PinCodeHelper.class.getSimpleName();

    /**
     * Milliseconds added on top of the configured timeout, so a check that lands right at the
     * limit does not lock yet.
     */
    private static final int TOLERANCE = 300;

    private final SdsApplication mApplication;
    private boolean mPinCodeLockActive = false;

    // ---------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------

    public PinCodeHelper(SdsApplication application) {
        this.mApplication = application;
    }

    // ---------------------------------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------------------------------

    public void checkLockTimeOut(Activity activity) {
        // A null PIN means no PIN lock is set up, so the whole check is skipped.
        String pinCode = mApplication.getSettings().getPinCode();

        if (pinCode != null && !mPinCodeLockActive) {
            long lockTime = mApplication.getStates().getLockTime();
            // The setting is in seconds and is scaled to milliseconds; a timeout of 60 gives 300 +
            // 60000 = 60300 ms.
            long lockTimeOut = TOLERANCE + 1000 * mApplication.getSettings().getPinCodeLockTimeout();
            long time = System.currentTimeMillis();
            Log.d(LOG_TAG, "lockTime=" + lockTime + " lockTimeOut=" + lockTimeOut + " time=" + time);
            // The test is strictly greater: with lockTime 1000000 and lockTimeOut 60300, time
            // 1060300 does not lock but 1060301 does.
            if (time > lockTime + lockTimeOut) {
                Intent intent = new Intent(activity, PinCodeActivity.class);
                intent.setAction(PinCodeActivity.ACTION_CHECK_PIN);
                intent.putExtra(PinCodeActivity.EXTRA_PIN, pinCode);
                activity.startActivity(intent);
            }
        }
    }

    public void refreshLockTimeOut() {
        // Each call restarts the idle period, since checkLockTimeOut measures from the latest
        // stamp only.
        long lockTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "lockTime=" + lockTime);
        mApplication.getStates().setLockTime(lockTime);
    }

    public void setPinCodeLockActive(boolean active) {
        mPinCodeLockActive = active;
    }
}
