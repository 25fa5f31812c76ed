/*
 * Shows the child nodes of one node in a list or grid fed by a cursor loader, and turns taps into
 * calls on the hosting DirectoryActivity. The activity passes layout, sort and filter changes
 * through onLayoutChange, onSortMethodChange and onFileFilterChange: a layout change rebuilds the
 * view, and the other two rerun the query. A long tap opens an action mode in which the view's
 * multiple-choice state holds the checked nodes. A non-null mActionMode marks that mode, and
 * ending it runs onDestroyActionMode, which resets the choice state and turns refresh back on.
 */
package eu.symevia.cb2g.client;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import eu.symevia.cb2g.client.SdsConstants.FileFilter;
import eu.symevia.cb2g.client.SdsConstants.LayoutType;
import eu.symevia.cb2g.client.SdsConstants.SortMethod;
import eu.symevia.cb2g.client.adapter.ActionCursorAdapter;
import eu.symevia.cb2g.client.adapter.NodesGridAdapter;
import eu.symevia.cb2g.client.adapter.NodesListAdapter;
import eu.symevia.cb2g.client.data.SdsProviderContract.Nodes;
import eu.symevia.cb2g.client.util.FileUtils;

/**
 * The children of one node (argument "node_id", 0 for the root), as a list or a grid, sorted and
 * filtered as the activity says. A tap opens a room or folder, or a file by its type; a long tap
 * starts checking nodes, which can then be edited, copied, moved, deleted or shared.
 */
public class DirectoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback,
        AbsListView.OnScrollListener {

    /**
     * Id of the only loader this fragment runs; initLoader and restartLoader must use the same id
     * so that a restart replaces the query instead of adding a second loader.
     */
    private static final int LOADER_NODES = 0;

    private DirectoryActivity mActivity;
    private long mNodeId;
    private LayoutType mLayoutType;
    private SortMethod mSortMethod;
    private FileFilter mFileFilter;
    private AbsListView mListView;
    /**
     * Non-null exactly while the selection action mode is open; click, long-click and scroll
     * handling branch on it.
     */
    private ActionMode mActionMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a DirectoryActivity.
        mActivity = (DirectoryActivity) context;
        // The activity holds this fragment until onDetach unregisters it.
        mActivity.registerCallback(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.unregisterCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "node_id" reads as 0, the root; the arguments must be set before the fragment
        // is added, because getArguments() is dereferenced here.
        mNodeId = getArguments().getLong("node_id");
        // The current layout, sort and filter are copied once; later changes arrive only through
        // the matching change methods.
        mLayoutType = mActivity.getLayoutType();
        mSortMethod = mActivity.getSortMethod();
        mFileFilter = mActivity.getFileFilter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directory, container, false);
        AbsListView listView = view.findViewById(R.id.list);
        GridView gridView = view.findViewById(R.id.grid);
        CursorAdapter adapter;
        // Only one of the two views in the layout is used; the other is hidden and gets no
        // adapter.
        if (mLayoutType == LayoutType.GRID) {
            mListView = gridView;
            listView.setVisibility(View.GONE);
            NodesGridAdapter gridAdapter = new NodesGridAdapter(getContext(), null, 0);
            // The column count comes from a resource and is handed to both the adapter and the
            // grid so that they agree.
            gridAdapter.setColumnCount(getResources().getInteger(R.integer.grid_column_count));
            gridView.setNumColumns(gridAdapter.getColumnCount());
            adapter = gridAdapter;
        } else {
            mListView = listView;
            gridView.setVisibility(View.GONE);
            adapter = new NodesListAdapter(getContext(), null, 0);
        }
        ((ActionCursorAdapter) adapter).setOnActionClickedListener(new ActionCursorAdapter.OnActionClickedListener() {
            @Override
            public void onAction(long id) {
                mActivity.onNodeShowInfo(id);
            }
        });
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        // Without this resource flag no long-click listener is set, so the action mode can never
        // start and nodes can never be checked.
        if (getResources().getBoolean(R.bool.file_actions_enabled)) {
            mListView.setOnItemLongClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader kept across configuration changes; the query reads mNodeId,
        // mSortMethod and mFileFilter only when the loader is created.
        getLoaderManager().initLoader(LOADER_NODES, null, this);
    }

    public void onLayoutChange(LayoutType layoutType) {
        mLayoutType = layoutType;
        // A fragment on the back stack takes the new layout when it shows again.
        if (isAdded()) {
            // Detaching and attaching reruns onCreateView, which picks the list or the grid from
            // the new mLayoutType.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    public void onSortMethodChange(SortMethod sortMethod) {
        mSortMethod = sortMethod;
        // The query strings are built in onCreateLoader, so only a restart applies the new sort;
        // initLoader would keep the old loader.
        getLoaderManager().restartLoader(LOADER_NODES, null, this);
    }

    public void onFileFilterChange(FileFilter fileFilter) {
        mFileFilter = fileFilter;
        // Restarted for the same reason as a sort change, so the new filter clause reaches the
        // query.
        getLoaderManager().restartLoader(LOADER_NODES, null, this);
    }

    @Override
    public void uncheckItems() {
        if (mActionMode != null) {
            // finish() triggers onDestroyActionMode, which clears the checks and the choice mode.
            mActionMode.finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the rows whose parent_id is mNodeId, followed by the filter clause that
        // SearchFragment appends; rows are ordered by type descending first and then by the chosen
        // sort.
        return new CursorLoader(getActivity(), Nodes.CONTENT_URI, Nodes.PROJECTION_ALL,
                "parent_id = ?" + SearchFragment.getFileFilterString(mFileFilter),
                new String[]{String.valueOf(mNodeId)},
                "type DESC, " + SearchFragment.getSortOrderString(mSortMethod));
    }

    /**
     * The adapter starts with a null cursor from onCreateView; the loader's cursor is swapped in
     * here and swapped out on reset, and swapCursor leaves closing the old cursor to the loader
     * that owns it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorAdapter) mListView.getAdapter()).swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) mListView.getAdapter()).swapCursor(null);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The first long tap switches the view to multiple choice and opens the action mode; later
        // long taps only toggle.
        if (mActionMode == null) {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
        // Returning true consumes the long tap, so the view does not also toggle it as a click;
        // the toggle is done here instead, so an unchecked row becomes checked and the count goes
        // from 0 to 1.
        mListView.setItemChecked(position, !mListView.isItemChecked(position));
        onItemCheckedStateChanged();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mActionMode != null) {
            // While checking, the list itself toggles the tapped item.
            onItemCheckedStateChanged();
            return;
        }
        // Column 1 holds the node type; anything other than "file" is opened by navigating into
        // it.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        String type = cursor.getString(1);
        if (!"file".equals(type)) {
            mActivity.onDirectoryChanged(id);
            return;
        }
        // Files are dispatched by the type derived from the extension in column 3's string; any
        // type other than image, audio or video goes to onFileClicked.
        switch (FileUtils.getFileTypeFromExtension(cursor.getString(3))) {
            case IMAGE:
                mActivity.onImageClicked(id);
                break;
            case AUDIO:
                mActivity.onAudioClicked(id);
                break;
            case VIDEO:
                mActivity.onVideoClicked(id);
                break;
            default:
                mActivity.onFileClicked(id);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Pull-to-refresh is on only while the list is scrolled to its top and nothing is checked.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list counts as at its top when adapter item 0 is visible and its view is not
        // scrolled above the list's top edge; an empty list also counts. Example: item 0 visible
        // with its top at -12 px is not at the top, so refresh stays off.
        boolean atTop = firstVisibleItem == 0 && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= 0);
        mActivity.setRefreshEnabled(atTop && mActionMode == null);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.fragment_directory_context, menu);
        // Refresh stays off while nodes are being checked; onScroll keeps it off because
        // mActionMode is non-null, and onDestroyActionMode turns it back on.
        mActivity.setRefreshEnabled(false);
        return true;
    }

    /**
     * Called after each toggle: when no item is checked the mode ends, otherwise invalidate reruns
     * onPrepareActionMode so the menu matches the new count.
     */
    private void onItemCheckedStateChanged() {
        if (mListView.getCheckedItemCount() == 0) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Edit shows only when exactly one node is checked, and share only when that one node is a
        // file; copy, move and delete stay as inflated.
        boolean single = mListView.getCheckedItemCount() == 1;
        menu.findItem(R.id.action_edit).setVisible(single);
        menu.findItem(R.id.action_share).setVisible(single && isFileChecked());
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // getCheckedItemIds relies on stable ids, which CursorAdapter takes from the cursor's _id
        // column; edit and share read ids[0] because they are shown only when one node is checked.
        long[] ids = mListView.getCheckedItemIds();
        switch (item.getItemId()) {
            case R.id.action_edit:
                mActivity.onNodeEdit(ids[0]);
                return true;
            case R.id.action_copy:
                mActivity.onNodeCopy(ids);
                return true;
            case R.id.action_move:
                mActivity.onNodeMove(ids);
                return true;
            case R.id.action_delete:
                mActivity.onNodeDelete(ids);
                return true;
            case R.id.action_share:
                mActivity.onNodeShare(ids[0]);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // This runs whenever the mode ends. Clearing the choices and returning to CHOICE_MODE_NONE
        // makes taps open nodes again, and notifyDataSetChanged redraws the rows so that none
        // still looks checked.
        mActionMode = null;
        mListView.clearChoices();
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        ((CursorAdapter) mListView.getAdapter()).notifyDataSetChanged();
        mActivity.setRefreshEnabled(true);
    }

    /**
     * Reports on the first position still marked true, since the sparse array can keep false
     * entries after unchecking. onPrepareActionMode uses the result only when one node is checked,
     * so that position is the checked node.
     */
    private boolean isFileChecked() {
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                return "file".equals(((Cursor) mListView.getItemAtPosition(checked.keyAt(i))).getString(1));
            }
        }
        return false;
    }
}
