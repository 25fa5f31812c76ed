/*
 * Builds the settings screen from XML, drops the PIN and camera-upload entries when their resource
 * flags are off, and wires the remaining entries to the hosting SettingsActivity. Each clickable
 * entry calls one activity method. The switches in CHANGE_KEYS are refused in onPreferenceChange
 * and left to the activity, whose writes to SharedPreferences come back through
 * onSharedPreferenceChanged while the fragment is resumed. The public update methods let the
 * activity set an entry's title, summary, enabled state or checked state by key.
 */
package eu.symevia.cb2g.client;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

/**
 * The settings (res/xml/preferences.xml). Clicks and the switches that need the activity's
 * confirmation or permission are handed to {@link SettingsActivity}; those switches show the
 * stored value once the activity has written it.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Entries whose clicks go to the activity; some may have been removed in onCreate, hence the
     * null checks when wiring them.
     */
    private static final String[] CLICK_KEYS = {SdsSettings.PREF_KEY_PIN_CODE, SdsSettings.PREF_KEY_PIN_CODE_CHANGE,
            SdsSettings.PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, SdsSettings.PREF_KEY_DOWNLOAD_CACHE_CLEAR,
            SdsSettings.PREF_KEY_SHOW_SOFTWARE_LICENSES};
    /**
     * Switches whose changes the activity decides; onPreferenceChange casts their new value to
     * Boolean.
     */
    private static final String[] CHANGE_KEYS = {SdsSettings.PREF_KEY_CAMERA_UPLOAD,
            SdsSettings.PREF_KEY_CAMERA_UPLOAD_MOBILE, SdsSettings.PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The version entry shows the build's version name as its summary.
        findPreference(SdsSettings.PREF_KEY_VERSION).setSummary(BuildConfig.VERSION_NAME);
        if (!getResources().getBoolean(R.bool.pin_code_enabled)) {
            // Removing the three PIN entries from their category hides the whole PIN feature.
            // Removing the camera-upload category takes every entry inside it off the screen too,
            // so findPreference then returns null for those keys.
            PreferenceCategory account = (PreferenceCategory) findPreference("pref_category_account");
            account.removePreference(findPreference(SdsSettings.PREF_KEY_PIN_CODE));
            account.removePreference(findPreference(SdsSettings.PREF_KEY_PIN_CODE_CHANGE));
            account.removePreference(findPreference(SdsSettings.PREF_KEY_PIN_CODE_LOCK_TIMEOUT));
        }
        if (!getResources().getBoolean(R.bool.camera_upload_enabled)) {
            getPreferenceScreen().removePreference(findPreference("pref_category_camera_upload"));
        }
        for (String key : CLICK_KEYS) {
            Preference preference = findPreference(key);
            // Null when the entry was removed above.
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }
        for (String key : CHANGE_KEYS) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setOnPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so writes made while the
        // fragment is paused are not mirrored onto the switches.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * These helpers expect a key that is still on the screen; a key removed in onCreate makes
     * findPreference return null.
     */
    public void updatePreferenceTitle(String key, String title) {
        findPreference(key).setTitle(title);
    }

    public void enablePreference(String key, boolean enabled) {
        findPreference(key).setEnabled(enabled);
    }

    /**
     * The key must name a two-state preference such as a switch or checkbox, or the cast throws.
     */
    public void updatePreference(String key, boolean checked) {
        ((TwoStatePreference) findPreference(key)).setChecked(checked);
    }

    public void updatePreferenceSummary(String key, String summary) {
        findPreference(key).setSummary(summary);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The host must be a SettingsActivity, or the cast throws.
        SettingsActivity activity = (SettingsActivity) getActivity();
        switch (preference.getKey()) {
            case SdsSettings.PREF_KEY_PIN_CODE:
                activity.onPinCodeActivateDeactivate();
                return true;
            case SdsSettings.PREF_KEY_PIN_CODE_CHANGE:
                activity.onPinCodeChange();
                return true;
            case SdsSettings.PREF_KEY_CAMERA_UPLOAD_FOLDER_ID:
                activity.onSelectCameraUploadFolder();
                return true;
            case SdsSettings.PREF_KEY_DOWNLOAD_CACHE_CLEAR:
                activity.onClearDownloadCache();
                return true;
            case SdsSettings.PREF_KEY_SHOW_SOFTWARE_LICENSES:
                activity.onShowSoftwareLicenses();
                return true;
            default:
                return false;
        }
    }

    /**
     * The activity decides and writes these values itself.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsActivity activity = (SettingsActivity) getActivity();
        boolean enabled = (Boolean) newValue;
        switch (preference.getKey()) {
            case SdsSettings.PREF_KEY_CAMERA_UPLOAD:
                activity.onCameraUploadEnabled(enabled);
                break;
            case SdsSettings.PREF_KEY_CAMERA_UPLOAD_MOBILE:
                activity.onCameraUploadMobileEnabled(enabled);
                break;
            case SdsSettings.PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE:
                activity.onThumbnailDownloadMobileEnabled(enabled);
                break;
        }
        // Returning false discards the user's toggle, so a switch stays as it was unless the
        // activity stores a new value.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key is skipped, and a key for a removed entry yields null; both then fail the
        // instanceof check.
        Preference preference = key != null ? findPreference(key) : null;
        // Only two-state entries are mirrored, and they read false when the key holds no value.
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(preferences.getBoolean(key, false));
        }
    }
}
