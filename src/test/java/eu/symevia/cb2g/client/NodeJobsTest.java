/*
 * Drives the folder screen end to end against the server held by Host: browsing, layout switching,
 * creating, renaming, copying, moving, deleting, sharing, details, search and the content
 * providers. Each test starts from a fresh login in setUp, and the host is closed in tearDown. The
 * static helpers names, list, waitFor and open read the visible adapter as a cursor and click rows
 * by name, and the other test classes import them. Actions on nodes go through act, which starts a
 * selection with a long click, adds further nodes with plain clicks and then calls the fragment's
 * action-item handler.
 */
package eu.symevia.cb2g.client;

import static eu.symevia.cb2g.client.Host.type;
import static eu.symevia.cb2g.client.LoginJobsTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import eu.symevia.cb2g.client.data.SdsProviderContract;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NodeJobsTest {

    private Host mHost;
    private DirectoryActivity mDirectory;

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        mDirectory = logIn(mHost, "alice@example.com", "Secret123");
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /** The names (with extension) that the folder list shows. */
    static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<>();
        // The null check runs on every pass, so an adapter that is not yet set gives an empty list
        // instead of an exception, which lets waitFor poll early.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor cursor = (Cursor) list.getAdapter().getItem(i);
            // Columns 2 and 3 are read as name and extension: name "plan" with extension "txt"
            // gives "plan.txt", and a null extension gives the bare name with no dot.
            names.add(cursor.getString(2) + (cursor.getString(3) != null ? "." + cursor.getString(3) : ""));
        }
        return names;
    }

    /** The list or the grid, whichever the folder list shows. */
    static AbsListView list(Activity activity) {
        View grid = activity.findViewById(R.id.grid);
        // The grid is used only if it exists and is visible; otherwise the list view is returned,
        // so callers keep working after the layout toggle.
        return (AbsListView) (grid != null && grid.getVisibility() == View.VISIBLE ? grid : activity.findViewById(R.id.list));
    }

    /** Waits until the list shows the name, and gives its position. */
    static int waitFor(Host host, Activity activity, String name) {
        host.waitUntil(() -> names(list(activity)).contains(name));
        // The lookup is repeated after the wait because the adapter may have changed between
        // polls; indexOf gives the first matching row.
        return names(list(activity)).indexOf(name);
    }

    static void open(Host host, Activity activity, String name) {
        int position = waitFor(host, activity, name);
        AbsListView list = list(activity);
        // A null view still fires the list's item-click listener, with the adapter's id for that
        // row, just as a tap would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private DirectoryFragment fragment() {
        return (DirectoryFragment) mDirectory.getSupportFragmentManager().findFragmentByTag("directory_fragment");
    }

    /** Checks the named nodes and picks an action of the selection. */
    private void act(int action, String... names) {
        for (int i = 0; i < names.length; i++) {
            int position = waitFor(mHost, mDirectory, names[i]);
            AbsListView list = list(mDirectory);
            // The first node gets a long click, which starts the selection; later nodes get plain
            // clicks, which then add to the selection instead of opening the node.
            if (i == 0) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
            } else {
                list.performItemClick(null, position, list.getAdapter().getItemId(position));
            }
        }
        // The action reaches the fragment directly through a fake menu item carrying the id, with
        // a null action mode.
        fragment().onActionItemClicked(null, new RoboMenuItem(action));
        // Lets the host run briefly so that the action's follow-up, such as a dialog or a started
        // activity, exists before the caller looks for it.
        mHost.runFor(50);
    }

    private void enterName(String name) {
        // Used for both the create and the rename dialogs: it fills the name field of the dialog
        // currently shown and confirms it.
        android.support.v7.app.AlertDialog dialog = mHost.dialog();
        ((TextView) dialog.findViewById(R.id.view_name)).setText(name);
        mHost.confirm();
    }

    @Test
    public void browseRoomsFoldersAndFiles() {
        waitFor(mHost, mDirectory, "Vault");
        open(mHost, mDirectory, "Projects");
        waitFor(mHost, mDirectory, "plan.txt");
        // The exact expected order puts the four folders first, alphabetically, and the file after
        // them.
        assertEquals(List.of("Docs", "Music", "Pictures", "Videos", "plan.txt"), names(list(mDirectory)));
        open(mHost, mDirectory, "Docs");
        waitFor(mHost, mDirectory, "readme.txt");
        // Back must return to the room and show its contents again.
        mDirectory.onBackPressed();
        waitFor(mHost, mDirectory, "Pictures");
    }

    @Test
    public void gridChosenInAFolderShowsOneFolderAtATimeOnBack() {
        open(mHost, mDirectory, "Projects");
        waitFor(mHost, mDirectory, "Music");
        // The grid is chosen while inside a folder; the checks below show that the choice holds
        // after going back.
        shadowOf(mDirectory).clickMenuItem(R.id.action_layout);
        open(mHost, mDirectory, "Music");
        waitFor(mHost, mDirectory, "first.mp3");
        mDirectory.onBackPressed();
        waitFor(mHost, mDirectory, "Music");
        // Only one folder view may remain in the content container after back, so the opened
        // folder's view must not be left stacked over its parent.
        assertEquals(1, ((android.view.ViewGroup) mDirectory.findViewById(R.id.container_content)).getChildCount());
        mDirectory.onBackPressed();
        waitFor(mHost, mDirectory, "Vault");
        // The layout chosen inside a folder still applies at the room level.
        assertTrue(list(mDirectory) instanceof android.widget.GridView);
    }

    @Test
    public void createRoomAndFolderRefusingBadNames() {
        waitFor(mHost, mDirectory, "Projects");
        // At the room level the button opens the name dialog directly; inside a room it opens the
        // create sheet used further down.
        mDirectory.findViewById(R.id.fab).performClick();
        android.support.v7.app.AlertDialog dialog = mHost.dialog();
        ((TextView) dialog.findViewById(R.id.view_name)).setText("CON");
        // The reserved name "CON" must keep the OK button disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextView) dialog.findViewById(R.id.view_name)).setText("a:b");
        // A name containing a colon must be refused as well.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        enterName("Reports");
        open(mHost, mDirectory, "Reports");

        mDirectory.findViewById(R.id.fab).performClick();
        // The sheet is added as a fragment after the click, so the host runs briefly before it is
        // looked up by tag.
        mHost.runFor(50);
        android.support.design.widget.BottomSheetDialogFragment create =
                (android.support.design.widget.BottomSheetDialogFragment) mDirectory.getSupportFragmentManager()
                        .findFragmentByTag("create_fragment");
        create.getDialog().findViewById(R.id.view_create_folder).performClick();
        enterName("2026");
        waitFor(mHost, mDirectory, "2026");
        // The folder must exist on the server, not only in the list.
        assertNotNull(mHost.server.findItem("2026"));
    }

    @Test
    public void renameAFolderAndAFile() {
        open(mHost, mDirectory, "Projects");
        act(R.id.action_edit, "Docs");
        enterName("Documents");
        waitFor(mHost, mDirectory, "Documents");
        act(R.id.action_edit, "plan.txt");
        // A file rename takes the full name, including the extension and here a space.
        enterName("plan B.txt");
        waitFor(mHost, mDirectory, "plan B.txt");
        assertNotNull(mHost.server.findItem("plan B.txt"));
    }

    private void pickTarget(String... path) {
        // The copy or move action starts the picker, and the path is opened step by step from the
        // room list.
        PickerActivity picker = mHost.next(PickerActivity.class);
        for (String name : path) {
            open(mHost, picker, name);
        }
        shadowOf(picker).clickMenuItem(R.id.action_pick);
        // Choosing the pick action must finish the picker.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the folder screen with
        // receiveResult, paired with the intent that started the picker.
        shadowOf(mDirectory).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    @Test
    public void copyAndMoveFilesIntoAPickedFolder() {
        open(mHost, mDirectory, "Projects");
        act(R.id.action_copy, "plan.txt");
        pickTarget("Projects", "Docs");
        // Three children in Docs means the copy arrived next to the entries that were already
        // there.
        mHost.waitUntil(() -> mHost.server.findItem("Docs").children.size() == 3);
        act(R.id.action_move, "plan.txt");
        pickTarget("Projects", "Music");
        mHost.waitUntil(() -> !names(list(mDirectory)).contains("plan.txt"));
        // After the move, Music holds three entries, the moved file among them.
        assertEquals(3, mHost.server.findItem("Music").children.size());
    }

    @Test
    public void deleteTwoNodes() {
        open(mHost, mDirectory, "Projects");
        // A file and a folder are selected together.
        act(R.id.action_delete, "plan.txt", "Music");
        // Nothing is deleted until the confirmation dialog is accepted.
        mHost.confirm();
        mHost.waitUntil(() -> !names(list(mDirectory)).contains("plan.txt") && !names(list(mDirectory)).contains("Music"));
        // first.mp3 lived inside Music, so its absence shows that the folder was deleted along
        // with its contents.
        assertNull(mHost.server.findItem("first.mp3"));
    }

    @Test
    public void shareADownloadLink() {
        open(mHost, mDirectory, "Projects");
        act(R.id.action_share, "plan.txt");
        // Accepts the share dialog; the link is created only after this.
        mHost.confirm();
        // A one-element array lets the lambda store the started intent, because a lambda can
        // capture only effectively final locals.
        Intent[] chooser = new Intent[1];
        mHost.waitUntil(() -> (chooser[0] = shadowOf(mHost.app).getNextStartedActivity()) != null);
        // The started activity is a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link must start with the configured server name followed by the public download
        // path; the failure message shows the link itself.
        assertTrue(link, link.startsWith(mHost.app.getSettings().getServerName() + "/#/public/shares-downloads/"));
        // Exactly one download share must exist on the server for the file.
        assertEquals(1, mHost.server.findItem("plan.txt").downloadShares);
    }

    @Test
    public void nodeDetailsShowNameAndSize() {
        open(mHost, mDirectory, "Projects");
        open(mHost, mDirectory, "Docs");
        int position = waitFor(mHost, mDirectory, "readme.txt");
        ListView list = (ListView) list(mDirectory);
        // Row views exist only after the list has laid out enough children; getChildAt counts
        // visible children, which matches adapter positions here only while the list is at the
        // top.
        mHost.waitUntil(() -> list.getChildCount() > position);
        list.getChildAt(position).findViewById(R.id.image_details).performClick();
        mHost.runFor(50);
        View details = ((android.support.v4.app.DialogFragment) mDirectory.getSupportFragmentManager()
                .findFragmentByTag("node_details_fragment")).getDialog().getWindow().getDecorView();
        assertEquals("readme.txt", ((TextView) details.findViewById(R.id.view_name_content)).getText().toString());
        // The expected size is made with the app's own formatter for 14 bytes, so the check
        // follows whatever format that method gives.
        assertEquals(SdsUtils.createReadableByteCountString(14),
                ((TextView) details.findViewById(R.id.view_size_content)).getText().toString());
    }

    @Test
    public void searchFindsFilesByNamePartUnderARoom() {
        open(mHost, mDirectory, "Projects");
        waitFor(mHost, mDirectory, "Docs");
        shadowOf(mDirectory).clickMenuItem(R.id.action_search);
        SearchActivity search = mHost.next(SearchActivity.class);
        // The search field sits inside the search screen's toolbar, and type fills it there.
        type(search.findViewById(R.id.toolbar), R.id.view_search_string, "not");
        // "not" is only part of the name "notes", so matching must work on parts of names.
        mHost.waitUntil(() -> names(list(search)).contains("notes"));
        type(search.findViewById(R.id.toolbar), R.id.view_search_string, "*.png");
        // The wildcard pattern must give exactly two hits, blue.png among them.
        mHost.waitUntil(() -> names(list(search)).size() == 2);
        assertTrue(names(list(search)).contains("blue.png"));
    }

    @Test
    public void searchFromTheRoomsLooksInEveryRoom() {
        waitFor(mHost, mDirectory, "Projects");
        shadowOf(mDirectory).clickMenuItem(R.id.action_search);
        SearchActivity search = mHost.next(SearchActivity.class);
        // Searching from the room list must still reach files stored inside rooms.
        type(search.findViewById(R.id.toolbar), R.id.view_search_string, "plan");
        mHost.waitUntil(() -> names(list(search)).contains("plan.txt"));
    }

    @Test
    public void filesProviderNamesAFileWithoutExtension() {
        open(mHost, mDirectory, "Projects");
        open(mHost, mDirectory, "Docs");
        int position = waitFor(mHost, mDirectory, "notes");
        // The Downloads URI is built from the row's adapter id; the provider must report the bare
        // name, with no trailing dot, for a file without extension.
        try (Cursor cursor = mHost.app.getContentResolver().query(eu.symevia.cb2g.client.data.FilesProviderContract.Downloads
                .buildUri(list(mDirectory).getAdapter().getItemId(position)), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("notes", cursor.getString(cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
        }
        // A failed thumbnail of a file without extension still shows in the list.
        android.content.ContentValues failed = new android.content.ContentValues();
        failed.put("has_thumbnail", -1);
        mHost.app.getContentResolver().update(SdsProviderContract.Nodes.buildUri(
                list(mDirectory).getAdapter().getItemId(position)), failed, null, null);
        // Gives the list time to reload after the update before it is checked.
        mHost.runFor(200);
        assertTrue(names(list(mDirectory)).contains("notes"));
    }

    @Test
    public void folderWithAWholePageOfHiddenNodesShowsTheNodesAfterIt() {
        StubServer.Item docs = mHost.server.findItem("Docs");
        // The inclusive bound adds 251 files: 250 PNGs that carry a notes value, then last.txt
        // with none; their ids start at 100000, away from the existing nodes.
        for (int i = 0; i <= 250; i++) {
            StubServer.Item item = new StubServer.Item();
            item.id = 100000 + i;
            item.type = "file";
            item.name = i < 250 ? "banner" + i + ".png" : "last.txt";
            item.notes = i < 250 ? "banner" : null;
            item.parent = docs;
            item.createdAt = docs.createdAt;
            item.updatedAt = docs.updatedAt;
            docs.children.add(item);
        }
        open(mHost, mDirectory, "Projects");
        open(mHost, mDirectory, "Docs");
        // The test passes only if the node that follows the whole page of filler files is still
        // loaded and shown.
        waitFor(mHost, mDirectory, "last.txt");
    }

    @Test
    public void providerServesTheSyncedNodesUnderTheirTables() {
        waitFor(mHost, mDirectory, "Projects");
        try (Cursor cursor = mHost.app.getContentResolver().query(SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_ALL, "parent_id = ?", new String[]{"0"}, null)) {
            // Exactly three synced rows must carry parent_id 0.
            assertEquals(3, cursor.getCount());
        }
        try (Cursor cursor = mHost.app.getContentResolver().query(SdsProviderContract.NodesNodePermissions.CONTENT_URI,
                SdsProviderContract.NodesNodePermissions.PROJECTION_ALL, null, null, null)) {
            // The joined node-permission view must hold at least three rows.
            assertTrue(cursor.getCount() >= 3);
            // The joined rows are told of a change of their nodes.
            boolean[] changed = new boolean[1];
            // With a null handler, onChange runs on the thread that sends the notification; the
            // array carries the flag out of the anonymous class.
            cursor.registerContentObserver(new android.database.ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("name", "Plans");
            // The rename goes through the plain Nodes URI, yet the observer on the joined cursor
            // must still hear of it.
            mHost.app.getContentResolver().update(SdsProviderContract.Nodes.buildUri(
                    mHost.server.findItem("Projects").id), values, null, null);
            mHost.waitUntil(() -> changed[0]);
        }
    }
}
