/*
 * Shows every image in one parent folder as swipeable full-screen pages. A CursorLoader queries
 * Nodes for rows with the given parent id and an image extension, sorted by the user's chosen
 * method. Its cursor is swapped into the GalleryPagerAdapter. The first load jumps to the node id
 * that opened the activity. The loader starts in onStart and is destroyed in onStop, so every
 * return to the foreground queries again. Pages share this activity's single ImageFetcher and use
 * it as their click listener, and a tap toggles the toolbar and the low-profile system UI.
 */
package eu.symevia.cb2g.client.media;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;

import eu.symevia.cb2g.client.PinCodeSecuredActivity;
import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants.SortMethod;
import eu.symevia.cb2g.client.SdsConstants.SupportedFileExtensions;
import eu.symevia.cb2g.client.SdsGlobals;
import eu.symevia.cb2g.client.adapter.GalleryPagerAdapter;
import eu.symevia.cb2g.client.data.SdsProviderContract.Nodes;
import eu.symevia.cb2g.client.util.DbUtils;

public class ImageViewerActivity extends PinCodeSecuredActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_PARENT_ID = "parent_id";
    public static final String EXTRA_NODE_ID = "node_id";

    private static final int LOADER_DIRECTORY_ITEMS = 1;

    private GalleryPagerAdapter mGalleryPagerAdapter;
    private ImageFetcher mImageFetcher;
    private ViewPager mGalleryPager;
    private View mRootContainer;
    private Toolbar mToolbar;

    private SdsApplication mApplication;
    private SortMethod mSortMethod;
    private long mParentId;
    private long mNodeId;
    /**
     * Cleared after the first finished load, so later reloads and restarts keep the page the user
     * is on instead of jumping back.
     */
    private boolean mFirstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (SdsApplication) getApplication();
        SdsGlobals globals = mApplication.getGlobals();
        mSortMethod = globals.getSortMethod();
        // Both ids default to -1 when the extra is missing.
        mParentId = getIntent().getLongExtra(EXTRA_PARENT_ID, -1L);
        mNodeId = getIntent().getLongExtra(EXTRA_NODE_ID, -1L);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Takes the larger screen side, so 1080 × 1920 gives 1920 and the fetcher gets 960, which
        // is half of it.
        int maxImageSize = displayMetrics.heightPixels > width ? height : width;
        mImageFetcher = new ImageFetcher(mApplication, maxImageSize / 2);

        setContentView(R.layout.activity_image_viewer);
        mRootContainer = findViewById(android.R.id.content);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter starts with no cursor and gets one in onLoadFinished.
        mGalleryPagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), null);
        mGalleryPager = findViewById(R.id.view_gallery_pager);
        mGalleryPager.setAdapter(mGalleryPagerAdapter);
        // Keeps two pages on each side of the current one alive, so they stay loaded while the
        // user swipes.
        mGalleryPager.setOffscreenPageLimit(2);

        // Starts immersive: system bars are dimmed and the toolbar is hidden until the first tap.
        mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        getSupportLoaderManager().initLoader(LOADER_DIRECTORY_ITEMS, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Destroying here, rather than keeping the loader, means onStart builds a fresh query each
        // time the activity comes back.
        getSupportLoaderManager().destroyLoader(LOADER_DIRECTORY_ITEMS);
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    /**
     * Fragments register this as their image's click listener; the low-profile flag decides which
     * way to toggle.
     */
    @Override
    public void onClick(View v) {
        int visibility = mRootContainer.getSystemUiVisibility();
        if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);
        } else {
            mRootContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            mToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_DIRECTORY_ITEMS) {
            // The selection limits rows to direct children of mParentId whose extension is in the
            // image list. Sorting is always by type descending first, so the user's sort applies
            // within each type, for example "type DESC, size DESC".
            return new CursorLoader(this,
                    Nodes.CONTENT_URI,
                    Nodes.PROJECTION_ALL,
                    "parent_id = " + mParentId
                            + " AND extension"
                            + " IN (" + DbUtils.toSelectionString(SupportedFileExtensions.IMAGE) + ")",
                    null,
                    "type DESC, " + getSortOrderString(mSortMethod));

        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            // The adapter's cursor is replaced on every load; the jump to the requested image
            // happens only on the first one.
            mGalleryPagerAdapter.swapCursor(data);
            if (mFirstStart) {
                int imagePosition = determineImagePosition(data);
                mGalleryPager.setCurrentItem(imagePosition);
            }
            mFirstStart = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_DIRECTORY_ITEMS) {
            // Dropping the cursor lets the loader close it without the adapter still reading from
            // it.
            mGalleryPagerAdapter.swapCursor(null);
        }
    }

    /**
     * Compares column 0 of each row it visits with mNodeId and returns that row's cursor position;
     * position 0 is the fallback when nothing matches.
     */
    private int determineImagePosition(Cursor data) {
        int imagePosition = 0;
        data.moveToFirst();
        while (data.moveToNext()) {
            long nodeId = data.getLong(0);
            if (nodeId == mNodeId) {
                imagePosition = data.getPosition();
                break;
            }
        }
        return imagePosition;
    }

    /**
     * Turns the global sort setting into an ORDER BY term; NAME and any value without a case both
     * sort by name ascending.
     */
    private String getSortOrderString(SortMethod sortMethod) {
        String sortOrder;
        switch (sortMethod) {
            case EXTENSION:
                sortOrder = "extension ASC";
                break;

            case SIZE_USED:
                sortOrder = "size DESC";
                break;

            case LAST_MODIFIED:
                sortOrder = "changed_at DESC";
                break;

            case NAME:
            default:
                sortOrder = "name ASC";
                break;
        }
        return sortOrder;
    }
}
