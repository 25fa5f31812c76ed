/*
 * Main browsing screen of the client. It keeps a stack of node IDs running from the root (ID 0) to
 * the folder on screen, shows one DirectoryFragment for the current level, and turns user actions
 * into intents for background services. Those services sync, create, rename, copy, move, delete,
 * share, download and upload nodes. Their results come back as broadcasts, which the receiver
 * registered between onStart and onStop routes to handlers that update progress dialogs, snackbars
 * and the audio overlay. Node details are read synchronously from content provider cursors. The
 * selection, the active download and upload, and the pending photo name live in fields saved with
 * the instance state, so dialog and picker results that arrive after recreation still act on the
 * same items.
 */
package eu.symevia.cb2g.client;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.symevia.cb2g.client.SdsConstants.FileFilter;
import eu.symevia.cb2g.client.SdsConstants.LayoutType;
import eu.symevia.cb2g.client.SdsConstants.SortMethod;
import eu.symevia.cb2g.client.data.FilesProviderContract;
import eu.symevia.cb2g.client.data.SdsProviderContract.Banners;
import eu.symevia.cb2g.client.data.SdsProviderContract.Downloads;
import eu.symevia.cb2g.client.data.SdsProviderContract.Nodes;
import eu.symevia.cb2g.client.data.SdsProviderContract.Uploads;
import eu.symevia.cb2g.client.login.AddCardActivity;
import eu.symevia.cb2g.client.login.EncryptSetupActivity;
import eu.symevia.cb2g.client.login.StartActivity;
import eu.symevia.cb2g.client.media.AudioPlayerActivity;
import eu.symevia.cb2g.client.media.ImageViewerActivity;
import eu.symevia.cb2g.client.media.PlayerService;
import eu.symevia.cb2g.client.media.VideoPlayerActivity;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.service.BannerService;
import eu.symevia.cb2g.client.service.DownloadService;
import eu.symevia.cb2g.client.service.NodeService;
import eu.symevia.cb2g.client.service.NodeSyncService;
import eu.symevia.cb2g.client.service.UploadService;
import eu.symevia.cb2g.client.task.LogoutTask;
import eu.symevia.cb2g.client.util.ValidationUtils;
import eu.symevia.cb2g.client.view.AppUpdateDialogFragment;
import eu.symevia.cb2g.client.view.BannerView;
import eu.symevia.cb2g.client.view.CreateDialogFragment;
import eu.symevia.cb2g.client.view.CreateDownloadShareDialogFragment;
import eu.symevia.cb2g.client.view.CreateFolderDialogFragment;
import eu.symevia.cb2g.client.view.CreateRoomDialogFragment;
import eu.symevia.cb2g.client.view.DeleteDialogFragment;
import eu.symevia.cb2g.client.view.DownloadDialogFragment;
import eu.symevia.cb2g.client.view.EditFileDialogFragment;
import eu.symevia.cb2g.client.view.EditRoomDialogFragment;
import eu.symevia.cb2g.client.view.ErrorDialogFragment;
import eu.symevia.cb2g.client.view.LogoutDialogFragment;
import eu.symevia.cb2g.client.view.NodeDetailsDialogFragment;
import eu.symevia.cb2g.client.view.RenameFolderDialogFragment;
import eu.symevia.cb2g.client.view.SwipeDismissTouchListener;
import eu.symevia.cb2g.client.view.UploadDialogFragment;
import eu.symevia.cb2g.rest.SdsResponseCode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Implements the listener of every dialog it opens, so each dialog reports its outcome through one
 * of the callbacks in the dialog section. The public on... methods in the activity section take
 * clicks and item actions for the directory listing.
 */
public class DirectoryActivity extends PinCodeSecuredActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        CreateDialogFragment.CreateDialogListener,
        CreateRoomDialogFragment.CreateRoomDialogListener,
        CreateFolderDialogFragment.CreateFolderDialogListener,
        DownloadDialogFragment.DownloadDialogListener,
        UploadDialogFragment.UploadDialogListener,
        EditRoomDialogFragment.EditRoomDialogListener,
        RenameFolderDialogFragment.RenameFolderDialogListener,
        EditFileDialogFragment.EditFileDialogListener,
        DeleteDialogFragment.DeleteDialogListener,
        CreateDownloadShareDialogFragment.CreateDownloadShareDialogListener,
        AppUpdateDialogFragment.UpdateDialogListener,
        LogoutDialogFragment.LogoutDialogListener
{
    private final static String LOG_TAG = DirectoryActivity.class.getSimpleName();

    /**
     * Request codes route results in onActivityResult and onRequestPermissionsResult, so each must
     * stay distinct. The file picker and the image and video pickers have separate codes but end
     * in the same handler, handlePickFile.
     */
    private final static int REQUEST_CODE_PICK_FILE = 0;
    private final static int REQUEST_CODE_PICK_IMAGE_VIDEO = 1;
    private final static int REQUEST_CODE_TAKE_PHOTO = 2;
    private final static int REQUEST_CODE_PICK_COPY_TARGET = 3;
    private final static int REQUEST_CODE_PICK_MOVE_TARGET = 4;
    private final static int REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS = 5;
    
    /**
     * Tags let dialogs be found again through the FragmentManager. The download and upload tags
     * are looked up after recreation. The update, logout and error tags decide whether
     * showErrorDialog may open another dialog. The directory tag always names the fragment in
     * container_content, which uncheckItems relies on.
     */
    private final static String FRAGMENT_TAG_DIRECTORY = "directory_fragment";
    private final static String FRAGMENT_TAG_UPDATE = "update_fragment";
    private final static String FRAGMENT_TAG_LOGOUT = "logout_fragment";
    private final static String FRAGMENT_TAG_ERROR = "error_fragment";
    private final static String FRAGMENT_TAG_CREATE = "create_fragment";
    private final static String FRAGMENT_TAG_CREATE_ROOM = "create_room_fragment";
    private final static String FRAGMENT_TAG_CREATE_FOLDER = "create_folder_fragment";
    private final static String FRAGMENT_TAG_DOWNLOAD = "download_fragment";
    private final static String FRAGMENT_TAG_UPLOAD = "upload_fragment";
    private final static String FRAGMENT_TAG_EDIT = "edit_fragment";
    private final static String FRAGMENT_TAG_NODE_DETAILS = "node_details_fragment";
    private final static String FRAGMENT_TAG_DELETE = "delete_fragment";
    private final static String FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE = "create_download_share_fragment";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState. Both
     * methods must agree on key and type: the upload ID is an int, the other IDs are longs or long
     * arrays, and the photo name is a string.
     */
    private final static String STATE_PATH_NODE_IDS = "path_node_ids";
    private final static String STATE_DOWNLOAD_NODE_ID = "download_node_id";
    private final static String STATE_UPLOAD_ID = "upload_id";
    private final static String STATE_SELECTED_NODE_ID = "selected_node_id";
    private final static String STATE_SELECTED_NODE_IDS = "selected_node_ids";
    private final static String STATE_TAKE_PHOTO_NAME = "take_photo_name";

    private SdsApplication mApplication;
    private BannerView mBannerView;
    private Toolbar mToolbar;
    /**
     * Current layout, sort order and filter. onCreate and onRestart read them from the
     * application's settings and globals. The menu handlers write changes back there, so other
     * screens and a later onRestart see the same values.
     */
    private LayoutType mLayoutType;
    private SortMethod mSortMethod;
    private FileFilter mFileFilter;
    /**
     * Fragments added through registerCallback; updateNodesLayout, updateSortMethod and
     * updateFileFilter forward each change to every entry. As an ArrayList it accepts the same
     * fragment twice, which would then get every change twice.
     */
    private List<DirectoryFragment> mDirectoryFragments = new ArrayList<>();
    /**
     * Receives every action added in registerReceiver and dispatches on the action string to a
     * handler per source. The handlers run on the main thread because no Handler is passed at
     * registration, so they may touch views and dialog fields directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case AuthCheckHelper.EVENT_AUTH_FAILED:
                    handleAuthEvents(intent);
                    break;
                case NodeService.EVENT_NODES_COPIED:
                case NodeService.EVENT_NODES_MOVED:
                case NodeService.EVENT_SHARE_CREATED:
                case NodeService.EVENT_FAILED:
                    handleNodeEvents(intent);
                    break;
                case NodeSyncService.EVENT_NODE_SYNC_FAILED:
                    handleNodeSyncEvents(intent);
                    break;
                case DownloadService.EVENT_STARTED:
                case DownloadService.EVENT_PROGRESS:
                case DownloadService.EVENT_FINISHED:
                case DownloadService.EVENT_CANCELED:
                case DownloadService.EVENT_FAILED:
                    handleDownloadEvents(intent);
                    break;
                case UploadService.EVENT_STARTED:
                case UploadService.EVENT_PROGRESS:
                case UploadService.EVENT_FINISHED:
                case UploadService.EVENT_CANCELED:
                case UploadService.EVENT_FAILED:
                    handleUploadEvents(intent);
                    break;
                case PlayerService.EVENT_START:
                case PlayerService.EVENT_PAUSE:
                case PlayerService.EVENT_STOP:
                case PlayerService.EVENT_DOWNLOADING:
                case PlayerService.EVENT_META_DATA:
                case PlayerService.EVENT_FAILED:
                    handlePlayerEvents(intent);
                    break;
                case BannerService.EVENT_FINISHED:
                    handleBannerSyncEvents(intent);
                    break;
            }
        }
        
        private void handleAuthEvents(Intent intent) {
            // The code comes from the ERROR_CODE extra, with 0 when the extra is absent. A network
            // failure only shows a snackbar. A server update opens the update dialog, whose
            // confirm button leads to onUpdateDialogUpdate. Every other code opens the logout
            // dialog with the error text, which ends in onLogoutDialogOk.
            SdsResponseCode error = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            switch (error) {
                case NETWORK_COMMUNICATION_ERROR:
                    showError(getString(error.getTextResId()));
                break;
                case SERVER_UPDATED: {
                    AppUpdateDialogFragment fragment = AppUpdateDialogFragment.newInstance(
                            R.string.title_update,
                            error.getTextResId(),
                            false
                    );
                    fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPDATE);
                }
                break;
                default: {
                    LogoutDialogFragment fragment = LogoutDialogFragment.newInstance(
                            R.string.title_error,
                            error.getTextResId(),
                            false
                    );
                    fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
                }
                break;
            }
        }

        // Copy and move results only show a snackbar. A created share passes its ACCESS_KEY to
        // shareLink, which opens the system share chooser. Failures are split: network errors get
        // a snackbar, other errors an error dialog, and codes that are neither produce no output.
        private void handleNodeEvents(Intent intent) {
            switch (intent.getAction()) {
                case NodeService.EVENT_NODES_COPIED:
                    String infoCopied = getString(R.string.message_i_copied);
                    showInfo(infoCopied);
                break;
                case NodeService.EVENT_NODES_MOVED:
                    String infoMoved = getString(R.string.message_i_moved);
                    showInfo(infoMoved);
                    break;
                case NodeService.EVENT_SHARE_CREATED:
                    String accessKey = intent.getStringExtra("ACCESS_KEY");
                    shareLink(accessKey);
                    break;
                case NodeService.EVENT_FAILED:
                    SdsResponseCode error = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
                    if (error.isNetworkError()) {
                        showError(getString(error.getTextResId()));
                    } else if (error.isError()){
                        showErrorDialog(
                                getString(R.string.title_error),
                                getString(error.getTextResId())
                        );
                    }
                    break;
            }
        }

        private void handleNodeSyncEvents(Intent intent) {
            SdsResponseCode error = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            // The node ID defaults to 0, the root, when the extra is missing. It is captured by
            // the retry action of the snackbar, so tapping retry syncs the same node that failed.
            long nodeId = intent.getLongExtra("NODE_ID", 0);
            if (error.isNetworkError()) {
                showNodeSyncError(nodeId);
            } else if (error.isError()) {
                showErrorDialog(
                        getString(R.string.title_error),
                        getString(error.getTextResId())
                );
            }
        }

        private void handleDownloadEvents(Intent intent) {
            long bytesRead = intent.getLongExtra("BYTES_READ", 0);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);
            SdsResponseCode error = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            // The action is first mapped to a number, 0 to 4 for started, progress, finished,
            // canceled and failed, and the second switch acts on that number. Any other action
            // gets -1, which matches no case and has no effect.
            int caseId;
            switch (intent.getAction()) {
                case DownloadService.EVENT_STARTED:
                    caseId = 0; break;
                case DownloadService.EVENT_PROGRESS:
                    caseId = 1; break;
                case DownloadService.EVENT_FINISHED:
                    caseId = 2; break;
                case DownloadService.EVENT_CANCELED:
                    caseId = 3; break;
                case DownloadService.EVENT_FAILED:
                    caseId = 4; break;
                default:
                    caseId = -1;
            }
            switch (caseId) {
                case 0:
                    // The dialog reference is null when this instance never started a download and
                    // none was restored by tag, so every branch checks it before use.
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateStart(bytesTotal);
                    }
                    break;
                case 1:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateProgress(bytesRead, bytesTotal);
                    }
                    break;
                case 2:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    // The file is opened from the ID stored in onFileClicked, not from the
                    // broadcast. The ID is then reset to 0 so updateDownloadDialog stops watching
                    // that download.
                    openFile(mDownloadNodeId);
                    mDownloadNodeId = 0;
                    break;
                case 3:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    // A cancel needs no message, because the user started it from the dialog
                    // through onDownloadDialogCancel.
                    mDownloadNodeId = 0;
                    break;
                case 4:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0;
                    // Network errors produce one snackbar line made of the generic download-failed
                    // text, a space and the specific reason. Any other error opens an error dialog
                    // with the download title. Codes that count as neither end silently after the
                    // dialog is closed.
                    if (error.isNetworkError()) {
                        String failed = getString(R.string.message_e_download_failed);
                        String details = getString(error.getTextResId());
                        showError(failed + " " + details);
                    } else if (error.isError()){
                        showErrorDialog(
                                getString(R.string.title_error_download),
                                getString(error.getTextResId())
                        );
                    }
                    break;
            }
        }

        private void handleUploadEvents(Intent intent) {
            // Works like the download handler, but reads BYTES_SEND and FILE_NAME. The file name
            // fills the format argument of the cancel and failure texts. A finished upload only
            // closes the dialog, without a message.
            long bytesSend = intent.getLongExtra("BYTES_SEND", 0);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);
            String fileName = intent.getStringExtra("FILE_NAME");
            SdsResponseCode error = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            switch (intent.getAction()) {
                case UploadService.EVENT_STARTED:
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.updateStart(bytesTotal);
                    }
                    break;
                case UploadService.EVENT_PROGRESS:
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.updateProgress(bytesSend, bytesTotal);
                    }
                    break;
                case UploadService.EVENT_FINISHED:
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    // Each ending case resets mUploadId to 0, so updateUploadDialog in a later
                    // onResume skips the provider lookup.
                    mUploadId = 0;
                    break;
                case UploadService.EVENT_CANCELED:
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    mUploadId = 0;
                    showInfo(getString(R.string.message_e_upload_canceled, fileName));
                    break;
                case UploadService.EVENT_FAILED:
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    mUploadId = 0;
                    showErrorDialog(
                            getString(R.string.title_error_upload),
                            getString(error.getTextResId(), fileName)
                    );
                    break;
            }
        }

        private void handleBannerSyncEvents(Intent intent) {
            switch (intent.getAction()) {
                case BannerService.EVENT_FINISHED:
                    // The banner ID travels in the NODE_ID extra; BannerView is told that this
                    // banner has finished downloading.
                    long bannerId = intent.getLongExtra("NODE_ID", 0);
                    mBannerView.downloadedBanner(bannerId);
                    break;
            }
        }
    };
    /**
     * Set by registerReceiver and checked by unregisterReceiver. Unregistering a receiver that is
     * not registered throws IllegalArgumentException on Android.
     */
    private boolean mIsReceiverRegistered = false;
    /**
     * Path of node IDs from the root to the folder on screen; peek() is the current folder, used
     * as the parent for creation and upload and as the base for search. The root ID 0 is pushed in
     * onCreate, or restored, and onBackPressed pops only while more than one entry remains, so the
     * bottom entry stays 0.
     */
    private Stack<Long> mPathNodeIds = new Stack<>();
    /**
     * 0 means no download is tracked. It is set in onFileClicked and cleared whenever the download
     * finishes, is canceled, fails, or is found not running on resume.
     */
    private long mDownloadNodeId = 0;
    /**
     * Upload ID taken from the application states when an upload starts; 0 means none. It is
     * passed to the service for cancelling and used as the key for the provider lookup on resume.
     */
    private int mUploadId = 0;
    /**
     * mSelectedNodeId holds the single node for edit and share, and mSelectedNodeIds the nodes for
     * copy, move and delete. Both are set before a dialog or picker opens and are read in its
     * confirm callback.
     */
    private long mSelectedNodeId = 0;
    private long[] mSelectedNodeIds = new long[0];
    /**
     * Name of the temporary camera file; it stays null until onTakePhoto creates one.
     */
    private String mTakePhotoName = null;
    /**
     * Time of the last leave-app toast shown at the root; 0 means none is pending.
     */
    private long mLeaveAppTime = 0;
    private CoordinatorLayout mCoordinatorLayout;
    private DrawerLayout mDrawer;
    private ImageView mPlayButton;
    private TextView mAudioText;
    private ProgressBar mAudioProgress;
    private View mAudioPlayerOverlay;
    private SwipeRefreshLayout mRefreshContainer;
    /**
     * Kept so broadcast progress can reach the open dialog. Both are re-fetched by tag in
     * onRestoreInstanceState, because the FragmentManager recreates the dialogs itself.
     */
    private DownloadDialogFragment mDownloadDialogFragment;
    private UploadDialogFragment mUploadDialogFragment;
    private View mFilterContainer;
    private TextView mFilterTextView;
    private View mEncryptionInfoContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sort and filter come from the globals and the layout from the settings, before any view
        // or menu is built. onCreateOptionsMenu reads these fields when it marks the checked
        // items.
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");

        mApplication = (SdsApplication)getApplication();
        mLayoutType = mApplication.getSettings().getLayoutType();
        SdsGlobals globals = mApplication.getGlobals();
        mSortMethod = globals.getSortMethod();
        mFileFilter = globals.getFileFilter();
        
        // The root is pushed only on a fresh start. On recreation the stack stays empty until
        // onRestoreInstanceState refills it. The platform calls that after onStart and before
        // onResume, so the peek() in onResume sees the restored path.
        if (savedInstanceState == null) {
            //add the root node id
            mPathNodeIds.push(0L);
        }

        setContentView(R.layout.activity_directory);
        mCoordinatorLayout = findViewById(R.id.container_coordinator);
        mDrawer = findViewById(R.id.container_drawer);
        mToolbar = findViewById(R.id.toolbar);
        mBannerView = findViewById(R.id.bannerView);
        if (mBannerView != null) {
            // A banner tap passes the banner ID to openBannerLink, which looks up its link in the
            // provider.
            mBannerView.setOnBannerClickListener(new BannerView.OnBannerClickListener() {
                @Override
                public void onClick(long bannerId) {
                    openBannerLink(bannerId);
                }
            });
        }
        setSupportActionBar(mToolbar);
        
        // The toggle links the drawer to the toolbar's navigation icon; syncState sets the icon to
        // match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolbar, R.string.nav_open, R.string.nav_close
        );
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();
        mFilterContainer = findViewById(R.id.container_filter_status);
        ImageView mFilterImageView = findViewById(R.id.image_filter_status);
        if (mFilterImageView != null) {
            // Tapping the filter status icon clears the filter as if the no-filter menu item had
            // been chosen. The checked item, the status bar, the fragments and the stored global
            // then all change together.
            mFilterImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItem item = mToolbar.getMenu().findItem(R.id.action_filter_none);
                    handleFilterItemSelected(item, FileFilter.NONE);
                }
            });

        }
        mFilterTextView = findViewById(R.id.view_filter_status);
        
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            
            // The navigation header shows first and last name joined by one space, with the email
            // below; the values come from the application's UserData.
            View header = navigationView.getHeaderView(0);
            TextView nameView = header.findViewById(R.id.view_name);
            TextView mailView = header.findViewById(R.id.view_email);
            
            UserData userData = mApplication.getUserData();
            nameView.setText(String.format(
                    "%s %s",
                    userData.getFirstName(),
                    userData.getLastName()
            ));
            mailView.setText(userData.getEMail());

            // A boolean resource decides whether the help and feedback item is shown. When it is
            // visible, tapping it opens the URL from a string resource.
            boolean visible = getResources().getBoolean(R.bool.nav_help_feedback_enabled);
            MenuItem item = navigationView.getMenu().findItem(R.id.nav_help_feedback);
            item.setVisible(visible);
        }
        
        // Only the text and the button of the encryption bar are set up here; the button opens
        // EncryptSetupActivity. updateEncryptionInfo decides whether the bar is visible each time
        // the current node changes.
        mEncryptionInfoContainer = findViewById(R.id.container_info);
        if (mEncryptionInfoContainer != null) {
            TextView infoText = mEncryptionInfoContainer.findViewById(R.id.view_info_text);
            infoText.setText(R.string.encrypt_info_text);
            Button infoButton = mEncryptionInfoContainer.findViewById(R.id.button_info_action);
            infoButton.setText(R.string.encrypt_info_action);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(DirectoryActivity.this, EncryptSetupActivity.class));
                }
            });
        }
        
        mRefreshContainer = findViewById(R.id.container_refresh);
        if (mRefreshContainer != null) {
            // A pull to refresh re-syncs the current folder. handleRefreshNode hides the spinner
            // again after a fixed delay.
            mRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    handleRefreshNode(mPathNodeIds.peek());
                }
            });
        }
        
        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inside any node (stack size above 1), the generic create dialog opens, with
                    // show_create_room_view set when the current node is a room. At the root the
                    // button goes straight to the room dialog. For example, a stack of [0] opens
                    // CreateRoomDialogFragment, while [0, 12] opens CreateDialogFragment.
                    if (mPathNodeIds.size() > 1) {
                        Bundle arguments = new Bundle();
                        arguments.putBoolean("show_create_room_view", isNodeARoom(mPathNodeIds.peek()));

                        CreateDialogFragment fragment = new CreateDialogFragment();
                        fragment.setArguments(arguments);
                        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE);
                    } else {
                        onCreateRoom();
                    }
                }
            });
        }
        // A boolean resource decides whether the create button is shown at all.
        boolean showFab = getResources().getBoolean(R.bool.file_actions_enabled);
        fab.setVisibility(showFab ? View.VISIBLE : View.GONE);
        
        mAudioPlayerOverlay = findViewById(R.id.container_audio_overlay);

        View audioContainer = findViewById(R.id.container_audio_controls);
        if (audioContainer != null) {
            // One SwipeDismissTouchListener serves the text, the buttons and the container, and
            // turns their gestures into the callbacks below. Each callback sends a matching
            // PlayerService action. Swiping away hides the overlay and sends ACTION_STOP.
            SwipeDismissTouchListener listener = new SwipeDismissTouchListener(
                    audioContainer,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public void onDismiss(View view) {
                    mAudioPlayerOverlay.setVisibility(View.GONE);
                    Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                    intent.setAction(PlayerService.ACTION_STOP);
                    startService(intent);
                }
                
                @Override
                public void onTextClicked() {
                    startActivity(new Intent(DirectoryActivity.this, AudioPlayerActivity.class));
                }
                
                @Override
                public void onPreviousClicked() {
                    Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                    intent.setAction(PlayerService.ACTION_PREVIOUS);
                    startService(intent);
                }

                @Override
                public void onPauseClicked() {
                    Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                    intent.setAction(PlayerService.ACTION_PAUSE);
                    startService(intent);
                }
                
                @Override
                public void onResumeClicked() {
                    Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                    intent.setAction(PlayerService.ACTION_RESUME);
                    startService(intent);
                }

                @Override
                public void onNextClicked() {
                    Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                    intent.setAction(PlayerService.ACTION_NEXT);
                    startService(intent);
                }
            });
            mAudioText = audioContainer.findViewById(R.id.view_player_text);
            mAudioText.setOnTouchListener(listener);
            mPlayButton = audioContainer.findViewById(R.id.image_player_play);
            // The tag starts as the play icon's resource ID. handlePlayerEvents keeps the tag
            // equal to whichever icon is shown, so the current icon can be read back from the
            // view.
            mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
            mPlayButton.setOnTouchListener(listener);
            mAudioProgress = audioContainer.findViewById(R.id.spinner_player);
            View buttonPrevious = audioContainer.findViewById(R.id.image_player_previous);
            buttonPrevious.setOnTouchListener(listener);
            View buttonNext = audioContainer.findViewById(R.id.image_player_next);
            buttonNext.setOnTouchListener(listener);
            audioContainer.setOnTouchListener(listener);
        }

        // The root fragment is added only on a fresh start, because after recreation the
        // FragmentManager restores the fragment and its back stack itself. It uses replace without
        // addToBackStack, so pressing back at the root does not pop it.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("node_id", 0);
            DirectoryFragment fragment = new DirectoryFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onRestoreInstanceState");
        // The saved array runs root first, so pushing its entries in order rebuilds the same
        // stack. For example, [0, 12, 34] gives a peek() of 34.
        long[] pathNodeIds = savedInstanceState.getLongArray(STATE_PATH_NODE_IDS);
        if (pathNodeIds != null) {
            for (long id : pathNodeIds) {
                mPathNodeIds.push(id);
            }
        }
        mDownloadNodeId = savedInstanceState.getLong(STATE_DOWNLOAD_NODE_ID, 0);
        mUploadId = savedInstanceState.getInt(STATE_UPLOAD_ID, 0);
        mSelectedNodeId = savedInstanceState.getLong(STATE_SELECTED_NODE_ID, 0);
        // The selections are restored so that a copy, move, delete, edit or share confirmed after
        // recreation still targets the nodes picked before.
        mSelectedNodeIds = savedInstanceState.getLongArray(STATE_SELECTED_NODE_IDS);
        mTakePhotoName = savedInstanceState.getString(STATE_TAKE_PHOTO_NAME);
        
        // Both references are null when no such dialog was showing. Otherwise progress broadcasts
        // update the recreated dialogs rather than the old instances.
        mDownloadDialogFragment = (DownloadDialogFragment)getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_DOWNLOAD);
        mUploadDialogFragment = (UploadDialogFragment)getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_UPLOAD);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");

        // Runs when the user returns from another activity such as the settings screen. Each value
        // is re-read, and the menu is invalidated only when a value changed, so
        // onCreateOptionsMenu rebuilds the layout icon and the checked items.
        LayoutType layoutType = mApplication.getSettings().getLayoutType();
        if (layoutType != mLayoutType) {
            mLayoutType = layoutType;
            invalidateOptionsMenu();

        }
        SortMethod sortMethod = mApplication.getGlobals().getSortMethod();
        if (sortMethod != mSortMethod) {
            mSortMethod = sortMethod;
            invalidateOptionsMenu();
        }
        FileFilter fileFilter = mApplication.getGlobals().getFileFilter();
        if (fileFilter != mFileFilter) {
            mFileFilter = fileFilter;
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");

        // The receiver is active only from onStart to onStop, and broadcasts sent while the
        // activity is stopped are lost. That is why onResume re-reads the download, upload and
        // player state.
        registerReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "STATE: onResume");
        
        // Each resume refreshes the title, the filter bar and the encryption bar for the current
        // node. It then reconciles the progress dialogs with the provider, replays the player's
        // last event, and starts a sync of the current folder and a banner download.
        updateTitle(mPathNodeIds.peek());
        updateFileFilterText(mFileFilter);
        updateEncryptionInfo(mPathNodeIds.peek());
        updateDownloadDialog();
        updateUploadDialog();
        updateAudioPlayerOverlay();
        executeNodeSync(mPathNodeIds.peek());
        executeBannerUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState");
        // Stack.get(i) indexes from the bottom, so the array is written root first, the order
        // onRestoreInstanceState expects.
        long[] pathNodeIds = new long[mPathNodeIds.size()];
        for (int i = 0; i < mPathNodeIds.size(); i++) {
            pathNodeIds[i] = mPathNodeIds.get(i);
        }
        outState.putLongArray(STATE_PATH_NODE_IDS, pathNodeIds);
        outState.putLong(STATE_DOWNLOAD_NODE_ID, mDownloadNodeId);
        outState.putInt(STATE_UPLOAD_ID, mUploadId);
        outState.putLong(STATE_SELECTED_NODE_ID, mSelectedNodeId);
        outState.putLongArray(STATE_SELECTED_NODE_IDS, mSelectedNodeIds);
        outState.putString(STATE_TAKE_PHOTO_NAME, mTakePhotoName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop");

        // Balances registerReceiver in onStart.
        unregisterReceiver();
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "STATE: onBackPressed");
        // An open drawer is closed first. At the root, the first press, or one more than 10 s
        // after the last toast, only shows a toast and records the time. A second press within 10
        // s leaves. For example, a press at t=0 shows the toast and one at t=4 s exits.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (mPathNodeIds.size() == 1 && mLeaveAppTime + 10000 < System.currentTimeMillis()) {
            Toast.makeText(this, R.string.message_i_leave_app, Toast.LENGTH_SHORT).show();
            mLeaveAppTime = System.currentTimeMillis();
        } else {
            // Reset so the next back press at the root shows the toast again.
            mLeaveAppTime = 0;
            super.onBackPressed();
            // super.onBackPressed pops the fragment entry added in onDirectoryChanged, and the
            // stack is popped to match. For example, [0, 12, 34] becomes [0, 12], and the title,
            // encryption bar and sync then follow node 12.
            if (mPathNodeIds.size() > 1) {
                mPathNodeIds.pop();
                updateTitle(mPathNodeIds.peek());
                updateEncryptionInfo(mPathNodeIds.peek());
                executeNodeSync(mPathNodeIds.peek());
            }
            // The banner view is told about the root and the first level only. After popping from
            // [0, 12, 34] to [0, 12], it receives 12.
            if (mPathNodeIds.size() <= 2) {
                mBannerView.openedCampaignRoom(mPathNodeIds.peek());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS: {
                // Only one permission is requested. On grant the file picker opens at once; any
                // other result shows a snackbar with the no-read-external text.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onChooseUploadFile();
                } else {
                    SdsResponseCode responseCode = SdsResponseCode.PERMISSION_NO_READ_EXTERNAL;
                    showError(getResources().getString(responseCode.getTextResId()));
                }
            }
            break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Canceled or failed results are ignored, so the stored selection and photo name stay as
        // they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_FILE:
                case REQUEST_CODE_PICK_IMAGE_VIDEO:
                    handlePickFile(returnIntent.getData());
                    break;
                case REQUEST_CODE_TAKE_PHOTO:
                    handleTakePhoto();
                    break;
                case REQUEST_CODE_PICK_COPY_TARGET:
                    // target_node_id defaults to 0, the root, when the picker returns no ID.
                    handlePickCopyTarget(returnIntent.getLongExtra("target_node_id", 0));
                    break;
                case REQUEST_CODE_PICK_MOVE_TARGET:
                    handlePickMoveTarget(returnIntent.getLongExtra("target_node_id", 0));
                    break;
            }
        }
    }
    
    private void handlePickFile(Uri uri) {
        // Each upload gets a new ID from the application states. The ID and the dialog reference
        // are set before the service is started, so progress broadcasts and a cancel both have a
        // target.
        mUploadId = mApplication.getStates().getUploadId();
        mUploadDialogFragment = new UploadDialogFragment();
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);
        executeFileUpload(mPathNodeIds.peek(), uri, mUploadId);
    }

    private void handlePickCopyTarget(long targetNodeId) {
        // Copying is allowed only when the current folder and the target share the same encryption
        // state, so plain to plain and encrypted to encrypted pass. A mismatch shows the
        // CRYPTO_COPY_MOVE_NOT_ALLOWED text and leaves the selection checked.
        boolean srcEncrypted = isNodeEncrypted(mPathNodeIds.peek());
        boolean tgtEncrypted = isNodeEncrypted(targetNodeId);
        if (srcEncrypted == tgtEncrypted) {
            executeNodeCopy(targetNodeId, mSelectedNodeIds);
            uncheckItems();
        } else {
            SdsResponseCode error = SdsResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED;
            showErrorDialog(getString(R.string.title_error), getString(error.getTextResId()));
        }
    }

    private void handlePickMoveTarget(long targetNodeId) {
        boolean srcEncrypted = isNodeEncrypted(mPathNodeIds.peek());
        boolean tgtEncrypted = isNodeEncrypted(targetNodeId);
        if (srcEncrypted == tgtEncrypted) {
            // Unlike copy, move also sends the source folder ID to the service; the selection is
            // cleared once the request is sent.
            executeNodeMove(mPathNodeIds.peek(), targetNodeId, mSelectedNodeIds);
            uncheckItems();
        } else {
            SdsResponseCode error = SdsResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED;
            showErrorDialog(getString(R.string.title_error), getString(error.getTextResId()));
        }
    }

    private boolean isNodeARoom(long nodeId) {
        ContentResolver cr = getContentResolver();
        // Column 1 holds the node type string, and "room" marks a room. A null cursor or a missing
        // row yields false.
        Cursor cursor = cr.query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null ,null);
        boolean isRoom = false;
        if (cursor != null && cursor.moveToNext()) {
            String type = cursor.getString(1);
            isRoom = type.equals("room");
        }
        if (cursor != null) {
            cursor.close();
        }
        return isRoom;
    }

    /**
     * A node counts as encrypted when the int in column 9 is above 0. A missing row counts as not
     * encrypted.
     */
    private boolean isNodeEncrypted(long nodeId) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null ,null);
        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            int cardId = cursor.getInt(9);
            isEncrypted = cardId > 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isEncrypted;
    }

    /**
     * The root ID 0 uses a fixed title without a query. A node missing from the provider gets the
     * node-gone title.
     */
    private void updateTitle(long nodeId) {
        if (nodeId == 0) {
            mToolbar.setTitle(R.string.activity_title_node_root);
        } else {
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null ,null);
            if (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(2);
                mToolbar.setTitle(title);
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                mToolbar.setTitle(R.string.activity_title_node_gone);
            }
        }
    }
    
    /**
     * NONE matches no case and leaves filterText null, which hides the filter bar. The four named
     * filters show their label inside the active-filter subtitle.
     */
    private void updateFileFilterText(FileFilter fileFilter) {
        String filterText = null;
        switch (fileFilter) {
            case DOCUMENT:
                filterText = getString(R.string.action_menu_filter_document);
            break;
            case IMAGE:
                filterText = getString(R.string.action_menu_filter_image);
            break;
            case AUDIO:
                filterText = getString(R.string.action_menu_filter_audio);
            break;
            case VIDEO:
                filterText = getString(R.string.action_menu_filter_video);
            break;
        }
        if (filterText != null) {
            mFilterContainer.setVisibility(View.VISIBLE);
            mFilterTextView.setText(getString(R.string.activity_subtitle_filter_active, filterText));
        } else {
            mFilterContainer.setVisibility(View.GONE);
        }
    }

    private void updateEncryptionInfo(long nodeId) {
        boolean isEncrypted = false;
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null ,null);
        if (cursor != null && cursor.moveToNext()) {
            int cardId = cursor.getInt(9);
            isEncrypted = cardId > 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        // The bar appears only when the node is encrypted and the application holds no encryption
        // password. A plain node, or an encrypted one with a password set, hides it.
        boolean isPasswordValid = isEncrypted && (mApplication.getEncryptionPassword() == null);
        mEncryptionInfoContainer.setVisibility(isPasswordValid
                ? View.VISIBLE
                : View.GONE
        );
    }

    private void updateAudioPlayerOverlay() {
        // PlayerService.getLastEvent supplies the last player event. Running it through the normal
        // handler brings the overlay up to date for events missed while the receiver was off.
        Intent intent = PlayerService.getLastEvent();
        handlePlayerEvents(intent);
    }

    private void updateDownloadDialog() {
        // Column 2 of the download row is its status. Anything but RUNNING, including a missing
        // row that leaves NONE, closes the dialog and clears the ID. A download that finished
        // while the activity was stopped is not opened here. The isAdded check skips dismissing a
        // dialog that is not attached.
        if (mDownloadNodeId != 0) {
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(Downloads.buildUri(mDownloadNodeId), Downloads.PROJECTION_ALL, null, null, null);
            int status = SdsConstants.DownloadStatus.NONE;
            if (cursor != null && cursor.moveToNext()) {
                status = cursor.getInt(2);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (status != SdsConstants.DownloadStatus.RUNNING) {
                if (mDownloadDialogFragment != null && mDownloadDialogFragment.isAdded()) {
                    mDownloadDialogFragment.dismiss();
                }
                mDownloadNodeId = 0;
            }
        }
    }

    private void updateUploadDialog() {
        if (mUploadId != 0) {
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(Uploads.buildUri(mUploadId), Uploads.PROJECTION_ALL, null, null, null);
            // Columns 3, 5 and 8 give the file name, the state and the error code. Without a row,
            // state stays 0, which is none of the ending values, so the dialog and the ID are
            // kept.
            String fileName = "";
            int state = 0;
            SdsResponseCode error = SdsResponseCode.UNKNOWN;
            if (cursor != null && cursor.moveToNext()) {
                fileName = cursor.getString(3);
                state = cursor.getInt(5);
                error = SdsResponseCode.getErrorCode(cursor.getInt(8));
            }
            if (cursor != null) {
                cursor.close();
            }
            // 4, 5, 6: upload ended; 6: upload failed
            if (state == 4
                    || state == 5
                    || state == 6) {
                if (mUploadDialogFragment != null && mUploadDialogFragment.isAdded()) {
                    mUploadDialogFragment.dismiss();
                }
                mUploadId = 0;
            }
            // The failure text is formatted with the file name, as in the broadcast handler.
            if (state == 6) {
                showErrorDialog(
                    getString(R.string.title_error_upload),
                    getString(error.getTextResId(), fileName)
                );
            }
        }
    }

    /**
     * Public accessors for the current layout, sort order and filter.
     */
    public LayoutType getLayoutType() {
        return mLayoutType;
    }

    public SortMethod getSortMethod() {
        return mSortMethod;
    }

    public FileFilter getFileFilter() {
        return mFileFilter;
    }

    /**
     * Adds a fragment that will receive layout, sort and filter changes until it is passed to
     * unregisterCallback, which removes one occurrence.
     */
    public void registerCallback(DirectoryFragment fragment) {
        mDirectoryFragments.add(fragment);
    }

    public void unregisterCallback(DirectoryFragment fragment) {
        mDirectoryFragments.remove(fragment);
    }

    /**
     * Lets a caller switch pull to refresh on or off.
     */
    public void setRefreshEnabled(boolean enabled) {
        mRefreshContainer.setEnabled(enabled);
    }

    private void uncheckItems() {
        // Acts on whichever fragment holds the directory tag, the one on screen, and casts it to
        // ListFragment. It is called after each confirmed action so the selection is cleared.
        ListFragment listFragment = (ListFragment)getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_DIRECTORY);
        listFragment.uncheckItems();
    }

    /**
     * The actions listed here must match the receiver's switch: an action left out here is never
     * delivered, and one left out there is ignored.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AuthCheckHelper.EVENT_AUTH_FAILED);
        filter.addAction(NodeService.EVENT_NODES_COPIED);
        filter.addAction(NodeService.EVENT_NODES_MOVED);
        filter.addAction(NodeService.EVENT_SHARE_CREATED);
        filter.addAction(NodeService.EVENT_FAILED);
        filter.addAction(NodeSyncService.EVENT_NODE_SYNC_FAILED);
        filter.addAction(DownloadService.EVENT_STARTED);
        filter.addAction(DownloadService.EVENT_PROGRESS);
        filter.addAction(DownloadService.EVENT_FINISHED);
        filter.addAction(DownloadService.EVENT_CANCELED);
        filter.addAction(DownloadService.EVENT_FAILED);
        filter.addAction(UploadService.EVENT_STARTED);
        filter.addAction(UploadService.EVENT_PROGRESS);
        filter.addAction(UploadService.EVENT_FINISHED);
        filter.addAction(UploadService.EVENT_CANCELED);
        filter.addAction(UploadService.EVENT_FAILED);
        filter.addAction(PlayerService.EVENT_START);
        filter.addAction(PlayerService.EVENT_PAUSE);
        filter.addAction(PlayerService.EVENT_DOWNLOADING);
        filter.addAction(PlayerService.EVENT_STOP);
        filter.addAction(PlayerService.EVENT_META_DATA);
        filter.addAction(PlayerService.EVENT_FAILED);
        filter.addAction(BannerService.EVENT_FINISHED);
        // Passing SdsConstants.PERMISSION_EVENTS means only senders holding that permission can
        // deliver to this receiver.
        registerReceiver(mReceiver, filter, SdsConstants.PERMISSION_EVENTS, null);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }
    
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returns true whenever the drawer is found, so the tapped item is treated as handled. The
        // help and logout items leave the drawer open, because they switch to another app or show
        // a dialog on top.
        boolean eventConsumed = false;
        DrawerLayout drawer = findViewById(R.id.container_drawer);
        if (drawer != null) {
            eventConsumed = true;
            // Handle navigation view item clicks here.
            int id = item.getItemId();
            switch (id) {
                case R.id.nav_add_card:
                    drawer.closeDrawer(GravityCompat.START);
                    Intent addCardIntent = new Intent(this, AddCardActivity.class);
                    startActivity(addCardIntent);
                    break;
                case R.id.nav_settings:
                    drawer.closeDrawer(GravityCompat.START);
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    startActivity(settingsIntent);
                    break;
                case R.id.nav_help_feedback:
                    // Opens the help URL from the string resource with whatever app handles
                    // ACTION_VIEW for it.
                    Intent helpFeedbackIntent = new Intent(Intent.ACTION_VIEW);
                    helpFeedbackIntent.setData(Uri.parse(getString(R.string.nav_help_feedback_url)));
                    startActivity(helpFeedbackIntent);
                    break;
                case R.id.nav_logout:
                    LogoutDialogFragment fragment = LogoutDialogFragment.newInstance(
                            R.string.title_logout,
                            R.string.message_q_logout,
                            true
                    );
                    fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
                    break;
                default:
                    drawer.closeDrawer(GravityCompat.START);
                    break;
            }

        }
        return eventConsumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_directory_action, menu);
        
        MenuItem itemLayout = menu.findItem(R.id.action_layout);
        // The layout item shows the layout the user can switch to. In LIST mode it shows the grid
        // icon and grid title, otherwise the list icon and list title.
        int layoutDrawable = (mLayoutType == LayoutType.LIST)
                ? R.drawable.ic_view_grid_white_24dp
                : R.drawable.ic_view_list_white_24dp;
        int layoutTitle = (mLayoutType == LayoutType.LIST)
                ? R.string.action_layout_grid
                : R.string.action_layout_list;
        itemLayout.setIcon(layoutDrawable);
        itemLayout.setTitle(layoutTitle);
        
        // Marks the item of the current sort order as checked; an unmatched value falls back to
        // sort by name.
        MenuItem itemSort = null;
        switch(mSortMethod) {
            case NAME:
                itemSort = menu.findItem(R.id.action_sort_name);
            break;
            case EXTENSION:
                itemSort = menu.findItem(R.id.action_sort_extension);
            break;
            case LAST_MODIFIED:
                itemSort = menu.findItem(R.id.action_sort_last_modified);
            break;
            case SIZE_USED:
                itemSort = menu.findItem(R.id.action_sort_size);
            break;
            default:
                itemSort = menu.findItem(R.id.action_sort_name);
        }
        if (itemSort != null) {
            itemSort.setChecked(true);
        }
        
        // Marks the item of the current filter as checked; an unmatched value falls back to no
        // filter.
        MenuItem itemFilter = null;
        switch(mFileFilter) {
            case DOCUMENT:
                itemFilter = menu.findItem(R.id.action_filter_text);
            break;
            case IMAGE:
                itemFilter = menu.findItem(R.id.action_filter_image);
            break;
            case AUDIO:
                itemFilter = menu.findItem(R.id.action_filter_audio);
            break;
            case VIDEO:
                itemFilter = menu.findItem(R.id.action_filter_video);
            break;
            case NONE:
                itemFilter = menu.findItem(R.id.action_filter_none);
            break;
            default:
                itemFilter = menu.findItem(R.id.action_filter_none);
        }
        if (itemFilter != null) {
            itemFilter.setChecked(true);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Every item handled here returns true. Others, such as the home button, go to the
        // superclass.
        boolean handled = true;
        switch(id) {
            case R.id.action_search:
                startSearch(mPathNodeIds.peek());
                handled = true;
            break;
            case R.id.action_layout:
                handleLayoutItemSelected(item);
                handled = true;
            break;
            case R.id.action_sort_name:
                handleSortItemSelected(item, SortMethod.NAME);
                handled = true;
            break;
            case R.id.action_sort_extension:
                handleSortItemSelected(item, SortMethod.EXTENSION);
                handled = true;
            break;
            case R.id.action_sort_last_modified:
                handleSortItemSelected(item, SortMethod.LAST_MODIFIED);
                handled = true;
            break;
            case R.id.action_sort_size:
                handleSortItemSelected(item, SortMethod.SIZE_USED);
                handled = true;
            break;
            case R.id.action_filter_none:
                handleFilterItemSelected(item, FileFilter.NONE);
                handled = true;
            break;
            case R.id.action_filter_text:
                handleFilterItemSelected(item, FileFilter.DOCUMENT);
                handled = true;
            break;
            case R.id.action_filter_image:
                handleFilterItemSelected(item, FileFilter.IMAGE);
                handled = true;
            break;
            case R.id.action_filter_audio:
                handleFilterItemSelected(item, FileFilter.AUDIO);
                handled = true;
            break;
            case R.id.action_filter_video:
                handleFilterItemSelected(item, FileFilter.VIDEO);
                handled = true;
            break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void handleLayoutItemSelected(MenuItem item) {
        // Toggles between LIST and GRID and updates the icon and title by the same rule as
        // onCreateOptionsMenu. It notifies the fragments and stores the layout in the settings,
        // while sort and filter go to the globals.
        mLayoutType = (mLayoutType == LayoutType.LIST)
                ? LayoutType.GRID
                : LayoutType.LIST;
        int drawable = (mLayoutType == LayoutType.LIST)
                ? R.drawable.ic_view_grid_white_24dp
                : R.drawable.ic_view_list_white_24dp;
        int title = (mLayoutType == LayoutType.LIST)
                ? R.string.action_layout_grid
                : R.string.action_layout_list;
        item.setIcon(drawable);
        item.setTitle(title);
        updateNodesLayout(mLayoutType);
        mApplication.getSettings().setLayoutType(mLayoutType);
    }

    private void handleSortItemSelected(MenuItem item, SortMethod sortMethod) {
        // Checks the item, tells the fragments and stores the choice in the globals, which
        // onRestart compares against later.
        mSortMethod = sortMethod;
        item.setChecked(true);
        updateSortMethod(mSortMethod);
        mApplication.getGlobals().setSortMethod(mSortMethod);
    }

    /**
     * Unlike sorting, a filter change also refreshes the filter bar above the list.
     */
    private void handleFilterItemSelected(MenuItem item, FileFilter fileFilter) {
        mFileFilter = fileFilter;
        item.setChecked(true);
        updateFileFilterText(mFileFilter);
        updateFileFilter(mFileFilter);
        mApplication.getGlobals().setFileFilter(mFileFilter);
    }

    /**
     * Starts a sync and hides the refresh spinner after a fixed 1000 ms, whether or not the sync
     * has finished. A failure still arrives later as a sync-failed broadcast.
     */
    public void handleRefreshNode(long id) {
        executeNodeSync(id);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshContainer.setRefreshing(false);
            }
        }, 1000);
    }

    private void handlePlayerEvents(Intent intent) {
        // START shows the pause icon and hides the spinner. PAUSE shows the play icon. DOWNLOADING
        // swaps the button for an indeterminate spinner. META_DATA only updates the title. FAILED
        // brings the button back and shows a snackbar. In each case the tag tracks the icon shown.
        if (intent == null) {
            //no event happened so far
            mAudioPlayerOverlay.setVisibility(View.GONE);
        } else {
            Log.d(LOG_TAG, "handle Player Event " + intent.getAction());
            SdsResponseCode error = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            String title = intent.getStringExtra("TITLE");
            switch (intent.getAction()) {
                case PlayerService.EVENT_START:
                    mAudioProgress.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mPlayButton.setTag(R.drawable.ic_pause_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    mAudioText.setText(title);
                    break;
                case PlayerService.EVENT_PAUSE:
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    mAudioText.setText(title);
                    break;
                case PlayerService.EVENT_STOP:
                    mAudioPlayerOverlay.setVisibility(View.GONE);
                    break;
                case PlayerService.EVENT_DOWNLOADING:
                    mPlayButton.setVisibility(View.INVISIBLE);
                    mAudioProgress.setIndeterminate(true);
                    mAudioProgress.setVisibility(View.VISIBLE);
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mAudioText.setText("Loading File: " + title);
                    break;
                case PlayerService.EVENT_META_DATA:
                    mAudioText.setText(title);
                    break;
                case PlayerService.EVENT_FAILED:
                    mAudioProgress.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    if (error != null) {
                        showError(getString(error.getTextResId()));
                    }
                    break;
            }
        }
    }

    /************* Activity Callbacks ****************/

    public void onDirectoryChanged(long id) {
        // The stack push and the back stack entry added below grow together, so onBackPressed can
        // pop both. For example, opening room 12 from the root turns [0] into [0, 12], and the
        // banner view is told, because the depth is 2.
        mPathNodeIds.push(id);
        
        Bundle arguments = new Bundle();
        arguments.putLong("node_id", id);

        DirectoryFragment fragment = new DirectoryFragment();
        fragment.setArguments(arguments);

        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
            .addToBackStack(null)
            .commit();

        updateTitle(id);
        updateEncryptionInfo(id);
        executeNodeSync(id);
        if (mPathNodeIds.size() <= 2) {
            mBannerView.openedCampaignRoom(mPathNodeIds.peek());
        }
    }

    public void onFileClicked(long id) {
        // A file that is already downloaded opens at once. Otherwise its ID is stored, the
        // progress dialog is shown and the download service is started; the FINISHED broadcast
        // then opens it through openFile.
        if (!checkIsDownloadCompleted(id)) {
            mDownloadNodeId = id;
            mDownloadDialogFragment = new DownloadDialogFragment();
            mDownloadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DOWNLOAD);
            executeFileDownload(id);
        } else {
            openFile(id);
        }
    }
    
    /**
     * The image viewer and the audio player both receive the current folder ID as parent_id
     * together with the node ID. The video player gets only the node ID, under VideoNode.
     */
    public void onImageClicked(long nodeId) {
        openImage(mPathNodeIds.peek(), nodeId);
    }

    public void onAudioClicked(long nodeId) {
        playAudio(mPathNodeIds.peek(), nodeId);
    }

    public void onVideoClicked(long nodeId) {
        playVideo(nodeId);
    }

    public void onNodeEdit(long id) {
        Log.d(LOG_TAG, "onNodeEdit: " + id);
        // The ID is stored before the query, so the confirm callback knows which node to rename.
        // The extension is appended with a dot: name "report" and extension "pdf" give
        // "report.pdf", while a null extension gives "report". The node type then picks the room,
        // folder or file dialog.
        mSelectedNodeId = id;
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Nodes.buildUri(id), Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            String type = cursor.getString(1);
            String name = cursor.getString(2);
            String ext = cursor.getString(3);
            cursor.close();
            String nameAndExt = name;
            if (ext != null) {
                nameAndExt += "." + ext;
            }

            Bundle arguments = new Bundle();
            DialogFragment editDialogFragment;
            switch (type) {
                case "room":
                    arguments.putString("name", nameAndExt);
                    editDialogFragment = new EditRoomDialogFragment();
                    break;
                case "folder":
                    arguments.putString("name", nameAndExt);
                    editDialogFragment = new RenameFolderDialogFragment();
                    break;
                case "file":
                    arguments.putString("name", nameAndExt);
                    editDialogFragment = new EditFileDialogFragment();
                    break;
                default:
                    throw new IllegalStateException("Invalid node type!");
            }

            editDialogFragment.setArguments(arguments);
            editDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_EDIT);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    public void onNodeCopy(long[] ids) {
        // Opens the picker for a copy target; its result arrives in onActivityResult as
        // REQUEST_CODE_PICK_COPY_TARGET with target_node_id.
        mSelectedNodeIds = ids;
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra("title_text_id", R.string.activity_title_node_copy);
        intent.putExtra("action_drawable_id", R.drawable.ic_copy_white_24dp);
        startActivityForResult(intent, REQUEST_CODE_PICK_COPY_TARGET);
    }

    /**
     * Unlike copy, the move picker also receives the source folder and the selected IDs.
     */
    public void onNodeMove(long[] ids) {
        mSelectedNodeIds = ids;
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra("title_text_id", R.string.activity_title_node_move);
        intent.putExtra("action_drawable_id", R.drawable.ic_move_white_24dp);
        intent.putExtra("source_node_id", mPathNodeIds.peek());
        intent.putExtra("node_ids", ids);
        startActivityForResult(intent, REQUEST_CODE_PICK_MOVE_TARGET);
    }

    public void onNodeDelete(long[] ids) {
        // The IDs are kept until the user confirms in onDeleteDialogOk.
        mSelectedNodeIds = ids;
        DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
        deleteDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DELETE);
    }

    public void onNodeShare(long id) {
        Log.d(LOG_TAG, "onNodeShare: " + id);
        // The ID is kept until the user confirms in onCreateDownloadShareDialogCreate.
        mSelectedNodeId = id;
        CreateDownloadShareDialogFragment createShareDialogFragment
                = new CreateDownloadShareDialogFragment();
        createShareDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE);
    }

    public void onNodeShowInfo(long nodeId) {
        Log.d(LOG_TAG, "onNodeShowInfo: " + nodeId);
        ContentResolver cr = getContentResolver();
        // Reads the full projection and passes the type, name, extension, path, size, file class
        // and the created and changed fields to the details dialog. The cursor is closed before
        // the dialog is shown.
        Cursor cursor = cr.query(Nodes.buildUri(nodeId), Nodes.PROJECTION_ALL, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            Bundle arguments = new Bundle();
            arguments.putString("type", cursor.getString(1));
            arguments.putString("name", cursor.getString(2));
            arguments.putString("extension", cursor.getString(3));
            arguments.putString("path", cursor.getString(10));
            arguments.putLong("size", cursor.getLong(4));
            arguments.putInt("file_class", cursor.getInt(16));
            arguments.putString("created_at", cursor.getString(12));
            arguments.putString("created_by", cursor.getString(13));
            arguments.putString("changed_at", cursor.getString(14));
            arguments.putString("changed_by", cursor.getString(15));
            cursor.close();

            NodeDetailsDialogFragment nodeDetailsDialogFragment = new NodeDetailsDialogFragment();
            nodeDetailsDialogFragment.setArguments(arguments);
            nodeDetailsDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NODE_DETAILS);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /************* Dialog Callbacks ****************/

    @Override
    public void onCreateRoom() {
        // The chosen name returns in onCreateRoomDialogCreate, which creates the room under the
        // current node.
        CreateRoomDialogFragment createRoomDialogFragment = new CreateRoomDialogFragment();
        createRoomDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_ROOM);
    }

    @Override
    public void onCreateFolder() {
        CreateFolderDialogFragment createFolderDialogFragment = new CreateFolderDialogFragment();
        createFolderDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_FOLDER);
    }

    @Override
    public void onUploadFile() {
        // Without the read permission, Android 6.0 and later ask for it; the answer arrives in
        // onRequestPermissionsResult with code 5, which opens the picker on grant. With the
        // permission already held, the picker opens directly.
        if (!mApplication.hasReadExternalStoragePermission()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                        requestPermissions(
                                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS
                        );
                    }
                }
            });
            thread.start();
        } else {
            onChooseUploadFile();
        }
    }

    private void onChooseUploadFile() {
        // ACTION_GET_CONTENT with any type and CATEGORY_OPENABLE limits the choices to content
        // that can be opened as a stream. The picked URI comes back in handlePickFile.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    @Override
    public void onUploadPhoto() {
        // The image and video pickers share one request code and end in the same upload path as
        // the file picker.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }

    @Override
    public void onUploadVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }

    @Override
    public void onTakePhoto() {
        File imageFile;
        try {
            // The temp file goes in the app's files/uploads directory. createTempFile adds random
            // characters between the timestamp prefix and ".jpg", so two photos in the same second
            // still get distinct names. If the directory does not exist, createTempFile throws
            // IOException, and the method logs it and returns without opening the camera.
            String timeStamp = new SimpleDateFormat(SdsConstants.DATE_FORMAT_FILE, Locale.getDefault())
                    .format(new Date());
            File filesDirectory = new File(getFilesDir().getAbsolutePath() + "/uploads");
            imageFile = File.createTempFile(timeStamp, ".jpg", filesDirectory);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Creation of camera temp file failed! ('" + e.getMessage() + "')");
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is stored before the camera starts, so handleTakePhoto can rebuild the same
        // URI, and the name survives recreation through the instance state. The camera app writes
        // to the provider URI given as EXTRA_OUTPUT.
        mTakePhotoName = imageFile.getName();
        Uri fileUri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Without an app for ACTION_IMAGE_CAPTURE, an error dialog is shown instead.
        if(intent.resolveActivity(getPackageManager()) != null){
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        } else {
            Log.e(LOG_TAG, "Could not find a camera application!");
            showErrorDialog(
                    getString(R.string.title_error),
                    getString(R.string.message_e_unknown_application)
            );
        }
    }

    private void handleTakePhoto() {
        // Rebuilds the URI from the stored name and starts an upload marked IS_PHOTO_UPLOAD, with
        // a new upload ID and a progress dialog as in handlePickFile.
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);
        mUploadId = mApplication.getStates().getUploadId();
        mUploadDialogFragment = new UploadDialogFragment();
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);
        executePhotoUpload(mPathNodeIds.peek(), uri, mUploadId);
    }

    @Override
    public void onCreateRoomDialogCreate(String name) {
        // The room is created under the current node; at the root the parent ID is 0.
        executeRoomCreation(mPathNodeIds.peek(), name);
    }

    @Override
    public void onCreateRoomDialogCancel() {
        
    }

    @Override
    public void onCreateFolderDialogCreate(String name) {
        executeFolderCreation(mPathNodeIds.peek(), name);
    }

    @Override
    public void onCreateFolderDialogCancel() {

    }

    @Override
    public void onDownloadDialogCancel() {
        // Cancels using the stored ID; the service's CANCELED broadcast then closes the dialog and
        // clears the ID.
        cancelFileDownload(mDownloadNodeId);
    }

    @Override
    public void onUploadDialogCancel() {
        // Cancels using the stored ID; the CANCELED broadcast then closes the dialog and shows a
        // snackbar with the file name.
        cancelFileUpload(mUploadId);
    }

    @Override
    public void onEditRoomDialogOk(String newName) {
        Log.d(LOG_TAG, "onEditRoomDialogOk");
        // Uses the ID stored when the dialog opened; the selection is cleared right after the
        // request is sent, without waiting for the result.
        executeRoomUpdate(mSelectedNodeId, newName);
        uncheckItems();
    }

    @Override
    public void onEditRoomDialogCancel() {

    }
    
    @Override
    public void onRenameFolderDialogOk(String newName) {
        Log.d(LOG_TAG, "onRenameFolderDialogOk");
        executeFolderUpdate(mSelectedNodeId, newName);
        uncheckItems();
    }

    @Override
    public void onRenameFolderDialogCancel() {
        
    }

    @Override
    public void onEditFileDialogOk(String newName) {
        Log.d(LOG_TAG, "onEditFileDialogOk");
        executeFileUpdate(mSelectedNodeId, newName);
        uncheckItems();
    }

    @Override
    public void onEditFileDialogCancel() {
        
    }
    
    @Override
    public void onDeleteDialogOk() {
        Log.d(LOG_TAG, "onDeleteDialogOk");
        // Deletes every ID stored by onNodeDelete, then clears the selection.
        executeNodeDeletion(mSelectedNodeIds);
        uncheckItems();
    }

    @Override
    public void onDeleteDialogCancel() {

    }
    
    @Override
    public void onCreateDownloadShareDialogCreate() {
        Log.d(LOG_TAG, "onCreateDownloadShareDialogCreate");
        // The share's access key comes back in an EVENT_SHARE_CREATED broadcast, which leads to
        // shareLink.
        executeNodeShare(mSelectedNodeId);
        uncheckItems();
    }

    @Override
    public void onCreateDownloadShareDialogCancel() {

    }

    @Override
    public void onUpdateDialogUpdate() {
        // The update dialog's confirm button opens the app's store page.
        openPlayStore();
    }

    @Override
    public void onUpdateDialogCancel() {

    }

    @Override
    public void onLogoutDialogOk() {
        executeLogout();
    }

    @Override
    public void onLogoutDialogCancel() {

    }

    /********************* executes *************************/

    private void executeLogout() {
        (new LogoutTask(mApplication)).execute();
        // LogoutTask runs asynchronously; StartActivity is opened and this activity finished
        // without waiting for the task.
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Syncs the node's children and asks for thumbnails; a failure arrives as
     * EVENT_NODE_SYNC_FAILED.
     */
    private void executeNodeSync(long nodeId) {
        Intent intent = new Intent(this, NodeSyncService.class);
        intent.setAction(NodeSyncService.ACTION_SYNC_CHILDREN);
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("CREATE_THUMBNAILS", true);
        startService(intent);
    }

    /**
     * Each banner that finishes downloading arrives as a BannerService EVENT_FINISHED broadcast
     * and is passed to the banner view.
     */
    private void executeBannerUpdate() {
        Intent intent = new Intent(this, BannerService.class);
        intent.setAction(BannerService.ACTION_DOWNLOAD);
        startService(intent);
    }

    /**
     * The parent ID travels as NODE_ID together with the chosen name; folder creation below uses
     * the same extras.
     */
    private void executeRoomCreation(long parentId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_CREATE_ROOM);
        intent.putExtra("NODE_ID", parentId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFolderCreation(long parentId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_CREATE_FOLDER);
        intent.putExtra("NODE_ID", parentId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    /**
     * Progress and the outcome come back as DownloadService broadcasts, handled in
     * handleDownloadEvents.
     */
    private void executeFileDownload(long nodeId) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(DownloadService.ACTION_DOWNLOAD);
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void cancelFileDownload(long nodeId) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }
    
    /**
     * The source URI goes in the intent data, the upload ID and the parent folder as extras. The
     * upload ID lets a later ACTION_CANCEL target this upload.
     */
    private void executeFileUpload(long parentId, Uri uri, int uploadId) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction(UploadService.ACTION_UPLOAD);
        intent.putExtra("UPLOAD_ID", uploadId);
        intent.putExtra("PARENT_NODE_ID", parentId);
        intent.setData(uri);
        startService(intent);
    }

    private void cancelFileUpload(int uploadId) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction(UploadService.ACTION_CANCEL);
        intent.putExtra("UPLOAD_ID", uploadId);
        startService(intent);
    }
    
    /**
     * Same as executeFileUpload plus IS_PHOTO_UPLOAD, for files taken with the camera.
     */
    private void executePhotoUpload(long parentId, Uri uri, int uploadId) {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction(UploadService.ACTION_UPLOAD);
        intent.putExtra("UPLOAD_ID", uploadId);
        intent.putExtra("PARENT_NODE_ID", parentId);
        intent.putExtra("IS_PHOTO_UPLOAD", true);
        intent.setData(uri);
        startService(intent);
    }

    /**
     * Rooms, folders and files each have their own update action, matching the dialog that
     * collected the new name.
     */
    private void executeRoomUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_UPDATE_ROOM);
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFolderUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_UPDATE_FOLDER);
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFileUpdate(long nodeId, String name) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_UPDATE_FILE);
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    /**
     * Copy sends the target and the node IDs; the result is an EVENT_NODES_COPIED or EVENT_FAILED
     * broadcast.
     */
    private void executeNodeCopy(long targetId, long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_COPY_NODES);
        intent.putExtra("TARGET_NODE_ID", targetId);
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    /**
     * Move also sends the source folder ID; the result is an EVENT_NODES_MOVED or EVENT_FAILED
     * broadcast.
     */
    private void executeNodeMove(long sourceId, long targetId, long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_MOVE_NODES);
        intent.putExtra("SOURCE_NODE_ID", sourceId);
        intent.putExtra("TARGET_NODE_ID", targetId);
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    /**
     * Deletion sends only the node IDs.
     */
    private void executeNodeDeletion(long[] nodeIds) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_DELETE_NODES);
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    /**
     * Asks for a download share of one node; the service returns its access key in
     * EVENT_SHARE_CREATED.
     */
    private void executeNodeShare(long nodeId) {
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction(NodeService.ACTION_SHARE_NODE);
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }
    
    /********************* utilities *************************/

    private void showInfo(String message) {
        // Shows a long snackbar in the coordinator layout; showError does the same, which keeps
        // info and error call sites apart.
        Snackbar snackbar = Snackbar.make(
                mCoordinatorLayout,
                message,
                Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    private void showError(String message) {
        Snackbar snackbar = Snackbar.make(
                mCoordinatorLayout,
                message,
                Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * An indefinite snackbar stays until the user taps retry or another snackbar replaces it.
     * Retry re-syncs the node captured when the snackbar was made.
     */
    private void showNodeSyncError(final long nodeId) {
        Snackbar snackbar = Snackbar.make(
                mCoordinatorLayout,
                R.string.message_e_node_sync_failed,
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(
                R.string.retry,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        executeNodeSync(nodeId);
                    }
                }
        );
        snackbar.show();
    }

    /**
     * A new error dialog opens only when no update, logout or error dialog is showing, so at most
     * one of them is on screen. An error that arrives while one is showing is dropped.
     */
    private void showErrorDialog(String title, String message) {
        Fragment updateFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_UPDATE);
        Fragment logoutFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGOUT);
        Fragment errorFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
        if (updateFragment == null && logoutFragment == null && errorFragment == null) {
            ErrorDialogFragment.newInstance(title, message)
                    .show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
        }
    }

    /**
     * Forwards the change to every registered fragment, in the order they registered.
     */
    private void updateNodesLayout(LayoutType layoutType) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onLayoutChange(layoutType);
        }
    }

    private void updateSortMethod(SortMethod sortMethod) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onSortMethodChange(sortMethod);
        }
    }

    private void updateFileFilter(FileFilter fileFilter) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onFileFilterChange(fileFilter);
        }
    }
    
    private void openFile(long nodeId) {
        // The extension comes from column 3 and stays "" when there is no row. MimeTypeMap maps,
        // for example, "pdf" to "application/pdf". An extension without a mapping shows the
        // unknown-file error.
        String extension = "";
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null ,null);
        if (cursor != null && cursor.moveToNext()) {
            extension = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            Log.e(LOG_TAG, "Could not find MIME type for + '" + extension + "'!");
            showErrorDialog(
                getString(R.string.title_error),
                getString(R.string.message_e_unknown_file)
            );
        } else {
            Uri fileUri = FilesProviderContract.Downloads.buildUri(nodeId);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, mimeType);
            // The view intent carries the download provider URI with a read grant, so the chosen
            // app can read the file. If no app handles the type, the same unknown-file error is
            // shown.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if(intent.resolveActivity(getPackageManager()) != null){
                startActivity(intent);
            } else {
                Log.e(LOG_TAG, "Could not find application for + '" + mimeType + "'!");
                showErrorDialog(
                    getString(R.string.title_error),
                    getString(R.string.message_e_unknown_file)
                );
            }
        }
    }

    private void openImage(long parentNodeId, long nodeId) {
        // Opens the image viewer with the current folder and the image node.
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("parent_id", parentNodeId);
        intent.putExtra("node_id", nodeId);
        startActivity(intent);
    }

    private void playAudio(long parentNodeId, long nodeId) {
        Intent intent = new Intent(this, AudioPlayerActivity.class);
        intent.putExtra("parent_id", parentNodeId);
        intent.putExtra("node_id", nodeId);
        startActivity(intent);
    }

    private void playVideo(long nodeId) {
        // Pauses audio and hides the overlay before starting the video player, so audio and video
        // do not play at the same time.
        Intent intentService = new Intent(this, PlayerService.class);
        intentService.setAction(PlayerService.ACTION_PAUSE);
        startService(intentService);

        mAudioPlayerOverlay.setVisibility(View.GONE);
        startActivity(new Intent(DirectoryActivity.this, VideoPlayerActivity.class).putExtra("VideoNode", nodeId));
    }

    private void shareLink(String accessKey) {
        // The link is the server name, then "/#/public/shares-downloads/", then the access key:
        // server S and key K give "S/#/public/shares-downloads/K". It is offered as plain text
        // through the system chooser.
        String sTargetUrl = mApplication.getSettings().getServerName();
        sTargetUrl += "/#/public/shares-downloads" + "/" + accessKey;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sTargetUrl);
        startActivity(Intent.createChooser(shareIntent, getText(R.string.share_link)));
    }

    /**
     * First starts a recursive sync of the current node's subtree, then opens SearchActivity with
     * a path that names that node.
     */
    private void startSearch(long nodeId) {
        //sync the child nodes recursive
        Intent intent = new Intent(this, NodeSyncService.class);
        intent.setAction(NodeSyncService.ACTION_SYNC_CHILDREN);
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("RECURSIVE", true);
        startService(intent);
        //get path of current node
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
        // Column 8 holds the parent path, column 2 the name and column 3 the extension. Path "/A/"
        // with name "B" gives "/A/B/", and with extension "txt" it gives "/A/B.txt/". Without a
        // row, the path stays "/".
        String searchPath = "/";
        if (cursor != null && cursor.moveToNext()) { //has valid result
            //get path and append name of node to build new search path
            searchPath = cursor.getString(8) + cursor.getString(2)
                    + (!TextUtils.isEmpty(cursor.getString(3)) ? "." + cursor.getString(3) : "") + "/";
        }
        if (cursor != null) {
            cursor.close();
        }
        //open Activity with search path
        Intent openIntent = new Intent(this, SearchActivity.class);
        openIntent.putExtra("search_path", searchPath);
        startActivity(openIntent);
    }

    private void openBannerLink(long bannerId) {
        ContentResolver cr = getContentResolver();
        // Column 4 of the banner row holds its link.
        Cursor cursor = cr.query(Banners.buildUri(bannerId), Banners.PROJECTION_ALL, null, null, null);
        String link = null;
        if (cursor != null && cursor.moveToNext()) {
            link = cursor.getString(4);
        }
        if (cursor != null) {
            cursor.close();
        }
        // A missing or empty link does nothing. A link that fails
        // ValidationUtils.checkIsValidWebUrl is only logged, and a valid one opens with
        // ACTION_VIEW.
        if (link != null && !link.isEmpty()) {
            if (!ValidationUtils.checkIsValidWebUrl(link)) {
                Log.e(LOG_TAG, String.format("Banner link '%s' is no valid web URL!", link));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                startActivity(intent);
            }
        }
    }

    private void openPlayStore() {
        // A market: URI with the package name opens the app's page in the installed app store.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    private boolean checkIsDownloadCompleted(long nodeId) {
        // Column 2 of the download row is its state. Without a row the state stays 0, so the file
        // counts as not downloaded and onFileClicked starts a download.
        int state = 0;
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Downloads.buildUri(nodeId), Downloads.PROJECTION_ALL, null, null ,null);
        if (cursor != null && cursor.moveToNext()) {
            state = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        // 5: download finished
        return state == 5;
    }
}
