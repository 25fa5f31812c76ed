/*
 * Lets the user browse rooms and folders from the root and return one as the activity result.
 * mPath is a stack of node ids with the root 0 at the bottom and the shown node on top: clicks
 * push onto it and back pops off it. Each change goes through showNode, which asks NodeSyncService
 * to sync the node's children, reloads the cursor and re-evaluates whether the pick item is
 * enabled. The stack is saved across recreation as an array without the root.
 */
package eu.symevia.cb2g.client;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayDeque;
import java.util.Deque;

import eu.symevia.cb2g.client.adapter.PickerGridAdapter;
import eu.symevia.cb2g.client.adapter.PickerListAdapter;
import eu.symevia.cb2g.client.data.SdsProviderContract.Nodes;
import eu.symevia.cb2g.client.service.NodeSyncService;

/**
 * Picks a room or folder, starting at the root. Extras: "title_text_id", "action_drawable_id" and,
 * for a move, "source_node_id" and "node_ids", which cannot be picked. The result holds the picked
 * node as "target_node_id".
 */
public class PickerActivity extends PinCodeSecuredActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String STATE_PATH = "path";

    private final Deque<Long> mPath = new ArrayDeque<>();
    private AbsListView mListView;
    /**
     * Stays -1 when no "source_node_id" extra is given; the moved ids default to an empty array so
     * that isPickable can always loop over them.
     */
    private long mSourceNodeId = -1;
    private long[] mMovedNodeIds = new long[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_directory);
        setTitle(getIntent().getIntExtra("title_text_id", 0));
        mSourceNodeId = getIntent().getLongExtra("source_node_id", -1);
        if (getIntent().hasExtra("node_ids")) {
            mMovedNodeIds = getIntent().getLongArrayExtra("node_ids");
        }

        AbsListView listView = findViewById(R.id.list);
        GridView gridView = findViewById(R.id.grid);
        CursorAdapter adapter;
        // The choice between list and grid follows the stored layout setting; the grid column
        // count is set only on the view here.
        if (((SdsApplication) getApplication()).getSettings().getLayoutType() == SdsConstants.LayoutType.GRID) {
            mListView = gridView;
            listView.setVisibility(View.GONE);
            gridView.setNumColumns(getResources().getInteger(R.integer.grid_column_count));
            adapter = new PickerGridAdapter(this, null, 0);
        } else {
            mListView = listView;
            gridView.setVisibility(View.GONE);
            adapter = new PickerListAdapter(this, null, 0);
        }
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        // The root is pushed first and is never popped. The saved ids are pushed back bottom to
        // top, so saved [5, 7] rebuilds the stack as 7, 5, 0 and shows node 7.
        mPath.push(0L);
        if (savedInstanceState != null) {
            for (long id : savedInstanceState.getLongArray(STATE_PATH)) {
                mPath.push(id);
            }
        }
        showNode(mPath.peek());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Deque iteration runs from the top down to the root, so the ids are written from the end
        // of the array backwards, and the root is skipped once i reaches 0. Example: the stack 7,
        // 5, 0 gives a length-2 array; 7 goes to index 1, 5 to index 0, and 0 is dropped, leaving
        // [5, 7].
        long[] path = new long[mPath.size() - 1];
        int i = path.length;
        for (long id : mPath) {
            if (i > 0) {
                path[--i] = id;
            }
        }
        outState.putLongArray(STATE_PATH, path);
    }

    private void showNode(long nodeId) {
        Intent intent = new Intent(this, NodeSyncService.class);
        intent.setAction(NodeSyncService.ACTION_SYNC_CHILDREN);
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
        // A restart is needed because onCreateLoader reads the top of mPath only when the loader
        // is created.
        getSupportLoaderManager().restartLoader(0, null, this);
        // Rebuilds the options menu so that the pick item's enabled state matches the new node.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_pick, Menu.NONE, R.string.ok);
        // The icon comes from the caller's extra, so the same screen can show a copy or a move
        // action.
        item.setIcon(getIntent().getIntExtra("action_drawable_id", 0));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setEnabled(isPickable(mPath.peek()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_pick) {
            return super.onOptionsItemSelected(item);
        }
        // The result is the node on top of the stack; the cast unboxes the Long so that the long
        // overload of putExtra is used.
        setResult(RESULT_OK, new Intent().putExtra("target_node_id", (long) mPath.peek()));
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes up one level while above the root; at the root the default handling finishes
        // with no result set, so the caller gets RESULT_CANCELED.
        if (mPath.size() > 1) {
            mPath.pop();
            showNode(mPath.peek());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The root holds only rooms, so it cannot be picked; nor can a move's source or moved nodes.
     */
    private boolean isPickable(long nodeId) {
        if (nodeId == 0 || nodeId == mSourceNodeId) {
            return false;
        }
        for (long id : mMovedNodeIds) {
            if (id == nodeId) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        // Only rooms and folders can be entered. The move's source can be entered though it cannot
        // be picked, so the user can reach its subfolders; moved nodes cannot be entered, which
        // keeps their own subtrees out of reach.
        if (!"file".equals(cursor.getString(1)) && (isPickable(id) || id == mSourceNodeId)) {
            mPath.push(id);
            showNode(id);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No file filter is applied here, and the sort comes from the app-wide globals.
        return new CursorLoader(this, Nodes.CONTENT_URI, Nodes.PROJECTION_ALL, "parent_id = ?",
                new String[]{String.valueOf(mPath.peek())},
                "type DESC, " + SearchFragment.getSortOrderString(
                        ((SdsApplication) getApplication()).getGlobals().getSortMethod()));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorAdapter) mListView.getAdapter()).swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) mListView.getAdapter()).swapCursor(null);
    }
}
