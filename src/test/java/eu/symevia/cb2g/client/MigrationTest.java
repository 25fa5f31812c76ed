/*
 * Checks that settings left by an earlier install are carried into the app's login data, settings
 * and state on the first start. The Robolectric config swaps in a subclass of SdsApplication whose
 * onCreate writes the old preference keys before handing over to the parent, so the parent's
 * start-up logic finds them already stored. The single test then reads every result back through
 * the running application object.
 */
package eu.symevia.cb2g.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MigrationTest.OldInstallApplication.class)
public class MigrationTest {

    /** The app as started on a device that still holds the settings of the old app. */
    public static class OldInstallApplication extends SdsApplication {
        @Override
        public void onCreate() {
            // commit() writes synchronously, unlike apply(), so the old values are on disk before
            // super.onCreate() reads the default preferences.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("username", "alice@example.com")
                    .putBoolean("remember_username", true)
                    .putBoolean("enable_pin_protection", true)
                    .putString("app_pin", "2468")
                    .putInt("pin_expiration_timer", 3)
                    .putBoolean("enable_upload_sync", true)
                    .putBoolean("sync_only_wlan", false)
                    .putInt("upload_sync_node_id", 5)
                    .commit();
            // Must stay after the commit: the parent's start-up has to see the old keys already
            // present.
            super.onCreate();
        }
    }

    @Test
    public void oldSettingsAreTakenOverAtFirstStart() {
        SdsApplication app = (SdsApplication) RuntimeEnvironment.getApplication();
        assertEquals("alice@example.com", app.getAuthData().getUserName());
        assertTrue(app.getSettings().isSaveUserName());
        assertEquals("2468", app.getSettings().getPinCode());
        // The old timer value 3 is expected to read back as a lock timeout of 600.
        assertEquals(600, app.getSettings().getPinCodeLockTimeout());
        assertTrue(app.getSettings().isCameraUploadEnabled());
        // The old WLAN-only flag was false, so upload over mobile data must come out enabled: the
        // meaning flips between the two settings.
        assertTrue(app.getSettings().isCameraUploadMobile());
        assertEquals(5, app.getSettings().getCameraUploadFolderId());
        assertTrue(app.getStates().isSettingMigrated());
        // No password was among the old keys, so none may appear after the migration.
        assertNull(app.getAuthData().getPassword());
    }
}
