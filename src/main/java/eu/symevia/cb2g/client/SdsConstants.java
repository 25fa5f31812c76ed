/*
 * Holds constants and small enums shared across the client: millisecond time units, decimal size
 * units, date patterns, the folder names created by SdsApplication.initFileSystem, lowercase
 * file-extension lists, integer status codes and string values for node types, auth methods and
 * conflict handling. Some lists are used by shown code: FilePaths by initFileSystem, NodeIds.ROOT
 * by removeNodeData, and SortMethod names by SdsGlobals when it parses a resource string.
 */
package eu.symevia.cb2g.client;

public class SdsConstants {

    public static final long SECOND = 1000;
    /**
     * In milliseconds: MINUTE = 60,000 and HOUR = 3,600,000. Both are computed in int and fit
     * before widening to long.
     */
    public static final long MINUTE = 1000 * 60;
    public static final long HOUR = 1000 * 60 * 60;

    /**
     * These are decimal units: MB is 1,000,000 bytes, not 1,048,576. GB (1,000,000,000) still fits
     * in int arithmetic.
     */
    public static final long KB = 1000;
    public static final long MB = 1000 * 1000;
    public static final long GB = 1000 * 1000 * 1000;

    public static final String DATE_FORMAT_VIEW_SHORT = "d. MMM yyyy";
    public static final String DATE_FORMAT_VIEW_LONG = "d. MMM yyyy, HH:mm";
    /**
     * No time zone or milliseconds. The quoted 'T' is a literal separator.
     */
    public static final String DATE_FORMAT_DB = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Hyphens and an underscore replace colons and spaces, so the result can be used in a file
     * name.
     */
    public static final String DATE_FORMAT_FILE = "yyyy-MM-dd_HH-mm-ss";

    public static final String BANNER_SUFFIX_WIDE = "_wide";

    /**
     * The signature permission of the manifest that a sender of the app's events must hold.
     */
    public static final String PERMISSION_EVENTS = BuildConfig.APPLICATION_ID + ".permission.EVENTS";

    /**
     * Each name is a single folder level created with mkdir directly under the app's files
     * directory.
     */
    public interface FilePaths {
        String DOWNLOADS = "downloads";
        String UPLOADS = "uploads";
        String IMAGES = "images";
        String THUMBNAILS = "thumbnails";
        String BANNERS = "banners";
    }

    /**
     * Shorter lists than FileExtensions, but not strict subsets: VIDEO includes 3gp, which
     * FileExtensions.VIDEO lacks. Entries are lowercase with no leading dot.
     */
    public interface SupportedFileExtensions {
        String[] AUDIO = new String[]{
                "aac",
                "m4a",
                "mp3",
                "ogg",
                "wav"
        };

        String[] IMAGE = new String[]{
                "bmp",
                "gif",
                "jpeg",
                "jpg",
                "png"
        };

        String[] VIDEO = new String[]{
                "3gp",
                "m4v",
                "mkv",
                "mov",
                "mp4",
                "webm"
        };
    }

    /**
     * "ogg" appears in both AUDIO and VIDEO, so a lookup that stops at the first match depends on
     * which list is checked first.
     */
    public interface FileExtensions {
        String[] AUDIO = {
                "aac",
                "m4a",
                "mid",
                "midi",
                "mp3",
                "mpa",
                "ogg",
                "voc",
                "wav",
                "wma"
        };

        String[] IMAGE = {
                "bmp",
                "gif",
                "jpg",
                "jpeg",
                "png",
                "psd",
                "tif",
                "tiff",
                "xcf"
        };

        String[] EXCEL = {
                "xls",
                "xlsm",
                "xlsx"
        };

        String[] PDF = {
                "pdf"
        };

        String[] POWERPOINT = {
                "ppt",
                "pptm",
                "pptx"
        };

        String[] TEXT = {
                "txt"
        };
        String[] VIDEO = {
                "avi",
                "flv",
                "m4v",
                "mkv",
                "mp4",
                "mov",
                "mpg",
                "ogg",
                "vob",
                "webm",
                "wmv"
        };

        String[] WORD = {
                "doc",
                "docm",
                "docx"
        };
    }

    public interface FileCategories {
        /**
         * Exactly the union of EXCEL, PDF, POWERPOINT, TEXT and WORD. "txt" is therefore both a
         * DOCUMENT and a TEXT entry.
         */
        String[] DOCUMENT = {
                "doc",
                "docm",
                "docx",
                "pdf",
                "ppt",
                "pptm",
                "pptx",
                "txt",
                "xls",
                "xlsm",
                "xlsx"
        };
        String[] AUDIO = {
                "aac",
                "m4a",
                "mid",
                "midi",
                "mp3",
                "mpa",
                "ogg",
                "voc",
                "wav",
                "wma"
        };
        String[] IMAGE = {
                "bmp",
                "gif",
                "jpg",
                "jpeg",
                "png",
                "psd",
                "tif",
                "tiff",
                "xcf"
        };
        String[] TEXT = {
                "txt"
        };
        String[] VIDEO = {
                "avi",
                "flv",
                "m4v",
                "mkv",
                "mp4",
                "mov",
                "mpg",
                "ogg",
                "vob",
                "webm",
                "wmv"
        };
    }

    public enum FileType {
        AUDIO, IMAGE, TEXT, VIDEO, UNKNOWN
    }

    /**
     * CORRUPTED_IMAGE is negative, separate from the 0 used for an image that simply has no
     * thumbnail.
     */
    public interface ThumbnailStatus {
        int HAS_NO_THUMBNAIL = 0;
        int HAS_THUMBNAIL = 1;
        int CORRUPTED_IMAGE = -1;
    }

    /**
     * Codes 0 to 6 match UploadStatus one for one. CORRUPT (7) exists only for downloads.
     */
    public interface DownloadStatus {
        int NONE = 0;
        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;
        int CANCELED = 4;
        int FINISHED = 5;
        int FAILED = 6;
        int CORRUPT = 7;
    }

    public interface UploadStatus {
        int NONE = 0;
        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;
        int CANCELED = 4;
        int FINISHED = 5;
        int FAILED = 6;
    }

    public enum LayoutType {
        LIST, GRID
    }

    /**
     * SdsGlobals matches the upper-cased resource string against these names, so renaming a
     * constant changes which resource values are recognised.
     */
    public enum SortMethod {
        NAME,
        EXTENSION,
        LAST_MODIFIED,
        SIZE_USED
    }

    public enum FileFilter {
        NONE,
        AUDIO,
        DOCUMENT,
        IMAGE,
        VIDEO
    }

    public interface ResolutionStrategy {
        String FAIL = "fail";
        String AUTO_RENAME = "autorename";
        String OVERWRITE = "overwrite";
    }

    public interface SystemConfigs {
        String ALLOW_WEAK_PASSWORDS = "allow_system_global_weak_password";
        String EULA_ACTIVE = "eula_active";
    }

    public interface WebUiPaths {
        String SHARE_DOWNLOAD_LINK = "/#/public/shares-downloads";
    }

    public enum CameraUploadItems {
        ALL,
        PHOTOS
    }

    public interface JobIds {
        int CAMERA_OBSERVER = 1;
    }

    public interface NotificationIds {
        int UPLOAD_NOTIFIER = 1;
        int CAMERA_UPLOAD_NOTIFIER = 2;
        int DOCUMENT_PROVIDER_NOTIFIER = 3;
        int AUDIO_PLAYER_NOTIFIER = 4;
    }

    public interface AuthMethods {
        String AD = "active_directory";
        String RADIUS = "radius";
        String SQL = "sql";
    }

    public interface Gender {
        String MALE = "m";
        String FEMALE = "f";
        String NEUTRAL = "n";
    }

    public interface NodeIds {
        /**
         * removeNodeData keeps the node row with this id while deleting every other node.
         */
        long ROOT = 0;
    }

    public interface NodeTypes {
        String FILE = "file";
        String FOLDER = "folder";
        String ROOM = "room";
        String ROOT = "root";
    }

    public interface NodeClassification {
        int PUBLIC = 1;
        int INTERNAL = 2;
        int CONFIDENTIAL = 3;
        int STRICTLY_CONFIDENTIAL = 4;
    }

    public interface CB2GNodeTypes {
        String BANNER = "banner";
        String COUPON = "coupon";
        String CAMPAIGN = "campaign";
    }

}
