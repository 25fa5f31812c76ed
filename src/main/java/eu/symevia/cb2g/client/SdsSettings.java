/*
 * Reads and writes user settings in the app's default SharedPreferences, falling back to constants
 * or app resources when a key has never been written. The constructor registers this object as a
 * listener on that same store. Every setter here, and any other writer to that store, therefore
 * reaches onSharedPreferenceChanged. That method turns camera-upload changes into intents for
 * CameraUploadService, also scheduling or cancelling CameraObserver on Android N and later, and
 * turns a server name change into a Retrofit re-initialisation in the application. Setters use
 * apply, so a new value is visible to getters at once while the disk write happens later.
 */
package eu.symevia.cb2g.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.preference.PreferenceManager;

import eu.symevia.cb2g.client.SdsConstants.CameraUploadItems;
import eu.symevia.cb2g.client.SdsConstants.LayoutType;
import eu.symevia.cb2g.client.service.CameraObserver;
import eu.symevia.cb2g.client.service.CameraUploadService;

import static eu.symevia.cb2g.client.SdsConstants.LayoutType.GRID;
import static eu.symevia.cb2g.client.SdsConstants.LayoutType.LIST;

/**
 * A helper class for accessing the application's preferences.
 */
public class SdsSettings implements OnSharedPreferenceChangeListener {

    /**
     * A null default makes getPinCode return null until a PIN is stored; setPinCode(null) removes
     * the key and returns to that state.
     */
    private static final String PREF_DEFAULT_PIN_CODE = null;
    /**
     * The timeout is kept as a string and parsed by getPinCodeLockTimeout, so the setter must also
     * store a string.
     */
    private static final String PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT = "300";
    private static final long PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID = 0L;
    private static final boolean PREF_DEFAULT_CAMERA_UPLOAD = false;
    private static final boolean PREF_DEFAULT_SAVE_USER_NAME = true;
    /**
     * getLayoutType maps the stored value 0 to LIST and every other value to GRID.
     */
    private static final int PREF_DEFAULT_LAYOUT_TYPE = 0; // LIST

    /**
     * These keys are public for use outside this class; only some of them are read or written
     * here.
     */
    public static final String PREF_KEY_VERSION = "pref_version";
    public static final String PREF_KEY_SHOW_SOFTWARE_LICENSES = "pref_software_licenses";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CLEAR = "pref_download_cache_clear";
    public static final String PREF_KEY_SAVE_USER_NAME = "pref_save_user_name";
    public static final String PREF_KEY_PIN_CODE = "pref_pin_code";
    public static final String PREF_KEY_PIN_CODE_LOCK_TIMEOUT = "pref_pin_code_lock_timeout";
    public static final String PREF_KEY_SERVER_NAME = "pref_server_name";
    public static final String PREF_KEY_SERVER_INFO = "pref_server_info";
    public static final String PREF_KEY_CAMERA_UPLOAD = "pref_camera_upload";
    public static final String PREF_KEY_CAMERA_UPLOAD_FOLDER_ID = "pref_camera_upload_folder_id";
    public static final String PREF_KEY_CAMERA_UPLOAD_MOBILE = "pref_camera_upload_mobile";
    public static final String PREF_KEY_CAMERA_UPLOAD_ITEMS = "pref_camera_upload_items";
    public static final String PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE = "pref_thumbnail_download_mobile";
    public static final String PREF_KEY_PIN_CODE_CHANGE = "pref_pin_code_change";
    public static final String PREF_KEY_LAYOUT_TYPE = "pref_layout_type";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CURRENT_SIZE = "pref_download_cache_current_size";
    public static final String PREF_CAT_KEY_ADVANCED = "pref_category_advanced";
    public static final String PREF_CAT_KEY_INFO = "pref_category_info";
    public static final String PREF_CAT_KEY_ACCOUNT = "pref_category_account";
    public static final String PREF_CAT_KEY_CAMERA_UPLOAD = "pref_category_camera_upload";

    private SharedPreferences mPreferences;
    private SdsApplication mApplication;

    public SdsSettings(SdsApplication application) {
        mApplication = application;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        // SharedPreferences holds registered listeners only weakly, so this object must stay
        // referenced elsewhere for the change callbacks to keep arriving.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public String getServerName() {
        // The null default marks a value that was never set, which then falls back to the resource
        // URL; a stored empty string is returned unchanged.
        String serverUrl = mPreferences.getString(PREF_KEY_SERVER_NAME, null);

        if (serverUrl == null) {
            serverUrl = mApplication.getString(R.string.pref_server_url);
        }

        return serverUrl;
    }

    public void setServerName(String serverUrl) {
        Editor edit = mPreferences.edit();
        edit.putString(PREF_KEY_SERVER_NAME, serverUrl);
        edit.apply();
    }

    public LayoutType getLayoutType() {
        int layoutIndex = mPreferences.getInt(PREF_KEY_LAYOUT_TYPE, PREF_DEFAULT_LAYOUT_TYPE);
        // setLayoutType stores the enum ordinal, so a round trip works only while LIST is the
        // first constant; for example, GRID stored as 1 reads back as GRID.
        return (layoutIndex == 0) ? LIST : GRID;
    }

    public void setLayoutType(LayoutType layoutType) {
        int layoutIndex = layoutType.ordinal();

        Editor edit = mPreferences.edit();
        edit.putInt(PREF_KEY_LAYOUT_TYPE, layoutIndex);
        edit.apply();
    }

    public boolean isSaveUserName() {
        return mPreferences.getBoolean(PREF_KEY_SAVE_USER_NAME, PREF_DEFAULT_SAVE_USER_NAME);
    }

    public void setSaveUserName(boolean saveUserName) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(PREF_KEY_SAVE_USER_NAME, saveUserName);
        edit.apply();
    }

    public String getPinCode() {
        return mPreferences.getString(PREF_KEY_PIN_CODE, PREF_DEFAULT_PIN_CODE);
    }

    public void setPinCode(String pinCode) {
        Editor edit = mPreferences.edit();
        //remove pin if null
        if (pinCode != null) {
            edit.putString(PREF_KEY_PIN_CODE, pinCode);
        } else {
            edit.remove(PREF_KEY_PIN_CODE);
        }
        edit.apply();
    }

    public int getPinCodeLockTimeout() {
        String lockTimeout = mPreferences.getString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT);
        // parseInt throws NumberFormatException if the stored string is not an integer; with
        // nothing stored, the default "300" yields 300.
        return Integer.parseInt(lockTimeout);
    }

    public void setPinCodeLockTimeout(int timeout) {
        Editor edit = mPreferences.edit();
        // The value must be written as a string, because getString on a key holding an int throws
        // ClassCastException.
        edit.putString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, String.valueOf(timeout));
        edit.apply();
    }

    public boolean isCameraUploadEnabled() {
        return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD, PREF_DEFAULT_CAMERA_UPLOAD);
    }

    public void setCameraUploadEnabled(boolean enable) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(PREF_KEY_CAMERA_UPLOAD, enable);
        edit.apply();
    }

    public CameraUploadItems getCameraUploadItems() {
        String uploadItemsString = mPreferences.getString(PREF_KEY_CAMERA_UPLOAD_ITEMS, null);

        if (uploadItemsString == null) {
            uploadItemsString = mApplication.getResources().getString(R.string.pref_camera_upload_items);
        }

        // Uppercasing lets stored values in any case match the enum names; for example, "all"
        // becomes "ALL" and matches CameraUploadItems.ALL.
        uploadItemsString = uploadItemsString.toUpperCase();

        for (CameraUploadItems enumItem : CameraUploadItems.values()) {
            if (SdsUtils.equals(enumItem.name(), uploadItemsString)) {
                return enumItem;
            }
        }

        //Default
        return CameraUploadItems.ALL;
    }

    public boolean isCameraUploadMobile() {
        // contains is checked first so that an unset key falls through to the boolean resource;
        // the false default passed to getBoolean is then never used.
        if (mPreferences.contains(PREF_KEY_CAMERA_UPLOAD_MOBILE)) {
            return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, false);
        } else {
            return mApplication.getResources().getBoolean(R.bool.pref_camera_upload_mobile);
        }
    }

    public void setCameraUploadMobile(boolean enable) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, enable);
        edit.apply();
    }

    public long getCameraUploadFolderId() {
        // Returns 0 until a folder id has been stored.
        return mPreferences.getLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID);
    }

    public void setCameraUploadFolderId(long nodeId) {
        Editor edit = mPreferences.edit();
        edit.putLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, nodeId);
        edit.apply();

    }

    public boolean isThumbnailDownloadMobile() {
        if (mPreferences.contains(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE)) {
            return mPreferences.getBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, false);
        } else {
            return mApplication.getResources().getBoolean(R.bool.pref_thumbnail_download_mobile);
        }
    }

    public void setThumbnailDownloadMobile(boolean loadThumbnailsMobile) {
        Editor edit = mPreferences.edit();
        edit.putBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, loadThumbnailsMobile);
        edit.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called for every write to the default preferences, including writes from this class's
        // own setters; keys not listed here are ignored.
        switch (key) {
            case PREF_KEY_CAMERA_UPLOAD:
                handleChangeCameraUpload(isCameraUploadEnabled());
                break;
            case PREF_KEY_CAMERA_UPLOAD_FOLDER_ID:
                // The 0 default matches the getter's default, and the value is passed on to the
                // service unchanged.
                handleChangeCameraFolderId(sharedPreferences.getLong(key, 0));
                break;
            case PREF_KEY_CAMERA_UPLOAD_MOBILE:
                handleChangeCameraUploadMobile(sharedPreferences.getBoolean(key, false));
                break;
            case PREF_KEY_SERVER_NAME:
                // Rebuilds the application's Retrofit setup so that later requests use the new
                // server; setServerName triggers this too.
                mApplication.initRetrofit();
                break;
        }
    }

    private void handleChangeCameraUpload(boolean prefCameraUpload) {
        // On API 24 and later, CameraObserver is also scheduled or cancelled; the service intent
        // below is sent on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (prefCameraUpload) {
                CameraObserver.schedule(mApplication);
            } else {
                CameraObserver.cancel(mApplication);
            }
        }

        Intent intent = new Intent(mApplication, CameraUploadService.class);

        if (prefCameraUpload) {
            intent.setAction(CameraUploadService.ACTION_START);
        } else {
            intent.setAction(CameraUploadService.ACTION_CANCEL);
        }

        mApplication.startService(intent);
    }

    private void handleChangeCameraUploadMobile(boolean uploadMobileValue) {
        Intent intent = new Intent(mApplication, CameraUploadService.class);
        intent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_MOBILE);
        // The service receives the new value in the "CONFIG_NEW_VALUE" extra, as a boolean here
        // and as a long in handleChangeCameraFolderId, so it must read the extra with the matching
        // type.
        intent.putExtra("CONFIG_NEW_VALUE", uploadMobileValue);
        mApplication.startService(intent);
    }

    private void handleChangeCameraFolderId(long folderIdValue) {
        Intent intent = new Intent(mApplication, CameraUploadService.class);
        intent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_FOLDER);
        intent.putExtra("CONFIG_NEW_VALUE", folderIdValue);
        mApplication.startService(intent);
    }
}
