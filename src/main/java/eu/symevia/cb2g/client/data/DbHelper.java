/*
 * Creates, migrates and opens the app's SQLite database through Android's SQLiteOpenHelper
 * callbacks. A fresh database is built by create(), which runs the CREATE TABLE statements and
 * inserts the root node. update() then brings it up to DATABASE_VERSION: it finds methods marked
 * @DbUpdate by reflection and runs those in the version range, sorted by their order value. A
 * downgrade discards everything, dropping all tables and running the create-then-update path
 * again. Every open turns on foreign keys, which the ON DELETE CASCADE clauses of nodes,
 * node_permissions and downloads depend on.
 */
package eu.symevia.cb2g.client.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eu.symevia.cb2g.client.SdsConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DbHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = DbHelper.class.getSimpleName();

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "cb2g.db";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        create(db);
        // This runs the updates whose newVersion lies in (1, DATABASE_VERSION]; with
        // DATABASE_VERSION at 1 that range is empty and none run.
        update(db, 1, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        update(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All ten tables are dropped, so every stored row is lost. The schema is then rebuilt from
        // version 1 up to the lower newVersion; for example, a downgrade from 3 to 2 runs only the
        // updates whose newVersion is 2.
        clean(db);
        create(db);
        update(db, 1, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite leaves foreign key enforcement off per connection by default; without this call
        // the parent_id and _id references go unchecked and deleting a node cascades to nothing.
        db.setForeignKeyConstraintsEnabled(true);
    }

    private void clean(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS auth_data");
        db.execSQL("DROP TABLE IF EXISTS auth_token");
        db.execSQL("DROP TABLE IF EXISTS encryption_password");
        db.execSQL("DROP TABLE IF EXISTS nodes");
        db.execSQL("DROP TABLE IF EXISTS node_permissions");
        db.execSQL("DROP TABLE IF EXISTS downloads");
        db.execSQL("DROP TABLE IF EXISTS uploads");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS server_data");
        db.execSQL("DROP TABLE IF EXISTS banners");
    }

    private void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE auth_data (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user_name TEXT, " +
                "password TEXT, " +
                "method TEXT, " +
                "language TEXT" +
                ");");

        db.execSQL("CREATE TABLE auth_token (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "token TEXT" +
                ");");

        db.execSQL("CREATE TABLE encryption_password (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "password TEXT" +
                ");");

        // The self-reference on parent_id makes deletes cascade down the tree; download_status,
        // the share counts and the flags default to 0, so inserts may leave them out.
        db.execSQL("CREATE TABLE nodes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type TEXT, " +
                "name TEXT COLLATE LOCALIZED, " +
                "extension TEXT, " +
                "size INTEGER, " +
                "client_version INTEGER, " +
                "server_version INTEGER, " +
                "download_status INTEGER NOT NULL DEFAULT 0, " +
                "count_children INTEGER, " +
                "parent_id INTEGER REFERENCES nodes (_id) ON DELETE CASCADE, " +
                "parent_path TEXT, " +
                "hash TEXT, " +
                "created_at TEXT, " +
                "created_by TEXT, " +
                "changed_at TEXT, " +
                "changed_by TEXT, " +
                "classification INTEGER, " +
                "notes TEXT, " +
                "count_upload_shares INTEGER NOT NULL DEFAULT 0, " +
                "count_download_shares INTEGER NOT NULL DEFAULT 0, " +
                "is_encrypted INTEGER NOT NULL DEFAULT 0, " +
                "is_favorite INTEGER NOT NULL DEFAULT 0, " +
                "is_campaign INTEGER NOT NULL DEFAULT 0, " +
                "has_thumbnail INTEGER NOT NULL DEFAULT 0" +
                ");");

        // _id is both the key and a foreign key to nodes, which allows at most one permission row
        // per node and removes that row with the node.
        db.execSQL("CREATE TABLE node_permissions (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT REFERENCES nodes (_id) ON DELETE CASCADE, " +
                "manage INTEGER NOT NULL DEFAULT 0, " +
                "read_node INTEGER NOT NULL DEFAULT 0, " +
                "create_node INTEGER NOT NULL DEFAULT 0, " +
                "change_node INTEGER NOT NULL DEFAULT 0, " +
                "delete_node INTEGER NOT NULL DEFAULT 0, " +
                "manage_dl_share INTEGER NOT NULL DEFAULT 0, " +
                "manage_ul_share INTEGER NOT NULL DEFAULT 0, " +
                "read_recycle_bin INTEGER NOT NULL DEFAULT 0, " +
                "restore_recycle_bin INTEGER NOT NULL DEFAULT 0, " +
                "delete_recycle_bin INTEGER NOT NULL DEFAULT 0" +
                ");");

        // Keyed one row per node in the same way as node_permissions; created_at and status have
        // no default, so every insert must supply them.
        db.execSQL("CREATE TABLE downloads (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT REFERENCES nodes (_id) ON DELETE CASCADE, " +
                "created_at INTEGER NOT NULL, " +
                "status INTEGER NOT NULL, " +
                "bytes_read INTEGER, " +
                "bytes_total INTEGER, " +
                "error_code INTEGER, " +
                "is_pinned INTEGER NOT NULL DEFAULT 0" +
                ");");

        db.execSQL("CREATE TABLE uploads (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "parent_id INTEGER, " +
                "file_uri TEXT, " +
                "file_name TEXT, " +
                "classification INTEGER, " +
                "status INTEGER NOT NULL DEFAULT 0, " +
                "bytes_send INTEGER, " +
                "bytes_total INTEGER, " +
                "error_code INTEGER" +
                ");");

        db.execSQL("CREATE TABLE user (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "first_name TEXT, " +
                "last_name TEXT, " +
                "email TEXT, " +
                "needs_accept_eula INTEGER NOT NULL DEFAULT 0, " +
                "needs_change_user_name INTEGER NOT NULL DEFAULT 0, " +
                "needs_change_password INTEGER NOT NULL DEFAULT 0, " +
                "has_encryption_enabled INTEGER NOT NULL DEFAULT 0" +
                ");");

        db.execSQL("CREATE TABLE server_data (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "version TEXT, " +
                "auth_methods TEXT NOT NULL DEFAULT ''," +
                "allow_weak_passwords INTEGER NOT NULL DEFAULT 0, " +
                "eula_active INTEGER NOT NULL DEFAULT 0" +
                ");");

        db.execSQL("CREATE TABLE banners (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "extension TEXT, " +
                "size INTEGER, " +
                "link TEXT, " +
                "campaign_id INTEGER, " +
                "status INTEGER NOT NULL DEFAULT 0" +
                ");");

        // Root node that all other nodes hang from
        ContentValues values = new ContentValues();
        // The root gets a fixed _id from SdsConstants instead of an AUTOINCREMENT value, so other
        // code can address it by that constant; because the insert lives in create(),
        // onDowngrade's rebuild restores the root as well.
        values.put(DbContract.NodeEntry._ID, SdsConstants.NodeIds.ROOT);
        values.put(DbContract.NodeEntry.COLUMN_TYPE, SdsConstants.NodeTypes.ROOT);
        values.put(DbContract.NodeEntry.COLUMN_NAME,  "");
        values.put(DbContract.NodeEntry.COLUMN_EXTENSION,  "");
        values.put(DbContract.NodeEntry.COLUMN_PARENT_PATH,  "");
        values.put(DbContract.NodeEntry.COLUMN_COUNT_UPLOAD_SHARES, 0);
        values.put(DbContract.NodeEntry.COLUMN_COUNT_DOWNLOAD_SHARES, 0);
        db.insert(DbContract.NodeEntry.TABLE, null, values);
    }

    private void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArrayList<Method> updateMethods = new ArrayList<>();

        // getDeclaredMethods on the runtime class finds only methods declared directly on that
        // class, not inherited ones; each method found is later invoked with the database as its
        // single argument.
        for (Method method : this.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(DbUpdate.class)) {
                int newUpdateVersion = method.getAnnotation(DbUpdate.class).newVersion();

                // Selection looks only at newVersion and keeps old < newVersion <= target;
                // upgrading from 2 to 4 runs the methods marked 3 and 4.
                if (newUpdateVersion > oldVersion && newUpdateVersion <= newVersion) {
                    updateMethods.add(method);
                }
            }
        }

        // Methods are sorted by order alone, not by version, so order values must rise across
        // versions for migrations to run in version sequence. The sort is stable, so ties keep the
        // unspecified order returned by getDeclaredMethods.
        Collections.sort(updateMethods, new Comparator<Method>() {
            @Override
            public int compare(Method m1, Method m2) {
                int order1 = m1.getAnnotation(DbUpdate.class).order();
                int order2 = m2.getAnnotation(DbUpdate.class).order();

                return order1 - order2;
            }
        });

        for (Method method : updateMethods) {
            try {
                DbUpdate update = method.getAnnotation(DbUpdate.class);

                logStart(update.newVersion());
                // Any failure, including an exception thrown inside the method (which reflection
                // wraps), ends the loop, so the updates after it never run.
                method.invoke(this, db);
                logEnd(update.newVersion());
            } catch (Exception e) {
                // Thrown on, so the upgrade's transaction rolls back and the version stays.
                throw new IllegalStateException(e);
            }
        }
    }

    private void logStart(int version) {
        Log.i(LOG_TAG, String.format("Start update V%d.", version));
    }

    private void logEnd(int version) {
        Log.i(LOG_TAG, String.format("End update V%d.", version));
    }
}
