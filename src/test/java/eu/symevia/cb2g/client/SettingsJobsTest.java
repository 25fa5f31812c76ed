/*
 * Exercises the settings screen, the PIN lock, log-out, the banner, session renewal and camera
 * upload through real activities and the server held by Host. Most tests log in the first user
 * through logInAlice; the session tests instead log the second user in through the login screen
 * and expire the token before the folder screen starts. Activities the app starts are taken with
 * Host.next, or built by hand with Robolectric when a test must pause, resume or recreate them.
 * Their results are handed back with receiveResult.
 */
package eu.symevia.cb2g.client;

import static eu.symevia.cb2g.client.LoginJobsTest.logIn;
import static eu.symevia.cb2g.client.NodeJobsTest.open;
import static eu.symevia.cb2g.client.NodeJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import eu.symevia.cb2g.client.login.LoginActivity;
import eu.symevia.cb2g.client.login.PinCodeActivity;
import eu.symevia.cb2g.client.login.StartActivity;
import eu.symevia.cb2g.client.view.NumberKeyboardView;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private Host mHost;
    private DirectoryActivity mDirectory;

    @Before
    public void setUp() throws Exception {
        // No login happens here, because the session tests log in through the login screen
        // themselves.
        mHost = new Host();
    }

    private void logInAlice() {
        mDirectory = logIn(mHost, "alice@example.com", "Secret123");
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    private SettingsActivity openSettings() {
        mDirectory.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        return mHost.next(SettingsActivity.class);
    }

    private static Preference preference(SettingsActivity settings, String key) {
        // The settings fragment is a framework fragment, so it is looked up through
        // getFragmentManager rather than the support manager.
        return ((SettingsFragment) settings.getFragmentManager().findFragmentByTag("settings_fragment")).findPreference(key);
    }

    private static void click(SettingsActivity settings, String key) {
        Preference preference = preference(settings, key);
        // Calls the preference's click listener directly, so a preference without one would throw
        // here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void pin(Activity pinCode, String digits) {
        NumberKeyboardView keyboard = (NumberKeyboardView) pinCode.findViewById(R.id.view_keyboard);
        for (char digit : digits.toCharArray()) {
            // Each key of the number keyboard is found through a tag equal to its digit.
            keyboard.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    /** Runs the PIN screen the settings start for a result, and hands its result back. */
    private void pinForResult(SettingsActivity settings, String digits) {
        PinCodeActivity pinCode = mHost.next(PinCodeActivity.class);
        pin(pinCode, digits);
        // The PIN screen must finish by itself once enough digits are entered; there is no confirm
        // button to press.
        assertTrue(pinCode.isFinishing());
        shadowOf(settings).receiveResult(pinCode.getIntent(), shadowOf(pinCode).getResultCode(),
                shadowOf(pinCode).getResultIntent());
    }

    @Test
    public void settingsClearTheDownloadCacheAndOpenTheLicences() throws Exception {
        logInAlice();
        File cached = new File(mHost.app.getFilesDir(), "downloads/99");
        // Files.write does not create parent folders, so this relies on the downloads folder
        // already existing after login.
        java.nio.file.Files.write(cached.toPath(), new byte[2048]);
        SettingsActivity settings = openSettings();
        assertEquals(BuildConfig.VERSION_NAME, preference(settings, SdsSettings.PREF_KEY_VERSION).getSummary());
        assertEquals(mHost.app.getSettings().getServerName(), preference(settings, SdsSettings.PREF_KEY_SERVER_INFO).getSummary());
        click(settings, SdsSettings.PREF_KEY_DOWNLOAD_CACHE_CLEAR);
        mHost.confirm();
        mHost.waitUntil(() -> !cached.exists());
        // Clearing finishes later than the click, so both the file's removal and the refreshed
        // summary, zero bytes in the app's formatter, are awaited.
        mHost.waitUntil(() -> SdsUtils.createReadableByteCountString(0).equals(
                preference(settings, SdsSettings.PREF_KEY_DOWNLOAD_CACHE_CURRENT_SIZE).getSummary()));
        click(settings, SdsSettings.PREF_KEY_SHOW_SOFTWARE_LICENSES);
        // Only the start of the licence activity is checked.
        assertEquals(LicenseActivity.class.getName(), shadowOf(mHost.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinIsActivatedAskedOnReturnChangedAndDeactivated() {
        logInAlice();
        SettingsActivity settings = openSettings();
        click(settings, SdsSettings.PREF_KEY_PIN_CODE);
        // Built by hand instead of with Host.next so the controller can recreate the activity, as
        // a screen rotation would.
        org.robolectric.android.controller.ActivityController<PinCodeActivity> activating =
                Robolectric.buildActivity(PinCodeActivity.class, mHost.nextIntent(PinCodeActivity.class)).setup();
        // First entry of the new PIN; the screen then asks for a repeat.
        pin(activating.get(), "1234");
        // A turned screen keeps asking for the repeat.
        PinCodeActivity activate = activating.recreate().get();
        assertEquals(activate.getString(R.string.pin_text_repeat),
                ((android.widget.TextView) activate.findViewById(R.id.view_title)).getText().toString());
        pin(activate, "1234");
        // The repeat completes the activation, and the result goes back to settings, which stores
        // the PIN.
        shadowOf(settings).receiveResult(activate.getIntent(), shadowOf(activate).getResultCode(),
                shadowOf(activate).getResultIntent());
        assertEquals("1234", mHost.app.getSettings().getPinCode());

        // A lock time an hour in the past makes the next folder screen ask for the PIN.
        mHost.app.getStates().setLockTime(System.currentTimeMillis() - 3600 * 1000);
        Robolectric.buildActivity(DirectoryActivity.class).setup();
        PinCodeActivity check = mHost.next(PinCodeActivity.class);
        check.onBackPressed();
        // Back must not close the PIN check.
        assertFalse(check.isFinishing());
        pin(check, "9999");
        // A wrong PIN shows an error dialog and keeps the screen open.
        mHost.waitUntil(() -> check.getSupportFragmentManager().findFragmentByTag("error_fragment") != null);
        pin(check, "1234");
        assertTrue(check.isFinishing());

        click(settings, SdsSettings.PREF_KEY_PIN_CODE_CHANGE);
        // A change takes the old PIN and the new one in a single run: 1234 followed by 5678.
        pinForResult(settings, "123456785678");
        assertEquals("5678", mHost.app.getSettings().getPinCode());
        click(settings, SdsSettings.PREF_KEY_PIN_CODE);
        // Entering the current PIN at the PIN switch turns the lock off and clears the stored PIN.
        pinForResult(settings, "5678");
        assertNull(mHost.app.getSettings().getPinCode());
    }

    @Test
    public void resetPinLogsOut() {
        logInAlice();
        mHost.app.getSettings().setPinCode("1234");
        // A lock time of 0 makes the lock due at once.
        mHost.app.getStates().setLockTime(0);
        Robolectric.buildActivity(DirectoryActivity.class).setup();
        PinCodeActivity check = mHost.next(PinCodeActivity.class);
        check.findViewById(R.id.button_reset_pin_code).performClick();
        mHost.confirm();
        mHost.next(StartActivity.class);
        assertNull(mHost.app.getSettings().getPinCode());
        // The token is dropped some time after the start screen appears, so it is polled rather
        // than checked at once.
        mHost.waitUntil(() -> mHost.app.getAuthToken() == null);
    }

    @Test
    public void logOutFromTheDrawer() {
        logInAlice();
        waitFor(mHost, mDirectory, "Projects");
        mDirectory.onNavigationItemSelected(new RoboMenuItem(R.id.nav_logout));
        mHost.confirm();
        mHost.next(StartActivity.class);
        // Gives the log-out work time to finish before the local checks.
        mHost.runFor(500);
        assertNull(mHost.app.getCurrentAuthToken());
        assertNull(mHost.app.getUserData());
        // The session must also end on the server.
        mHost.waitUntil(() -> !mHost.server.hasSession("alice@example.com"));
        // File.list() returns null for a missing folder, so this expects the banners folder to
        // remain, only emptied.
        assertEquals(0, new File(mHost.app.getFilesDir(), "banners").list().length);
    }

    @Test
    public void bannerOfTheCampaignShowsAndOpensItsLink() {
        logInAlice();
        eu.symevia.cb2g.client.view.BannerView banner = (eu.symevia.cb2g.client.view.BannerView) mDirectory.findViewById(R.id.bannerView);
        android.widget.ImageView image = (android.widget.ImageView) banner.findViewById(R.id.view_image);
        mHost.waitUntil(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(android.view.View.VISIBLE, image.getVisibility());
        image.performClick();
        // Tapping the banner must start a view intent for the campaign's link.
        Intent view = shadowOf(mHost.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/offer", view.getDataString());
    }

    /** Logs Bob in; the session ends on the server before the folder list first calls it. */
    private DirectoryActivity logInWithExpiredSession(String newPassword) {
        LoginActivity login = LoginJobsTest.openLogIn(mHost);
        LoginJobsTest.submitLogIn(login, "bob@example.com", "Secret456");
        // The folder screen's intent is captured but the screen is not started yet.
        Intent directory = mHost.nextIntent(DirectoryActivity.class);
        // Tokens expire and the password may change before the screen starts, so its first server
        // call meets the expired session.
        mHost.server.expireTokens();
        mHost.server.findUser("bob@example.com").password = newPassword;
        return Robolectric.buildActivity(DirectoryActivity.class, directory).setup().get();
    }

    @Test
    public void expiredTokenIsRenewedOnTheNextCall() {
        // Nobody is logged in yet, so this is the token from before the login; the check below
        // only needs the current token to differ from it.
        String oldToken = mHost.app.getCurrentAuthToken();
        // With the password unchanged, renewing the session must succeed.
        DirectoryActivity directory = logInWithExpiredSession("Secret456");
        waitFor(mHost, directory, "Projects");
        assertNotEquals(oldToken, mHost.app.getCurrentAuthToken());
        assertTrue(mHost.server.hasSession("bob@example.com"));
    }

    @Test
    public void failedReLogInForcesTheLogOut() {
        // The server-side password differs from the one used at login, so renewing the session
        // fails.
        DirectoryActivity directory = logInWithExpiredSession("Changed1");
        mHost.waitUntil(() -> directory.getSupportFragmentManager().findFragmentByTag("logout_fragment") != null);
        assertNull(mHost.app.getCurrentAuthToken());
        android.app.Dialog dialog = ((android.support.v4.app.DialogFragment) directory.getSupportFragmentManager()
                .findFragmentByTag("logout_fragment")).getDialog();
        dialog.onBackPressed();
        // The log-out dialog ignores back and stays until it is confirmed.
        assertTrue(dialog.isShowing());
        mHost.confirm();
        mHost.next(StartActivity.class);
    }

    @Test
    public void cameraUploadSendsNewPhotosToThePickedFolder() throws Exception {
        logInAlice();
        // The media store, Wi-Fi and the read permission are all in place before upload is
        // enabled.
        FakeMediaStore media = FakeMediaStore.install();
        mHost.useWifi();
        shadowOf(mHost.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // This photo exists before upload is turned on, and the last check expects it never to be
        // sent.
        media.add("old.jpg", new byte[]{1, 2, 3}, "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        mDirectory.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        // Built by hand so the screen can be paused and resumed around the picker.
        org.robolectric.android.controller.ActivityController<SettingsActivity> screen =
                Robolectric.buildActivity(SettingsActivity.class, mHost.nextIntent(SettingsActivity.class)).setup();
        SettingsActivity settings = screen.get();
        Preference upload = preference(settings, SdsSettings.PREF_KEY_CAMERA_UPLOAD);
        // Calls the change listener with true, as if the switch were turned on; this starts the
        // folder picker.
        upload.getOnPreferenceChangeListener().onPreferenceChange(upload, true);
        // The settings screen is paused while the picker runs in front of it.
        screen.pause();
        PickerActivity picker = mHost.next(PickerActivity.class);
        open(mHost, picker, "Projects");
        open(mHost, picker, "Pictures");
        shadowOf(picker).clickMenuItem(R.id.action_pick);
        shadowOf(settings).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        screen.resume();
        // A dialog shown on resume is dismissed with cancel rather than confirmed.
        mHost.dialog().cancel();
        assertTrue(((android.preference.TwoStatePreference) upload).isChecked());
        mHost.runFor(300);

        media.add("new.jpg", new byte[]{4, 5, 6, 7}, "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        mHost.useWifi();
        StubServer.Item pictures = mHost.server.findItem("Pictures");
        mHost.waitUntil(() -> mHost.server.findItem("new.jpg") != null);
        // The new photo must land in the picked Pictures folder.
        assertEquals(pictures, mHost.server.findItem("new.jpg").parent);
        assertNull(mHost.server.findItem("old.jpg"));
    }
}
