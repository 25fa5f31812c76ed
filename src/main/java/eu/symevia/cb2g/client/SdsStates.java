/*
 * Keeps internal app state in a private SharedPreferences file separate from user settings: lock
 * time, first-use and migration flags, upload id counters and the last banner update time. Each
 * getter returns a fixed default until its setter has written the key, and setters use apply. The
 * object listens to its own store: when the last camera upload id is written as zero or less, it
 * sends ACTION_CONFIG_CHANGE_UPLOAD_ID to CameraUploadService. getUploadId both reads and advances
 * a stored counter.
 */
package eu.symevia.cb2g.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import eu.symevia.cb2g.client.service.CameraUploadService;

public class SdsStates implements OnSharedPreferenceChangeListener {

    private static final long STATE_DEFAULT_LOCK_TIME = 0;
    private static final boolean STATE_DEFAULT_FIRST_USAGE = true;
    private static final boolean STATE_DEFAULT_SETTINGS_MIGRATED = false;
    private static final boolean STATE_DEFAULT_DATA_MIGRATED = false;
    private static final boolean STATE_DEFAULT_FILE_SYSTEM_INITIALIZED = false;
    private static final int STATE_DEFAULT_LAST_UPLOAD_ID = 0;
    /**
     * -1 stands for an unset camera upload id; this default alone sends no intent, because the
     * listener runs only when the key is written.
     */
    private static final int STATE_DEFAULT_LAST_CAMERA_UPLOAD_ID = -1;
    private static final long STATE_DEFAULT_LAST_BANNER_UPDATE_TIME = 0L;

    private static final String STATE_KEY_LOCK_TIME = "state_lock_time";
    private static final String STATE_KEY_FIRST_USAGE = "state_first_usage";
    private static final String STATE_KEY_FILE_SYSTEM_INITIALIZED = "state_file_system_initialized";
    private static final String STATE_KEY_DATA_MIGRATED = "state_data_migrated";
    private static final String STATE_KEY_SETTINGS_MIGRATED = "state_settings_migrated";
    private static final String STATE_KEY_LAST_UPLOAD_ID = "state_last_upload_id";
    private static final String STATE_KEY_LAST_CAMERA_UPLOAD_ID = "state_last_camera_upload_id";
    private static final String STATE_KEY_LAST_BANNER_UPDATE_TIME = "state_last_banner_update_time";

    private SharedPreferences mPreferences;
    private SdsApplication mApplication;

    public SdsStates(SdsApplication application) {
        mApplication = application;

        // A dedicated file keeps these keys apart from the default preferences that SdsSettings
        // uses, so writes here never reach that class's listener.
        mPreferences = mApplication.getSharedPreferences("org.example.cb2g_states", Activity.MODE_PRIVATE);
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public boolean isSettingMigrated() {
        return mPreferences.getBoolean(STATE_KEY_SETTINGS_MIGRATED, STATE_DEFAULT_SETTINGS_MIGRATED);
    }

    public void setSettingsMigrated(boolean migrated) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(STATE_KEY_SETTINGS_MIGRATED, migrated);
        edit.apply();
    }

    public boolean isDataMigrated() {
        return mPreferences.getBoolean(STATE_KEY_DATA_MIGRATED, STATE_DEFAULT_DATA_MIGRATED);
    }

    public void setDataMigrated(boolean migrated) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(STATE_KEY_DATA_MIGRATED, migrated);
        edit.apply();
    }

    public boolean isFileSystemInitialized() {
        return mPreferences.getBoolean(STATE_KEY_FILE_SYSTEM_INITIALIZED, STATE_DEFAULT_FILE_SYSTEM_INITIALIZED);
    }

    public void setFileSystemInitialized(boolean initialized) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(STATE_KEY_FILE_SYSTEM_INITIALIZED, initialized);
        edit.apply();
    }

    public boolean isFirstUsage() {
        return mPreferences.getBoolean(STATE_KEY_FIRST_USAGE, STATE_DEFAULT_FIRST_USAGE);
    }

    public void setFirstUsage(boolean firstUsage) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(STATE_KEY_FIRST_USAGE, firstUsage);
        edit.apply();
    }

    public long getLockTime() {
        return mPreferences.getLong(STATE_KEY_LOCK_TIME, STATE_DEFAULT_LOCK_TIME);
    }

    public void setLockTime(long lockTime) {
        Editor edit = mPreferences.edit();
        edit.putLong(STATE_KEY_LOCK_TIME, lockTime);
        edit.apply();
    }

    /**
     * Each call advances and stores the counter: on a fresh store the first call returns 1 and the
     * next returns 2. After Integer.MAX_VALUE the int wraps around to Integer.MIN_VALUE.
     */
    public int getUploadId() {
        int uploadId = mPreferences.getInt(STATE_KEY_LAST_UPLOAD_ID, STATE_DEFAULT_LAST_UPLOAD_ID);
        uploadId++;

        Editor edit = mPreferences.edit();
        edit.putInt(STATE_KEY_LAST_UPLOAD_ID, uploadId);
        // apply updates the in-memory value at once, so a following call sees the incremented id
        // even before the disk write has finished.
        edit.apply();

        return uploadId;
    }

    public int getLastCameraUploadId() {
        return mPreferences.getInt(STATE_KEY_LAST_CAMERA_UPLOAD_ID, STATE_DEFAULT_LAST_CAMERA_UPLOAD_ID);
    }

    public void setLastCameraUploadId(int id) {
        Editor edit = mPreferences.edit();
        edit.putInt(STATE_KEY_LAST_CAMERA_UPLOAD_ID, id);
        edit.apply();
    }

    public long getLastBannerUpdateTime() {
        return mPreferences.getLong(STATE_KEY_LAST_BANNER_UPDATE_TIME, STATE_DEFAULT_LAST_BANNER_UPDATE_TIME);
    }

    public void setLastBannerUpdateTime(long time) {
        Editor edit = mPreferences.edit();
        edit.putLong(STATE_KEY_LAST_BANNER_UPDATE_TIME, time);
        edit.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case STATE_KEY_LAST_CAMERA_UPLOAD_ID:
                int cameraUploadId = getLastCameraUploadId();
                // Only ids of zero or less notify the service, for example after
                // setLastCameraUploadId(0) or (-1); a positive id sends nothing.
                if (cameraUploadId <= 0) {
                    Intent intent = new Intent(mApplication, CameraUploadService.class);
                    intent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_ID);
                    mApplication.startService(intent);
                }
                break;
        }
    }
}
