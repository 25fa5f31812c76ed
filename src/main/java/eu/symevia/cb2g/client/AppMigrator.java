/*
 * Copies values kept under an older layout of the default shared preferences into the
 * application's current auth data and settings. migrateData rebuilds auth data from a stored user
 * name alone. migrateSettings maps the remember flags, PIN code and lock timeout, and the camera
 * upload options onto the settings object. A value is written only when its old key is present, so
 * keys that were never saved leave the current settings as they are. Both methods only read the
 * old keys and do not remove them.
 */
package eu.symevia.cb2g.client;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.symevia.cb2g.client.model.AuthData;

public class AppMigrator {
    private static final String LOG_TAG = AppMigrator.class.getSimpleName();

    /**
     * Preference keys of the older layout; each must match the stored key exactly or that value is
     * silently skipped.
     */
    private static final String KEY_USER_NAME = "username";

    private static final String KEY_REMEMBER_USER_NAME = "remember_username";
    private static final String KEY_REMEMBER_PASSWORD = "remember_username_password";
    private static final String KEY_ENABLE_PIN = "enable_pin_protection";
    private static final String KEY_PIN = "app_pin";
    private static final String KEY_PIN_TIMEOUT = "pin_expiration_timer";
    private static final String KEY_ENABLE_UPLOAD = "enable_upload_sync";
    private static final String KEY_UPLOAD_ONLY_WLAN = "sync_only_wlan";
    private static final String KEY_UPLOAD_NODE_ID = "upload_sync_node_id";

    public static void migrateData(SdsApplication application) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

        Log.i(LOG_TAG, "Looking for data to migrate.");

        // The empty default makes a missing key and a stored empty name behave alike: nothing is
        // migrated.
        String userName = preferences.getString(KEY_USER_NAME, "");
        if (!userName.isEmpty()) {
            // Only the user name carries over; the other three AuthData arguments are null, so no
            // password is available for automatic login afterwards.
            application.storeAuthData(new AuthData(userName, null, null, null));

            Log.i(LOG_TAG, "Migrated authentication data. (User name: '" + userName + "')");
        }
    }

    public static void migrateSettings(SdsApplication application) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

        Log.i(LOG_TAG, "Looking for settings to migrate.");

        // Either remember flag turns on saving the user name, e.g. remember_username false and
        // remember_username_password true gives true; a flag that is absent reads as false.
        if (preferences.contains(KEY_REMEMBER_USER_NAME) || preferences.contains(KEY_REMEMBER_PASSWORD)) {
            boolean saveUserName = preferences.getBoolean(KEY_REMEMBER_USER_NAME, false) || preferences.getBoolean(KEY_REMEMBER_PASSWORD, false);
            application.getSettings().setSaveUserName(saveUserName);

            Log.i(LOG_TAG, "Migrated 'pref_save_user_name'. (Value: '" + saveUserName + "')");
        }

        if (preferences.contains(KEY_ENABLE_PIN)) {
            boolean pinCodeEnabled = preferences.getBoolean(KEY_ENABLE_PIN, false);
            String pinCode = preferences.getString(KEY_PIN, "");
            // The PIN is copied only when protection was on and a non-empty PIN exists; otherwise
            // the current PIN setting is not touched.
            if (pinCodeEnabled && !pinCode.isEmpty()) {
                application.getSettings().setPinCode(pinCode);

                Log.i(LOG_TAG, "Migrated 'pref_pin_code'.");
            }

            // -1 marks a missing timeout. Any stored value of 0 or more is converted, even when
            // the PIN itself was not copied, but only if the enable key exists.
            int oldPinCodeLockTimeout = preferences.getInt(KEY_PIN_TIMEOUT, -1);
            if (oldPinCodeLockTimeout >= 0) {
                int newPinCodeLockTimeout = convertPinCodeLockTimeout(oldPinCodeLockTimeout);
                application.getSettings().setPinCodeLockTimeout(newPinCodeLockTimeout);

                Log.i(LOG_TAG, "Migrated 'pref_pin_code_lock_timeout'. (Value: '" + newPinCodeLockTimeout + "')");
            }
        }

        if (preferences.contains(KEY_ENABLE_UPLOAD)) {
            boolean uploadEnabled = preferences.getBoolean(KEY_ENABLE_UPLOAD, false);
            application.getSettings().setCameraUploadEnabled(uploadEnabled);

            Log.i(LOG_TAG, "Migrated 'pref_camera_upload'. (Value: '" + uploadEnabled + "')");

            // The old key limited uploads to WLAN, so its value is inverted; a missing key reads
            // as true and therefore gives mobile upload false.
            boolean cameraUploadMobile = !preferences.getBoolean(KEY_UPLOAD_ONLY_WLAN, true);
            application.getSettings().setCameraUploadMobile(cameraUploadMobile);

            Log.i(LOG_TAG, "Migrated 'pref_camera_upload_mobile'. (Value: '" + cameraUploadMobile + "')");

            // The old folder ID was stored as an int and is widened to long; a missing key yields
            // folder ID 0.
            long uploadFolderId = preferences.getInt(KEY_UPLOAD_NODE_ID, 0);
            application.getSettings().setCameraUploadFolderId(uploadFolderId);
            Log.i(LOG_TAG, "Migrated 'pref_camera_upload_folder_id'. (Value: '" + uploadFolderId + "')");
        }
    }

    /**
     * Maps the old option index to the new timeout value: 0→30, 1→60, 3→600 and 4→1800, while 2 or
     * any other index keeps the starting value 300.
     */
    private static int convertPinCodeLockTimeout(int timeout) {
        int lockTimeout = 300;
        switch (timeout) {
            case 0:
                lockTimeout = 30;
                break;
            case 1:
                lockTimeout = 60;
                break;
            case 3:
                lockTimeout = 600;
                break;
            case 4:
                lockTimeout = 1800;
                break;
        }
        return lockTimeout;
    }
}
