/*
 * Runs the app's settings screen: it hosts a SettingsFragment and answers its listener calls by
 * opening the PIN screen, the folder picker, a permission request or a yes/no
 * DecisionDialogFragment. The answers come back through onActivityResult,
 * onRequestPermissionsResult and onDecisionDialogOk/Cancel, which write to the shared SdsSettings
 * and SdsStates and then refresh the matching preferences. Clearing the cache is handed to
 * CacheService as an intent, and a broadcast receiver that is registered only between onResume and
 * onPause refreshes the cache size summary when deletion is reported. onStart and onResume bring
 * the stored settings and the shown preferences back in line every time the screen comes back.
 */
package eu.symevia.cb2g.client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.login.PinCodeActivity;
import eu.symevia.cb2g.client.service.CacheService;
import eu.symevia.cb2g.client.view.DecisionDialogFragment;

import java.io.File;

public class SettingsActivity extends PinCodeSecuredActivity implements
        DecisionDialogFragment.DecisionDialogListener {
    // Constants
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();
    /**
     * The dialog tags also serve as keys in onDecisionDialogOk/Cancel to tell which question was
     * answered, so each tag must be unique. The settings tag lets onCreate find a fragment the
     * system restored.
     */
    private static final String FRAGMENT_TAG_SETTINGS = "settings_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE = "camera_upload_mobile_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING = "camera_upload_existing_fragment";
    private static final String FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE = "clear_download_cache_fragment";
    private static final String FRAGMENT_TAG_CLEAR_THUMBNAILS = "clear_thumbnails_fragment";
    private static final String FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE = "thumbnail_download_mobile_fragment";
    /**
     * Codes 0 to 3 are routed in onActivityResult and code 4 in onRequestPermissionsResult. They
     * must stay distinct or a result would land in the wrong branch.
     */
    private static final int REQUEST_CODE_PIN_CODE_ACTIVATE = 0;
    private static final int REQUEST_CODE_PIN_CODE_CHANGE = 1;
    private static final int REQUEST_CODE_PIN_CODE_DEACTIVATE = 2;
    private static final int REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER = 3;
    private static final int REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS = 4;
    // Members
    private SdsApplication mApplication;
    private SdsSettings mSettings;
    private SdsStates mStates;
    /**
     * Only the two CacheService deletion events refresh the cache size summary; any other action
     * falls through the switch and does nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case CacheService.EVENT_CACHE_DELETED:
                case CacheService.EVENT_THUMBNAILS_DELETED:
                    updateCacheSizeSummary();
                    break;
            }
        }
    };
    /**
     * Set by registerReceiver so that unregisterReceiver calls the platform unregister only after
     * a registration has taken place.
     */
    private boolean mIsReceiverRegistered = false;
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");
        // Initialize application, settings and states
        mApplication = (SdsApplication) getApplication();
        mSettings = mApplication.getSettings();
        mStates = mApplication.getStates();
        // Initialize settings fragment
        mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG_SETTINGS);
        if(mSettingsFragment == null) {
            mSettingsFragment = new SettingsFragment();
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mSettingsFragment, FRAGMENT_TAG_SETTINGS)
                    .commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");
        // Check for read external storage permission
        if(!mApplication.hasReadExternalStoragePermission()) {
            mSettings.setCameraUploadEnabled(false);
            updateCameraUploadPref();
        }
        // Check if the node still exists
        if(!existsNode(mSettings.getCameraUploadFolderId())) {
            mSettings.setCameraUploadEnabled(false);
            mSettings.setCameraUploadFolderId(0L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "STATE: onResume");
        // Register broadcast receiver
        registerReceiver();
        // Update UI
        updatePinCodeActivateTitle();
        // Each of these reads the current settings, so results from other screens or from onStart
        // are shown when the activity resumes.
        enablePinCodeChangePref();
        enablePinCodeLockTimeoutPref();
        updateCameraUploadPref();
        updateCameraUploadFolderSummary();
        updateCacheSizeSummary();
        updateServerSummary();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");
        // Unregister broadcast receiver
        unregisterReceiver();
    }

    private void registerReceiver() {
        // Installing the filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(CacheService.EVENT_CACHE_DELETED);
        filter.addAction(CacheService.EVENT_THUMBNAILS_DELETED);
        // Only senders holding SdsConstants.PERMISSION_EVENTS can reach this receiver; with a null
        // handler, onReceive runs on the main thread.
        registerReceiver(mReceiver, filter, SdsConstants.PERMISSION_EVENTS, null);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if(mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    /*
     * PIN Code activate
     */
    private void updatePinCodeActivateTitle() {
        // Nothing is done when the pin_code_enabled resource is false. A null PIN means the lock
        // is off, so the title offers activation; any stored PIN makes it offer deactivation.
        if(getResources().getBoolean(R.bool.pin_code_enabled)) {
            // Get pin lock pref value
            boolean pinLockEnabled = mSettings.getPinCode() == null ? false : true;
            // Get title
            String title = pinLockEnabled ?
                    getString(R.string.pref_title_pin_code_deactivate) :
                    getString(R.string.pref_title_pin_code_activate);
            // Update pref title
            mSettingsFragment.updatePreferenceTitle("pref_pin_code", title);
        }
    }

    /*
     * PIN Code change
     */
    private void enablePinCodeChangePref() {
        // Changing the PIN is only possible while a PIN is stored.
        if(getResources().getBoolean(R.bool.pin_code_enabled)) {
            // Get pin lock pref value
            boolean pinLockEnabled = mSettings.getPinCode() == null ? false : true;
            // Enable/disable pref
            mSettingsFragment.enablePreference("pref_pin_code_change",
                    pinLockEnabled);
        }
    }

    /*
     * PIN Code lock timeout
     */
    private void enablePinCodeLockTimeoutPref() {
        // The lock timeout only matters while a PIN is stored, so the preference follows the same
        // null check.
        if(getResources().getBoolean(R.bool.pin_code_enabled)) {
            // Get pin lock pref value
            boolean pinLockEnabled = mSettings.getPinCode() == null ? false : true;
            // Enable/disable pref
            mSettingsFragment.enablePreference("pref_pin_code_lock_timeout",
                    pinLockEnabled);
        }
    }

    /*
     * Camera upload
     */
    private void updateCameraUploadPref() {
        // Puts the stored flag onto the switch, because onStart, the permission result and the
        // picker result may have changed the flag without touching the UI.
        if(getResources().getBoolean(R.bool.camera_upload_enabled)) {
            // Get camera upload pref value
            boolean cameraUploadEnabled = mSettings.isCameraUploadEnabled();
            // Set value to camera upload pref
            mSettingsFragment.updatePreference("pref_camera_upload",
                    cameraUploadEnabled);
        }
    }

    private void updateCameraUploadFolderSummary() {
        if(getResources().getBoolean(R.bool.camera_upload_enabled)) {
            // Get camera upload folder id pref value
            long cameraUploadFolderId = mSettings.getCameraUploadFolderId();
            // Ids of 0 or less mean no folder is chosen, and the summary is left as it is.
            // getNodePath returns null when the node is not in the provider.
            if(cameraUploadFolderId > 0L) {
                // Get path
                String cameraUploadFolderPath = getNodePath(cameraUploadFolderId);
                // Set path to camera upload folder pref summary
                mSettingsFragment.updatePreferenceSummary(
                        "pref_camera_upload_folder_id",
                        cameraUploadFolderPath);
            }
        }
    }

    /*
     * Download cache
     */
    private void updateCacheSizeSummary() {
        // getCacheSize walks the three cache folders on the calling thread before the summary is
        // set.
        mSettingsFragment.updatePreferenceSummary("pref_download_cache_current_size",
                getCacheSize());
    }

    /*
     * Server
     */
    private void updateServerSummary() {
        // Update server info
        mSettingsFragment.updatePreferenceSummary("pref_server_info",
                mApplication.getSettings().getServerName());
    }

    /*
     * Permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Exactly one granted result counts as success. With no folder chosen yet, the picker
        // opens and upload is only enabled once a folder comes back; with a folder already stored,
        // upload is enabled directly. Any denial disables it.
        switch (requestCode) {
            case REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS:
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(mSettings.getCameraUploadFolderId() == 0L) {
                        startCameraUploadFolderPickerActivity();
                    } else {
                        mSettings.setCameraUploadEnabled(true);
                    }
                } else {
                    mSettings.setCameraUploadEnabled(false);
                }
                break;
        }
    }

    /*
     * Activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored by every case except the folder picker, which has its own
        // fallback. onResume runs after this and refreshes the whole screen again.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PIN_CODE_ACTIVATE:
                if(resultCode == RESULT_OK) {
                    // Activation stores the PIN that PinCodeActivity returns under EXTRA_PIN and
                    // switches the title and the change preference to their PIN-set state.
                    String pin = data.getStringExtra(PinCodeActivity.EXTRA_PIN);
                    mSettings.setPinCode(pin);
                    updatePinCodeActivateTitle();
                    enablePinCodeChangePref();
                }
                break;
            case REQUEST_CODE_PIN_CODE_CHANGE:
                if(resultCode == RESULT_OK) {
                    // Changing the PIN overwrites it; the title and enabled states stay the same
                    // because a PIN is still set.
                    String pin = data.getStringExtra(PinCodeActivity.EXTRA_PIN);
                    mSettings.setPinCode(pin);
                }
                break;
            case REQUEST_CODE_PIN_CODE_DEACTIVATE:
                if(resultCode == RESULT_OK) {
                    // Storing null is what marks the lock as off for all three PIN preferences.
                    mSettings.setPinCode(null);
                    updatePinCodeActivateTitle();
                    enablePinCodeChangePref();
                }
                break;
            case REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER:
                if(resultCode == RESULT_OK) {
                    // The picker returns the node id under "target_node_id", and a missing extra
                    // becomes 0. The id is saved, the summary is updated and upload is enabled
                    // before the user is asked about images that already exist.
                    long cameraUploadFolderId = data.getLongExtra("target_node_id",
                            0L);
                    mSettings.setCameraUploadFolderId(cameraUploadFolderId);
                    updateCameraUploadFolderSummary();
                    mSettings.setCameraUploadEnabled(true);
                    // Ask if already existing images shall be uploaded too
                    showCameraUploadExistingDialog();
                } else if(mSettings.getCameraUploadFolderId() == 0L) {
                    mSettings.setCameraUploadEnabled(false);
                }
                break;
        }
    }

    /*
     * Settings fragment listeners
     */
    public void onPinCodeActivateDeactivate() {
        // Toggles the lock: with no PIN it starts activation, otherwise it passes the current PIN
        // along to deactivation.
        String pin = mSettings.getPinCode();
        if(pin == null) {
            startPinCodeActivateActivity();
        } else {
            startPinCodeDeactivateActivity(pin);
        }
    }

    public void onPinCodeChange() {
        startPinCodeChangeActivity(mSettings.getPinCode());
    }

    /**
     * Enabling has three paths: no permission leads to a request, no folder leads to the picker,
     * and both present enable at once. The request is only issued from Android 6 on; below that
     * this path neither asks nor sets the flag.
     */
    public void onCameraUploadEnabled(boolean enabled) {
        if(enabled) {
            // Check for read external storage permission
            if(!mApplication.hasReadExternalStoragePermission()) {
                // Request the permission on a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Check for read external storage permission on >=Android 6
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS);
                        }
                    }
                }).start();
            } else if(mSettings.getCameraUploadFolderId() == 0L) {
                startCameraUploadFolderPickerActivity();
            } else {
                mSettings.setCameraUploadEnabled(true);
            }
        } else {
            mSettings.setCameraUploadEnabled(false);
        }
    }

    /**
     * Turning mobile upload on needs confirmation, so the flag is only set from the dialog's OK or
     * Cancel. Turning it off applies at once.
     */
    public void onCameraUploadMobileEnabled(boolean enabled) {
        if(enabled) {
            DialogFragment fragment = DecisionDialogFragment.newInstance(
                    R.string.pref_title_camera_upload_mobile,
                    R.string.pref_message_camera_upload_mobile);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE);
        } else {
            mSettings.setCameraUploadMobile(false);
        }
    }

    public void onSelectCameraUploadFolder() {
        startCameraUploadFolderPickerActivity();
    }

    /**
     * Only opens the confirmation; deletion starts from onDecisionDialogOk.
     */
    public void onClearDownloadCache() {
        DialogFragment fragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_download_cache_clear,
                R.string.pref_message_download_cache_clear);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE);
    }

    public void onClearThumbnails() {
        DialogFragment fragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_thumbnails_clear,
                R.string.pref_message_thumbnails_clear);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_THUMBNAILS);
    }

    /**
     * Same confirm-first pattern as mobile camera upload: true is stored only on OK, false is
     * stored at once.
     */
    public void onThumbnailDownloadMobileEnabled(boolean enabled) {
        if(enabled) {
            DialogFragment fragment = DecisionDialogFragment.newInstance(
                    R.string.pref_title_thumbnail_download_mobile,
                    R.string.pref_message_thumbnail_download_mobile);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE);
        } else {
            mSettings.setThumbnailDownloadMobile(false);
        }
    }

    public void onShowSoftwareLicenses() {
        Intent intent = new Intent(SettingsActivity.this, LicenseActivity.class);
        startActivity(intent);
    }

    /*
     * Decision dialog listener
     */
    @Override
    public void onDecisionDialogOk(String fragmentTag) {
        // The tag a dialog was shown with selects the setting to change. For the existing-images
        // question, OK stores 0 as the last camera upload id and Cancel stores -1.
        switch (fragmentTag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE:
                mSettings.setCameraUploadMobile(true);
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING:
                mStates.setLastCameraUploadId(0);
                break;
            // Confirming the cache clear starts the deletion and then opens the thumbnail
            // question, so the user answers two dialogs in a row.
            case FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE:
                executeClearDownloadCache();
                // The clear thumbnails dialog is shown after the clear download cache dialog
                onClearThumbnails();
                break;
            case FRAGMENT_TAG_CLEAR_THUMBNAILS:
                executeClearThumbnails();
                break;
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE:
                mSettings.setThumbnailDownloadMobile(true);
                break;
        }
    }

    @Override
    public void onDecisionDialogCancel(String fragmentTag) {
        // The two clearing dialogs have no cancel case, so cancelling them changes nothing; the
        // mobile options store false so the stored value matches the refusal.
        switch (fragmentTag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE:
                mSettings.setCameraUploadMobile(false);
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING:
                mStates.setLastCameraUploadId(-1);
                break;
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE:
                mSettings.setThumbnailDownloadMobile(false);
                break;
        }
    }

    /*
     * Execute clear download cache and thumbnails
     */
    public void executeClearDownloadCache() {
        // Start cache service to delete the download cache
        Intent intent = new Intent(this, CacheService.class);
        // The actual deletion is left to CacheService; the receiver listens for
        // EVENT_CACHE_DELETED to refresh the size summary.
        intent.setAction(CacheService.ACTION_DELETE_CACHE);
        startService(intent);
    }

    public void executeClearThumbnails() {
        // Start cache service to delete the thumbnails
        Intent intent = new Intent(this, CacheService.class);
        // Pairs with EVENT_THUMBNAILS_DELETED in the receiver.
        intent.setAction(CacheService.ACTION_DELETE_THUMBNAILS);
        startService(intent);
    }

    /*
     * Start activiy
     */
    private void startPinCodeActivateActivity() {
        Intent intent = new Intent(this, PinCodeActivity.class);
        intent.setAction(PinCodeActivity.ACTION_ACTIVATE_PIN);
        // Each PIN flow uses its own request code and PinCodeActivity action, which decides the
        // branch in onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_ACTIVATE);
    }

    private void startPinCodeChangeActivity(String pin) {
        Intent intent = new Intent(this, PinCodeActivity.class);
        intent.setAction(PinCodeActivity.ACTION_CHANGE_PIN);
        intent.putExtra(PinCodeActivity.EXTRA_PIN, pin);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_CHANGE);
    }

    private void startPinCodeDeactivateActivity(String pin) {
        Intent intent = new Intent(this, PinCodeActivity.class);
        intent.setAction(PinCodeActivity.ACTION_DEACTIVATE_PIN);
        intent.putExtra(PinCodeActivity.EXTRA_PIN, pin);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_DEACTIVATE);
    }

    private void startCameraUploadFolderPickerActivity() {
        // The picker gets its title text and action icon as resource ids in int extras; the chosen
        // node comes back under "target_node_id".
        Intent intent = new Intent(SettingsActivity.this, PickerActivity.class);
        intent.putExtra("title_text_id", R.string.activity_title_camera_upload_folder);
        intent.putExtra("action_drawable_id", R.drawable.ic_done_white_24dp);
        startActivityForResult(intent, REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER);
    }

    /*
     * Dialogs
     */
    private void showCameraUploadExistingDialog() {
        DialogFragment fragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_camera_upload_existing,
                R.string.pref_message_camera_upload_existing);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING);
    }

    /*
     * Helpers
     */
    private boolean existsNode(long id) {
        // A node counts as existing when the query returns at least one row; a null cursor counts
        // as missing, and the cursor is closed on both paths.
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(id),
                new String[] { "parent_path", "name" }, null, null, null);
        boolean exists = false;
        if(cursor != null && cursor.moveToNext()) {
            exists = true;
        }
        if(cursor != null) {
            cursor.close();
        }
        return exists;
    }

    private String getNodePath(long id) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(id),
                new String[] { "parent_path", "name" }, null, null, null);
        String path = null;
        if(cursor != null && cursor.moveToNext()) {
            // Joins the two columns with no separator in between: parent_path "/Photos/" and name
            // "Camera" give "/Photos/Camera".
            path = cursor.getString(0) + cursor.getString(1);
        }
        if(cursor != null) {
            cursor.close();
        }
        return path;
    }

    private String getCacheSize() {
        // Get cache folders
        File dDir = new File(this.getFilesDir().getAbsolutePath() + "/downloads");
        File iDir = new File(this.getFilesDir().getAbsolutePath() + "/images");
        File tDir = new File(this.getFilesDir().getAbsolutePath() + "/thumbnails");
        // Get size
        long size = getFolderSize(dDir) + getFolderSize(iDir) + getFolderSize(tDir);
        // Create string
        return SdsUtils.createReadableByteCountString(size);
    }

    /**
     * Recursive: a directory adds up its children, and anything else adds its File.length, which
     * is 0 for a path that does not exist. For example, a.bin of 1000 bytes plus sub/b.bin of 24
     * bytes gives 1024.
     */
    private long getFolderSize(File folder) {
        long folderSize = 0;
        if(folder.isDirectory()) {
            for(File file : folder.listFiles()) {
                folderSize += getFolderSize(file);
            }
        } else {
            folderSize = folder.length();
        }
        return folderSize;
    }
}
