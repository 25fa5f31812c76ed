/*
 * Hosts a search screen for one path given in the launching intent. It forwards typed text, sort
 * choices and filter choices to the hosted search fragment, and stores those choices in
 * application-wide globals. When a file is tapped, it starts a download with a progress dialog and
 * opens the file once the download finishes; images, audio and video go to their own viewers
 * instead. Download and upload services report back through broadcasts, which this activity
 * receives only while resumed. mDownloadNodeId links the tap, the broadcast handling, cancelling
 * and state restore, and a value of 0 means no download is tracked.
 */
package eu.symevia.cb2g.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import eu.symevia.cb2g.client.SdsConstants.FileFilter;
import eu.symevia.cb2g.client.SdsConstants.SortMethod;
import eu.symevia.cb2g.client.data.FilesProviderContract;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.media.AudioPlayerActivity;
import eu.symevia.cb2g.client.media.ImageViewerActivity;
import eu.symevia.cb2g.client.media.PlayerService;
import eu.symevia.cb2g.client.media.VideoPlayerActivity;
import eu.symevia.cb2g.client.service.DownloadService;
import eu.symevia.cb2g.client.view.DownloadDialogFragment;
import eu.symevia.cb2g.client.view.ErrorDialogFragment;
import eu.symevia.cb2g.client.view.NodeDetailsDialogFragment;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.client.service.UploadService;

/**
 * Implements the download dialog's listener, so cancelling that dialog calls back into
 * onDownloadDialogCancel here.
 */
public class SearchActivity extends PinCodeSecuredActivity
        implements DownloadDialogFragment.DownloadDialogListener {

    /**
     * Required extra: onCreate throws if it is absent. Its value is handed to the fragment under
     * the "search_path" key.
     */
    public static final String EXTRA_SEARCH_PATH = "search_path";

    private static final String LOG_TAG = SearchActivity.class.getSimpleName();

    private SdsApplication mApplication;

    private CoordinatorLayout mCoordinatorLayout;

    private SearchFragment mSearchFragment;

    /**
     * Set when a file tap shows the dialog, and looked up again by tag after restore. It can be
     * null, so every use checks for that first.
     */
    private DownloadDialogFragment mDownloadDialogFragment;

    private static final String FRAGMENT_TAG_SEARCH = "search_fragment";
    private static final String FRAGMENT_TAG_NODE_DETAILS = "node_details_fragment";
    private static final String FRAGMENT_TAG_DOWNLOAD = "download_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";

    /**
     * Bundle key that carries mDownloadNodeId across recreation, so a running download is still
     * tracked afterwards.
     */
    private static final String STATE_DL_NODE_ID = "dl_node_id";

    /**
     * Both values are seeded from the globals in onCreate and written back on each menu choice, so
     * the globals and this screen stay in step.
     */
    private SortMethod mSortMethod;
    private FileFilter mFileFilter;

    private TextView mFilterTextView;

    /**
     * Registered in onResume and unregistered in onPause, so events sent while paused are missed
     * here. To catch up, onResume checks the download state in the content provider.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case DownloadService.EVENT_STARTED:
                case DownloadService.EVENT_PROGRESS:
                case DownloadService.EVENT_FINISHED:
                case DownloadService.EVENT_CANCELED:
                case DownloadService.EVENT_FAILED:
                    handleDownloadEvents(intent);
                    break;
                case UploadService.EVENT_FINISHED:
                case UploadService.EVENT_FAILED:
                    handleUploadEvents(intent);
                    break;
            }
        }

        // Missing byte-count extras read as 0, and a missing ERROR_CODE becomes code 0. The action
        // is mapped to a small number first, and the dialog and tracked id are then driven from
        // that number.
        private void handleDownloadEvents(Intent intent) {
            final long bytesRead = intent.getLongExtra("BYTES_READ", 0L);
            final long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0L);

            final SdsResponseCode code = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

            int eventNumber;

            // An action outside these five maps to -1, which matches no case below, so nothing
            // happens.
            switch (intent.getAction()) {
                case DownloadService.EVENT_STARTED:
                    eventNumber = 0;
                    break;
                case DownloadService.EVENT_PROGRESS:
                    eventNumber = 1;
                    break;
                case DownloadService.EVENT_FINISHED:
                    eventNumber = 2;
                    break;
                case DownloadService.EVENT_CANCELED:
                    eventNumber = 3;
                    break;
                case DownloadService.EVENT_FAILED:
                    eventNumber = 4;
                    break;
                default:
                   eventNumber = -1;
            }

            switch (eventNumber) {
                case 0:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateStart(bytesTotal);
                    }
                    break;
                case 1:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateProgress(bytesRead, bytesTotal);
                    }
                    break;
                // The file must be opened before the id is reset, because openFile reads the node
                // through the still-set mDownloadNodeId.
                case 2:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    openFile(mDownloadNodeId);
                    mDownloadNodeId = 0L;
                    break;
                case 3:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0L;
                    break;
                case 4:
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0L;

                    // A network error appears as a snackbar with the generic failure text followed
                    // by the code's text. Any other error opens a dialog. A code that is not an
                    // error shows nothing, although the dialog is still closed.
                    if (code.isNetworkError()) {
                        showError(getString(R.string.message_e_download_failed) + " " + getString(code.getTextResId()));
                    } else if (code.isError()) {
                        showErrorDialog(getString(R.string.title_error_download), getString(code.getTextResId()));
                    }
                    break;
            }
        }

        // The file name comes from the FILE_NAME extra and fills the placeholders of the success
        // and failure strings.
        private void handleUploadEvents(Intent intent) {
            final String fileName = intent.getStringExtra("FILE_NAME");
            final SdsResponseCode code = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

            switch (intent.getAction()) {
                case UploadService.EVENT_FINISHED:
                    showInfo(getString(R.string.message_i_file_uploaded, fileName));
                    break;
                case UploadService.EVENT_FAILED:
                    if (code.isNetworkError()) {
                        showError(getString(R.string.message_e_upload_failed, fileName) + " " + getString(code.getTextResId()));
                    } else if (code.isError()) {
                        showErrorDialog(getString(R.string.title_error_upload), getString(code.getTextResId(), fileName));
                    }
                    break;
            }
        }
    };
    /**
     * Becomes true on the first registration, so unregisterReceiver skips unregistering if
     * registration never happened.
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * Holds the node of the single tracked download. A second file tap overwrites it. It is reset
     * to 0 on finish, cancel or failure, or when updateDownloadDialog finds a stored state other
     * than 3.
     */
    private long mDownloadNodeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (SdsApplication) getApplication();
        SdsGlobals globals = mApplication.getGlobals();

        // The screen starts with the sort and filter that were last chosen anywhere that writes
        // these globals.
        mSortMethod = globals.getSortMethod();
        mFileFilter = globals.getFileFilter();

        Intent intent = getIntent();
        // Fails fast at creation: without a path, the fragment created below would have nothing to
        // search.
        if (!intent.hasExtra(EXTRA_SEARCH_PATH)) {
            throw new IllegalStateException("Extra '" + EXTRA_SEARCH_PATH
                    + "' must be provided!");
        }
        String searchPath = intent.getStringExtra(EXTRA_SEARCH_PATH);

        setContentView(R.layout.activity_search);

        mCoordinatorLayout = findViewById(R.id.container_coordinator);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The search field lives inside the toolbar, so it is only wired when the toolbar exists.
        // Each text change goes to the fragment, and changes are dropped while mSearchFragment is
        // still null, before onStart looks it up.
        if (toolbar != null) {
            EditText searchField = toolbar.findViewById(R.id.view_search_string);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mSearchFragment != null) {
                        mSearchFragment.onSearchUpdate(s.toString());
                    }
                }
            });
        }

        mFilterTextView = findViewById(R.id.view_filter_status);

        // Only on first creation: after recreation the fragment manager restores the fragment
        // under its tag, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("search_path", searchPath);

            SearchFragment fragment = new SearchFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG_SEARCH)
                    .commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.v(LOG_TAG, "STATE: onRestoreInstanceState");

        // Defaults to 0 (nothing tracked) when the key is absent. The dialog is found by its tag,
        // because the fragment manager recreates a dialog that was showing.
        mDownloadNodeId = savedInstanceState.getLong(STATE_DL_NODE_ID, 0L);

        mDownloadDialogFragment = (DownloadDialogFragment)
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DOWNLOAD);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The filter label is refreshed here, and the fragment reference is fetched by tag. The
        // menu handlers and the text watcher rely on that reference.
        updateFileFilterText(mFileFilter);

        mSearchFragment = (SearchFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_SEARCH);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The stored download state is checked before the receiver is registered again, so a
        // download that ended while paused closes its stale dialog.
        updateDownloadDialog();

        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Log.v(LOG_TAG, "STATE: onSaveInstanceState");

        savedInstanceState.putLong(STATE_DL_NODE_ID, mDownloadNodeId);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Maps the filter to a label. NONE, or any other value not listed, leaves name null and hides
     * the label. For example, IMAGE formats the subtitle string with the image filter's name and
     * makes it visible.
     */
    private void updateFileFilterText(FileFilter fileFilter) {
        String name = null;

        switch (fileFilter) {
            case DOCUMENT:
                name = getString(R.string.action_menu_filter_document);
                break;
            case IMAGE:
                name = getString(R.string.action_menu_filter_image);
                break;
            case AUDIO:
                name = getString(R.string.action_menu_filter_audio);
                break;
            case VIDEO:
                name = getString(R.string.action_menu_filter_video);
                break;
        }

        if (name != null) {
            mFilterTextView.setText(getString(R.string.activity_subtitle_filter_active, name));
            mFilterTextView.setVisibility(View.VISIBLE);
        } else {
            mFilterTextView.setText("");
            mFilterTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads column 2 of the Downloads row for the tracked node as its state. If the cursor is null
     * or has no row, the state stays 0, so the dialog is closed and the id is cleared. Nothing is
     * done when no id is tracked.
     */
    private void updateDownloadDialog() {
        int downloadState = 0;

        if (mDownloadNodeId != 0L) {
            Cursor cursor = getContentResolver().query(SdsProviderContract.Downloads.buildUri(mDownloadNodeId),
                    SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    downloadState = cursor.getInt(2);
                }
                cursor.close();
            }

            // Close the dialog unless the stored download state is 3
            if (downloadState != 3) {
                if (mDownloadDialogFragment != null
                        && mDownloadDialogFragment.isAdded()) {
                    mDownloadDialogFragment.dismiss();
                }
                mDownloadNodeId = 0L;
            }
        }
    }

    public SortMethod getSortMethod() {
        return mSortMethod;
    }

    public FileFilter getFileFilter() {
        return mFileFilter;
    }

    /**
     * Listens for seven service actions and accepts only broadcasts from senders that hold
     * SdsConstants.PERMISSION_EVENTS.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(DownloadService.EVENT_STARTED);
        filter.addAction(DownloadService.EVENT_PROGRESS);
        filter.addAction(DownloadService.EVENT_FINISHED);
        filter.addAction(DownloadService.EVENT_CANCELED);
        filter.addAction(DownloadService.EVENT_FAILED);

        filter.addAction(UploadService.EVENT_FINISHED);
        filter.addAction(UploadService.EVENT_FAILED);

        registerReceiver(mReceiver, filter, SdsConstants.PERMISSION_EVENTS, null);

        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Checks the menu items that match the current sort and filter. Any unlisted sort value checks
     * the name item, and any unlisted filter checks the no-filter item. A null item is skipped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search_action, menu);

        MenuItem item;
        switch (mSortMethod) {
            case NAME:
                item = menu.findItem(R.id.action_sort_name);
                break;
            case EXTENSION:
                item = menu.findItem(R.id.action_sort_extension);
                break;
            case LAST_MODIFIED:
                item = menu.findItem(R.id.action_sort_last_modified);
                break;
            case SIZE_USED:
                item = menu.findItem(R.id.action_sort_size);
                break;
            default:
                item = menu.findItem(R.id.action_sort_name);
        }

        if (item != null) {
            item.setChecked(true);
        }

        switch (mFileFilter) {
            case DOCUMENT:
                item = menu.findItem(R.id.action_filter_text);
                break;
            case IMAGE:
                item = menu.findItem(R.id.action_filter_image);
                break;
            case AUDIO:
                item = menu.findItem(R.id.action_filter_audio);
                break;
            case VIDEO:
                item = menu.findItem(R.id.action_filter_video);
                break;
            default:
                item = menu.findItem(R.id.action_filter_none);
        }

        if (item != null) {
            item.setChecked(true);
        }

        return true;
    }

    /**
     * Ids that are not handled here, such as the up button, go to the superclass, and its result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
            case R.id.action_sort_name:
                handleSortItemSelected(item, SortMethod.NAME);
                break;
            case R.id.action_sort_extension:
                handleSortItemSelected(item, SortMethod.EXTENSION);
                break;
            case R.id.action_sort_last_modified:
                handleSortItemSelected(item, SortMethod.LAST_MODIFIED);
                break;
            case R.id.action_sort_size:
                handleSortItemSelected(item, SortMethod.SIZE_USED);
                break;
            case R.id.action_filter_none:
                handleFilterItemSelected(item, FileFilter.NONE);
                break;
            case R.id.action_filter_text:
                handleFilterItemSelected(item, FileFilter.DOCUMENT);
                break;
            case R.id.action_filter_image:
                handleFilterItemSelected(item, FileFilter.IMAGE);
                break;
            case R.id.action_filter_audio:
                handleFilterItemSelected(item, FileFilter.AUDIO);
                break;
            case R.id.action_filter_video:
                handleFilterItemSelected(item, FileFilter.VIDEO);
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Order: store the choice, check the item, tell the fragment, then persist to the globals.
     * updateSortMethod calls mSearchFragment directly, so this relies on onStart having found it.
     */
    private void handleSortItemSelected(MenuItem item, SortMethod sortMethod) {
        mSortMethod = sortMethod;
        item.setChecked(true);
        updateSortMethod(mSortMethod);

        mApplication.getGlobals().setSortMethod(mSortMethod);
    }

    /**
     * Same sequence as sorting, plus a refresh of the subtitle label, so the label, the fragment
     * and the globals all show the new filter.
     */
    private void handleFilterItemSelected(MenuItem item, FileFilter fileFilter) {
        mFileFilter = fileFilter;
        item.setChecked(true);
        updateFileFilterText(mFileFilter);
        updateFileFilter(mFileFilter);

        mApplication.getGlobals().setFileFilter(mFileFilter);
    }

    /**
     * The id is stored before the dialog and the service start, so incoming events, the
     * FINISHED-triggered openFile and a cancel all refer to this node.
     */
    public void onFileClicked(long nodeId) {
        mDownloadNodeId = nodeId;

        mDownloadDialogFragment = new DownloadDialogFragment();
        mDownloadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DOWNLOAD);

        executeFileDownload(nodeId);
    }

    /**
     * Images and audio pass both the parent id and the node id to their viewer activities, while
     * video passes only the node id.
     */
    public void onImageClicked(long parentId, long nodeId) {
        openImage(parentId, nodeId);
    }

    public void onAudioClicked(long parentId, long nodeId) {
        playAudio(parentId, nodeId);
    }

    public void onVideoClicked(long nodeId) {
        playVideo(nodeId);
    }

    /**
     * Values are read by column position from PROJECTION_ALL, so these indexes must follow that
     * projection's order. If there is no row, nothing is shown, and the cursor is closed on both
     * paths.
     */
    public void onNodeShowInfo(long nodeId) {
        Log.d(LOG_TAG, "onNodeShowInfo: " + nodeId);

        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_ALL, null, null, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                Bundle args = new Bundle();

                args.putString("type", cursor.getString(1));
                args.putString("name", cursor.getString(2));
                args.putString("extension", cursor.getString(3));
                args.putString("path", cursor.getString(10));
                args.putLong("size", cursor.getLong(4));

                args.putInt("file_class", cursor.getInt(16));
                args.putString("created_at", cursor.getString(12));
                args.putString("created_by", cursor.getString(13));
                args.putString("changed_at", cursor.getString(14));
                args.putString("changed_by", cursor.getString(15));

                cursor.close();

                NodeDetailsDialogFragment fragment = new NodeDetailsDialogFragment();
                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NODE_DETAILS);
            } else {
                cursor.close();
            }
        }
    }

    /**
     * Sends a cancel request for the tracked node. The dialog itself is closed later, when the
     * service broadcasts the cancelled event.
     */
    @Override
    public void onDownloadDialogCancel() {
        cancelFileDownload(mDownloadNodeId);
    }

    /**
     * Both download and cancel requests go to DownloadService through startService with the node
     * id in NODE_ID. Results come back only through the broadcasts handled above.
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
     * showInfo and showError are identical: both show a long snackbar anchored to the coordinator
     * layout.
     */
    private void showInfo(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    private void showError(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Every error dialog uses the same tag.
     */
    private void showErrorDialog(String title, String message) {
        ErrorDialogFragment.newInstance(title, message)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    private void updateSortMethod(SortMethod sortMethod) {
        mSearchFragment.onSortMethodChange(sortMethod);
    }

    private void updateFileFilter(FileFilter fileFilter) {
        mSearchFragment.onFileFilterChange(fileFilter);
    }

    /**
     * Reads the extension from column 3 and looks up its MIME type, for example "pdf" gives
     * application/pdf. It then hands the downloaded file's content URI to any app that can view
     * that type. The read-permission flag lets that app open the URI. An unknown extension or no
     * matching app shows the same error dialog.
     */
    private void openFile(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String nodeExtension = cursor.getString(3);
                cursor.close();

                Uri dataUri = FilesProviderContract.Downloads.buildUri(nodeId);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeString = mime.getMimeTypeFromExtension(nodeExtension);

                if (mimeString == null) {
                    Log.e(LOG_TAG, "Could not find MIME type for + '" + nodeExtension + "'!");
                    showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(dataUri, mimeString);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Log.e(LOG_TAG, "Could not find application for + '" + mimeString + "'!");
                    showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
                }
            } else {
                cursor.close();
            }
        }
    }

    private void openImage(long parentId, long nodeId) {
        Intent imageIntent = new Intent(this, ImageViewerActivity.class);
        imageIntent.putExtra("parent_id", parentId);
        imageIntent.putExtra("node_id", nodeId);
        startActivity(imageIntent);
    }

    private void playAudio(long parentId, long nodeId) {
        Intent intent = new Intent(this, AudioPlayerActivity.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("node_id", nodeId);
        startActivity(intent);
    }

    /**
     * Sends a pause to PlayerService before starting the video player, so audio from that service
     * and the video do not play at once.
     */
    private void playVideo(long nodeId) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(PlayerService.ACTION_PAUSE);
        startService(intent);

        Intent videoIntent = new Intent(this, VideoPlayerActivity.class)
                .putExtra("VideoNode", nodeId);

        startActivity(videoIntent);
    }
}
