/*
 * Names the ten SQLite tables and their columns as string constants, one nested class per table,
 * matching the CREATE TABLE statements in DbHelper. Each nested class gets _ID ("_id") from
 * BaseColumns and offers PROJECTION_ALL, which lists _ID followed by every column the class
 * declares, in declaration order. Queries read cursor columns by position within the projection
 * they pass, so the order of a projection array, not the table's own column order, decides which
 * index holds which value. Renaming a constant means renaming it in DbHelper's SQL as well,
 * because the two are not linked by code.
 */
package eu.symevia.cb2g.client.data;

import android.provider.BaseColumns;

/**
 * Holds only nested constant classes; the private constructor keeps it from being instantiated.
 */
public class DbContract {
    private DbContract() {
    }

    /**
     * Rows of the banners table; status is NOT NULL with default 0 in the schema, so an insert may
     * leave it out.
     */
    public static class BannerEntry implements BaseColumns {
        public static final String TABLE = "banners";

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EXTENSION = "extension";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_LINK = "link";
        public static final String COLUMN_CAMPAIGN_ID = "campaign_id";
        public static final String COLUMN_STATUS = "status";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_NAME,
                COLUMN_EXTENSION,
                COLUMN_SIZE,
                COLUMN_LINK,
                COLUMN_CAMPAIGN_ID,
                COLUMN_STATUS};

        /**
         * The protected constructors on the entry classes let them be subclassed, while instances
         * can only be made from this package or a subclass.
         */
        protected BannerEntry() {
        }
    }

    /**
     * Table with one password column besides _id; nothing in the schema limits it to a single row.
     */
    public static class EncryptionPasswordEntry implements BaseColumns {
        public static final String TABLE = "encryption_password";

        public static final String COLUMN_PASSWORD = "password";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_PASSWORD
        };

        protected EncryptionPasswordEntry() {
        }
    }

    /**
     * The four needs_ and has_ columns are INTEGER NOT NULL with default 0 in the schema, so a row
     * inserted with only names and email reads 0 for each of them.
     */
    public static class UserEntry implements BaseColumns {
        public static final String TABLE = "user";

        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_NEEDS_ACCEPT_EULA = "needs_accept_eula";
        public static final String COLUMN_NEEDS_CHANGE_USER_NAME = "needs_change_user_name";
        public static final String COLUMN_NEEDS_CHANGE_PASSWORD = "needs_change_password";
        public static final String COLUMN_HAS_ENCRYPTION_ENABLED = "has_encryption_enabled";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_FIRST_NAME,
                COLUMN_LAST_NAME,
                COLUMN_EMAIL,
                COLUMN_NEEDS_ACCEPT_EULA,
                COLUMN_NEEDS_CHANGE_USER_NAME,
                COLUMN_NEEDS_CHANGE_PASSWORD,
                COLUMN_HAS_ENCRYPTION_ENABLED
        };

        protected UserEntry() {
        }
    }

    /**
     * A downloads row shares its _id with a nodes row: the schema makes _id a foreign key to nodes
     * with ON DELETE CASCADE, so deleting the node removes its download record once foreign keys
     * are on.
     */
    public static class DownloadEntry implements BaseColumns {
        public static final String TABLE = "downloads";

        /**
         * created_at here is INTEGER NOT NULL, while nodes.created_at is TEXT; created_at and
         * status have no default, so an insert that omits either of them fails.
         */
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_BYTES_READ = "bytes_read";
        public static final String COLUMN_BYTES_TOTAL = "bytes_total";
        public static final String COLUMN_ERROR_CODE = "error_code";
        public static final String COLUMN_IS_PINNED = "is_pinned";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_CREATED_AT,
                COLUMN_STATUS,
                COLUMN_BYTES_READ,
                COLUMN_BYTES_TOTAL,
                COLUMN_ERROR_CODE,
                COLUMN_IS_PINNED
        };

        protected DownloadEntry() {
        }
    }

    /**
     * Unlike downloads, parent_id in uploads has no foreign key, so upload rows stay when the node
     * they point to is deleted.
     */
    public static class UploadEntry implements BaseColumns {
        public static final String TABLE = "uploads";

        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_FILE_URI = "file_uri";
        public static final String COLUMN_FILE_NAME = "file_name";
        public static final String COLUMN_CLASSIFICATION = "classification";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_BYTES_SEND = "bytes_send";
        public static final String COLUMN_BYTES_TOTAL = "bytes_total";
        public static final String COLUMN_ERROR_CODE = "error_code";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_PARENT_ID,
                COLUMN_FILE_URI,
                COLUMN_FILE_NAME,
                COLUMN_CLASSIFICATION,
                COLUMN_STATUS,
                COLUMN_BYTES_SEND,
                COLUMN_BYTES_TOTAL,
                COLUMN_ERROR_CODE
        };

        protected UploadEntry() {
        }
    }

    /**
     * Each row's _id references nodes (_id) with ON DELETE CASCADE, so a permission row belongs to
     * exactly one node and is deleted with it.
     */
    public static class NodePermissionEntry implements BaseColumns {
        public static final String TABLE = "node_permissions";

        public static final String COLUMN_MANAGE = "manage";
        public static final String COLUMN_READ_NODE = "read_node";
        public static final String COLUMN_CREATE_NODE = "create_node";
        public static final String COLUMN_CHANGE_NODE = "change_node";
        public static final String COLUMN_DELETE_NODE = "delete_node";
        public static final String COLUMN_MANAGE_UL_SHARE = "manage_ul_share";
        public static final String COLUMN_MANAGE_DL_SHARE = "manage_dl_share";
        public static final String COLUMN_READ_RECYCLE_BIN = "read_recycle_bin";
        public static final String COLUMN_RESTORE_RECYCLE_BIN = "restore_recycle_bin";
        public static final String COLUMN_DELETE_RECYCLE_BIN = "delete_recycle_bin";

        /**
         * The schema declares manage_dl_share before manage_ul_share, but this projection lists
         * the upload column first; cursor indices follow this array, so index 6 is manage_ul_share
         * and index 7 is manage_dl_share.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_MANAGE,
                COLUMN_READ_NODE,
                COLUMN_CREATE_NODE,
                COLUMN_CHANGE_NODE,
                COLUMN_DELETE_NODE,
                COLUMN_MANAGE_UL_SHARE,
                COLUMN_MANAGE_DL_SHARE,
                COLUMN_READ_RECYCLE_BIN,
                COLUMN_RESTORE_RECYCLE_BIN,
                COLUMN_DELETE_RECYCLE_BIN
        };

        protected NodePermissionEntry() {
        }
    }

    /**
     * Nodes form a tree: parent_id references nodes (_id) with ON DELETE CASCADE, so deleting one
     * node deletes its whole subtree once foreign keys are enabled. DbHelper inserts the root row
     * when it creates the schema.
     */
    public static class NodeEntry implements BaseColumns {
        public static final String TABLE = "nodes";

        public static final String COLUMN_TYPE = "type";
        /**
         * name uses COLLATE LOCALIZED in the schema, so ORDER BY name sorts by the device locale
         * rather than by raw bytes.
         */
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EXTENSION = "extension";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_CLIENT_VERSION = "client_version";
        public static final String COLUMN_SERVER_VERSION = "server_version";
        public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
        public static final String COLUMN_COUNT_CHILDREN = "count_children";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_PARENT_PATH = "parent_path";
        public static final String COLUMN_HASH = "hash";
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_CREATED_BY = "created_by";
        public static final String COLUMN_CHANGED_AT = "changed_at";
        public static final String COLUMN_CHANGED_BY = "changed_by";
        public static final String COLUMN_CLASSIFICATION = "classification";
        public static final String COLUMN_NOTES = "notes";
        public static final String COLUMN_COUNT_UPLOAD_SHARES = "count_upload_shares";
        public static final String COLUMN_COUNT_DOWNLOAD_SHARES = "count_download_shares";
        public static final String COLUMN_IS_ENCRYPTED = "is_encrypted";
        public static final String COLUMN_IS_FAVORITE = "is_favorite";
        public static final String COLUMN_IS_CAMPAIGN = "is_campaign";
        public static final String COLUMN_HAS_THUMBNAIL = "has_thumbnail";

        /**
         * Each column's cursor index equals its position here, from _ID at 0 up to
         * COLUMN_HAS_THUMBNAIL at 23.
         */
        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_TYPE,
                COLUMN_NAME,
                COLUMN_EXTENSION,
                COLUMN_SIZE,
                COLUMN_CLIENT_VERSION,
                COLUMN_SERVER_VERSION,
                COLUMN_DOWNLOAD_STATUS,
                COLUMN_COUNT_CHILDREN,
                COLUMN_PARENT_ID,
                COLUMN_PARENT_PATH,
                COLUMN_HASH,
                COLUMN_CREATED_AT,
                COLUMN_CREATED_BY,
                COLUMN_CHANGED_AT,
                COLUMN_CHANGED_BY,
                COLUMN_CLASSIFICATION,
                COLUMN_NOTES,
                COLUMN_COUNT_UPLOAD_SHARES,
                COLUMN_COUNT_DOWNLOAD_SHARES,
                COLUMN_IS_ENCRYPTED,
                COLUMN_IS_FAVORITE,
                COLUMN_IS_CAMPAIGN,
                COLUMN_HAS_THUMBNAIL
        };

        /**
         * FilesProvider queries with this projection and reads name, extension and size by the
         * fixed indices 2, 3 and 4; inserting or reordering entries ahead of COLUMN_SIZE shifts
         * those indices and breaks its reads.
         */
        public static final String[] PROJECTION_BASIC = {
                _ID,
                COLUMN_TYPE,
                COLUMN_NAME,
                COLUMN_EXTENSION,
                COLUMN_SIZE,
                COLUMN_CLIENT_VERSION,
                COLUMN_SERVER_VERSION,
                COLUMN_PARENT_ID,
                COLUMN_PARENT_PATH,
                COLUMN_IS_ENCRYPTED
        };

        protected NodeEntry() {
        }
    }

    /**
     * Table holding a token string beside _id; the schema sets no uniqueness, so the number of
     * rows is up to the callers.
     */
    public static class AuthTokenEntry implements BaseColumns {
        public static final String TABLE = "auth_token";

        public static final String COLUMN_TOKEN = "token";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_TOKEN
        };

        protected AuthTokenEntry() {
        }
    }

    /**
     * All four auth_data columns are plain TEXT with no NOT NULL and no defaults, so any of them
     * may read back as null.
     */
    public static class AuthDataEntry implements BaseColumns {
        public static final String TABLE = "auth_data";

        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_PASSWORD = "password";
        public static final String COLUMN_METHOD = "method";
        public static final String COLUMN_LANGUAGE = "language";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_USER_NAME,
                COLUMN_PASSWORD,
                COLUMN_METHOD,
                COLUMN_LANGUAGE
        };

        protected AuthDataEntry() {
        }
    }

    /**
     * auth_methods is TEXT NOT NULL with default '' in the schema, so it is never null when read
     * back; both flags default to 0.
     */
    public static class ServerDataEntry implements BaseColumns {
        public static final String TABLE = "server_data";

        public static final String COLUMN_VERSION = "version";
        public static final String COLUMN_AUTH_METHODS = "auth_methods";
        public static final String COLUMN_ALLOW_WEAK_PASSWORDS = "allow_weak_passwords";
        public static final String COLUMN_EULA_ACTIVE = "eula_active";

        public static final String[] PROJECTION_ALL = {
                _ID,
                COLUMN_VERSION,
                COLUMN_AUTH_METHODS,
                COLUMN_ALLOW_WEAK_PASSWORDS,
                COLUMN_EULA_ACTIVE
        };

        protected ServerDataEntry() {
        }
    }
}
