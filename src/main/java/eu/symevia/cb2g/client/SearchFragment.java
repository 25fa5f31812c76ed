/*
 * Shows the files whose name and extension match a typed search string under a given path, loaded
 * through a CursorLoader from the nodes content provider. The search path comes from the fragment
 * arguments, and the search string and scroll position come from saved state. Each start reads the
 * sort method and file filter from the host activity and starts the loader. The host then calls
 * the three change methods, and each one restarts the loader. onCreateLoader builds the query from
 * getSearchRestrictions, getFileFilterString and getSortOrderString, and onLoadFinished swaps the
 * cursor into the adapter. Item clicks are sent to the activity according to the file type.
 */
package eu.symevia.cb2g.client;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import eu.symevia.cb2g.client.adapter.ActionCursorAdapter;
import eu.symevia.cb2g.client.adapter.NodesListAdapter;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.util.DbUtils;
import eu.symevia.cb2g.client.util.FileUtils;

/**
 * The host must be a SearchActivity; mActivity is set in onAttach and cleared in onDetach, so
 * activity calls are only valid while attached.
 */
public class SearchFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // log tag
    private static final String LOG_TAG = SearchFragment.class.getSimpleName();

    // activity
    private SearchActivity mActivity;

    // bundle
    public static final String BUNDLE_KEY_SEARCH_PATH = "search_path";

    // persistent state
    private static final String STATE_SCROLL_POSITION = "scroll_position";
    private static final String STATE_SEARCH_STRING = "search_string";
    /**
     * Taken as a path prefix: getSearchRestrictions appends "%", so nodes in any room nested below
     * this path also match.
     */
    private String mSearchPath;
    /**
     * An empty string means there is nothing to search, and onCreateLoader then returns a loader
     * on Uri.EMPTY instead of querying nodes.
     */
    private String mSearchString = "";
    private int mScrollPosition = 0;
    /**
     * Set on every onStart and cleared by the posted restore, so the saved position is applied
     * once after a start and not after later reloads caused by search or setting changes.
     */
    private boolean mRestoreScrollPosition = false;

    // list
    private NodesListAdapter mAdapter;
    private ListView mListView;
    private LinearLayout mInfoContainer;

    // loaders
    private static final int LOADER_SEARCH = 0;

    // settings from the activity
    private  SdsConstants.SortMethod mSortMethod;
    /**
     * Both settings are refreshed from the activity in onStart and replaced by the change methods;
     * onCreateLoader reads whichever values are current.
     */
    private  SdsConstants.FileFilter mFileFilter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // make sure the host activity is a search activity
        try {
            // A failed cast is rethrown with a message naming the required activity class.
            mActivity = (SearchActivity)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    SearchActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the arguments passed to the fragment
        Bundle args = getArguments();
        if (args != null) {
            // get the path containing the rooms to search
            mSearchPath = args.getString(BUNDLE_KEY_SEARCH_PATH);
        }

        // check if a state has to be restored
        if (savedInstanceState != null) {
            // Restores the search string so the first load after recreation repeats the previous
            // search.
            mSearchString = savedInstanceState.getString(STATE_SEARCH_STRING);
            mScrollPosition = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // create the adapter
        mAdapter = new NodesListAdapter(getActivity(), null, 0);
        // The action listener only asks the activity to show node info; row clicks are handled
        // separately by mItemListener.
        mAdapter.setOnActionClickedListener(mOnActionClickedListener);
        // inflate layout
        View layout = inflater.inflate(R.layout.fragment_search, container, false);
        // get info container
        mInfoContainer = layout.findViewById(R.id.container_info);
        // configure default info screen for this fragment
        ImageView infoImageView = layout.findViewById(R.id.image_info);
        infoImageView.setImageResource(R.drawable.ic_search_black_24dp);
        // connect the list to the layout
        mListView = layout.findViewById(R.id.list);
        mListView.setOnItemClickListener(mItemListener);
        mListView.setAdapter(mAdapter);
        // return layout
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(LOG_TAG, "STATE: onStart (" + this + ")");

        // get the settings from the activity
        mSortMethod = mActivity.getSortMethod();
        // Read again on every start so settings changed while the fragment was stopped are applied
        // to the next query.
        mFileFilter = mActivity.getFileFilter();

        // initialize the loader
        mRestoreScrollPosition = true;
        // onStop destroys this loader, so initLoader creates a fresh one here and runs a new query
        // on each start.
        getLoaderManager().initLoader(LOADER_SEARCH, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.v(LOG_TAG, "STATE: onSaveInstanceState (" + this + ")");

        // save instance state
        mScrollPosition = mListView.getFirstVisiblePosition();
        // mScrollPosition is taken from the list just before saving, so this needs the list view
        // to exist.
        outState.putString(STATE_SEARCH_STRING, mSearchString);
        outState.putInt(STATE_SCROLL_POSITION, mScrollPosition);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.v(LOG_TAG, "STATE: onStop (" + this + ")");

        // destroy the loaders
        getLoaderManager().destroyLoader(LOADER_SEARCH);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mActivity = null;
    }

    private ActionCursorAdapter.OnActionClickedListener mOnActionClickedListener =
            new ActionCursorAdapter.OnActionClickedListener() {
        @Override
        public void onAction(long nodeId) {
            // The listener can outlive the attachment, so the activity is checked before use.
            if (mActivity != null) {
                mActivity.onNodeShowInfo(nodeId);
            }
        }
    };

    /**
     * A null string becomes "", which onCreateLoader treats as no search. restartLoader drops the
     * current loader and builds a new one from the current fields.
     */
    public void onSearchUpdate(String searchString) {
        // store the new search string
        mSearchString = (searchString == null) ? "" : searchString;
        // restart loader
        getLoaderManager().restartLoader(LOADER_SEARCH, null, this);
    }

    /**
     * Restarting does not set mRestoreScrollPosition, so the list is not scrolled to the saved
     * position on this reload.
     */
    public void onFileFilterChange(SdsConstants.FileFilter fileFilter) {
        // store the new file filter
        mFileFilter = fileFilter;
        // restart loaders
        getLoaderManager().restartLoader(LOADER_SEARCH, null, this);
    }

    public void onSortMethodChange(SdsConstants.SortMethod sortMethod) {
        // store the new sort method
        mSortMethod = sortMethod;
        // restart loaders
        getLoaderManager().restartLoader(LOADER_SEARCH, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            // "." is excluded because getSearchRestrictions turns it into name "%" and extension
            // "%", which would match every file. The four "?" placeholders are filled in order
            // from the array returned by getSearchRestrictions, while the filter clause is
            // appended as literal SQL. The sort starts with "type DESC" and then uses the chosen
            // method.
            case LOADER_SEARCH:
                // do we have something to search?
                if (!mSearchString.isEmpty() && !mSearchString.equals(".")) {
                    // return the loader
                    return new CursorLoader(
                            getActivity(),
                            SdsProviderContract.Nodes.CONTENT_URI,
                            SdsProviderContract.Nodes.PROJECTION_ALL,
                            // search all rooms under searchPath and search for name and file extension
                            "type = ? AND " +
                                    "parent_path LIKE ? AND " +
                                    // escape % and _
                                    "name LIKE ? ESCAPE '\\' AND " +
                                    "IFNULL(extension, '') LIKE ? ESCAPE '\\'" +
                                    getFileFilterString(mFileFilter),
                            getSearchRestrictions(mSearchString),
                            // sort with folders above files
                            "type DESC, " + getSortOrderString(mSortMethod)
                    );
                }
                // return empty loader if there is nothing to search
                return new CursorLoader(
                        getActivity(),
                        Uri.EMPTY,
                        null,
                        null,
                        null,
                        null
                );
            // Unknown loader ids get no loader.
            default:
                return null;
        }
    }

    /**
     * Escaping must run before '*' becomes '%', otherwise the wildcards added here would be
     * escaped too. Worked examples, assuming escaping leaves these inputs unchanged: "rep*" has no
     * dot and gives name "rep%" and extension "%"; "*.pdf" becomes "%.pdf", the dot is at 1,
     * giving name "%" and extension "pdf%"; "report.pdf" gives name "report" with no trailing "%"
     * and extension "pdf%"; "report." gives name "report" and extension "%".
     */
    private String[] getSearchRestrictions(String rawSearchString) {
        // escape % and _
        rawSearchString = DbUtils.escapeString(rawSearchString);
        // replace * with % (user-friendly)
        rawSearchString = rawSearchString.replace('*', '%');
        // split search string into name and file extension
        String name = rawSearchString + "%";
        String extension = "%";
        // The last dot is used, so "a.b.c" searches name "a.b" and extension "c%".
        int extensionIndex = rawSearchString.lastIndexOf('.');
        if (extensionIndex >= 0) {
            if (extensionIndex > 0) {
                // everything before last "."
                name = rawSearchString.substring(0, extensionIndex);
            } else {
                // no name search
                name = "%";
            }
            // A dot at the final index leaves nothing after it, so any extension matches.
            if (extensionIndex < rawSearchString.length() - 1) {
                // everything after last "."
                extension = rawSearchString.substring(extensionIndex + 1) + "%";
            } else {
                // no extension search
                extension = "%";
            }
        }
        // output the search restrictions
        return new String[] {
                "file",
                mSearchPath + "%",
                name,
                extension
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_SEARCH:
                // check if there are results
                boolean showInfo = (data == null || data.getCount() < 1);
                // update list
                mAdapter.swapCursor(data);
                // restore scroll position
                if (mRestoreScrollPosition) {
                    // restore on post to get list item size first
                    mListView.post(new Runnable() {
                        // Posting delays setSelection until the list has laid out the new rows,
                        // and the flag is cleared only when the restore actually runs.
                        @Override
                        public void run() {
                            mListView.setSelection(mScrollPosition);
                            mRestoreScrollPosition = false;
                        }
                    });
                }
                // handle info display
                if (showInfo) {
                    mInfoContainer.setVisibility(View.VISIBLE);
                } else {
                    mInfoContainer.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_SEARCH:
                // Releases the adapter's reference to the cursor the loader is about to close.
                mAdapter.swapCursor(null);
                break;
            default:
                break;
        }
    }

    /**
     * Returns "" when the filter has no category (any other enum value) or the category list is
     * empty, so the query is not restricted. Otherwise, for a list {"pdf", "DOC"} it returns " AND
     * (extension IN ('pdf', 'doc') OR type in ('room', 'folder'))". The leading space and AND let
     * it be appended directly to the selection. The extensions are lowercased and inlined as SQL
     * literals, not bound as arguments.
     */
    static String getFileFilterString(SdsConstants.FileFilter fileFilter) {
        String[] filterFileExtensions = null;
        switch (fileFilter) {
            case DOCUMENT:
                filterFileExtensions = SdsConstants.FileCategories.DOCUMENT;
                break;
            case IMAGE:
                filterFileExtensions = SdsConstants.FileCategories.IMAGE;
                break;
            case VIDEO:
                filterFileExtensions = SdsConstants.FileCategories.VIDEO;
                break;
            case AUDIO:
                filterFileExtensions = SdsConstants.FileCategories.AUDIO;
                break;
            default:
                break;
        }
        // add filter file extensions
        String filterString = "";
        if (filterFileExtensions != null && filterFileExtensions.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(" AND (extension IN (");
            for (int i = 0; i < filterFileExtensions.length; ++i) {
                String fileExtension = filterFileExtensions[i];
                sb.append("'")
                    .append(fileExtension.toLowerCase())
                    .append("'");
                // Adds a separator after every extension except the last.
                if (i < filterFileExtensions.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            // always show folders and rooms
            sb.append(" OR type in ('room', 'folder'))");
            filterString = sb.toString();
        }
        return filterString;
    }

    /**
     * The result is appended after "type DESC", so it only orders rows within the same type.
     * Values not listed fall back to name order.
     */
    static String getSortOrderString(SdsConstants.SortMethod sortMethod) {
        switch (sortMethod) {
            case NAME:
                return "name ASC";
            case LAST_MODIFIED:
                return "changed_at DESC";
            case SIZE_USED:
                return "size DESC";
            case EXTENSION:
                return "extension ASC";
            default:
                return "name ASC";
        }
    }

    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem returns the adapter's cursor moved to this row, so the column reads below
            // apply to the clicked item.
            Cursor cursor = (Cursor) mAdapter.getItem(position);
            // columns of the node projection: id, extension, parent id
            long nodeId = cursor.getLong(0);
            String fileExtension = cursor.getString(3);
            long parentNodeId = cursor.getLong(9);
            SdsConstants.FileType fileType = FileUtils.getFileTypeFromExtension(fileExtension);
            // Audio and image clicks pass the parent node id along with the node id, while video
            // and all other types pass only the node id.
            switch (fileType) {
                case VIDEO:
                    mActivity.onVideoClicked(nodeId);
                    break;
                case AUDIO:
                    mActivity.onAudioClicked(parentNodeId, nodeId);
                    break;
                case IMAGE:
                    mActivity.onImageClicked(parentNodeId, nodeId);
                    break;
                default:
                    mActivity.onFileClicked(nodeId);
                    break;
            }
        }
    };
}
