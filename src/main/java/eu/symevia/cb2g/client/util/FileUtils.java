package eu.symevia.cb2g.client.util;

import android.webkit.MimeTypeMap;

import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.SdsUtils;

/**
 * A helper class for various tasks with regard to file handling.
 *
 */
public class FileUtils {
    /**
     * Splits a file name into its name and extension (if any).<br>
     * If the file name contains no dot (.) or its last dot is the first or the last character, it is assumed, that
     * the file has no extension.
     *
     * @param fileName A file name.
     * @return If the specified file has a name and an extension, the returned string array contains two elements -
     * file name without extension and file extension.<br>
     * If the specified file does not have an extension, the returned string array contains the file name and {@code
     * null} (for the extension) instead; if the file name is {@code null}, both elements are {@code null}.
     */
    public static String[] getNameAndExtension(String fileName) {
        // Extension is lower-cased but the name keeps its case, e.g. "Report.PDF" gives {"Report",
        // "pdf"}.
        String name = null;
        String extension = null;

        if (fileName == null) {
            name = null;
            extension = null;
        } else {
            int lastDot = fileName.lastIndexOf(".");

            // A dot at index 0 or at the end means no extension: ".profile" gives {".profile",
            // null} and "file." gives {"file.", null}.
            if (lastDot == -1 || lastDot == 0 || lastDot == fileName.length() - 1) {
                name = fileName;
            } else {
                name = fileName.substring(0, lastDot);
                extension = fileName.substring(lastDot + 1, fileName.length()).toLowerCase();
            }
        }

        return new String[]{name, extension};
    }

    /**
     * Extracts a file extension from a file name; if the specified file name has no extension, {@code null} is
     * returned.
     *
     * @param fileName A file name.
     * @return The file extension. If the specified file name is {@code null} or has no extension, {@code null} is
     * returned.
     */
    public static String getExtensionFromName(String fileName) {
        // Hint: File endings must not start or end with a dot (.)!
        String extension = null;
        if (fileName != null) {
            int lastDot = fileName.lastIndexOf(".");
            // Same rule as getNameAndExtension: "a.tar.GZ" gives "gz", while ".hidden" and "name."
            // give null.
            if ((lastDot > 0) && (lastDot < fileName.length() - 1)) {
                extension = fileName.substring(lastDot + 1).toLowerCase();
            }
        }

        return extension;
    }

    /**
     * Returns the file extension that corresponds to the specified MIME type.
     *
     * @param mimeType A MIME type.
     * @return The extension that corresponds to the specified MIME type.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        // A null MIME type short-circuits to null, and that null is passed on by
        // getFileTypeFromMimeType.
        return (mimeType == null) ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * Returns the file type that corresponds to the specified file extension.
     *
     * @param extension A file extension.
     * @return If the specified file extension is supported, the according file type is returned; otherwise the method
     * returns {@code FileType.UNKNOWN}.
     */
    public static SdsConstants.FileType getFileTypeFromExtension(String extension) {
        // Lists are checked audio, then image, then video, so an extension in more than one list
        // gets the first matching type.
        for (String audioExtension : SdsConstants.SupportedFileExtensions.AUDIO) {
            if (SdsUtils.equals(audioExtension, extension)) {
                return SdsConstants.FileType.AUDIO;
            }
        }

        for (String imageExtension : SdsConstants.SupportedFileExtensions.IMAGE) {
            if (SdsUtils.equals(imageExtension, extension)) {
                return SdsConstants.FileType.IMAGE;
            }
        }

        for (String videoExtension : SdsConstants.SupportedFileExtensions.VIDEO) {
            if (SdsUtils.equals(videoExtension, extension)) {
                return SdsConstants.FileType.VIDEO;
            }
        }

        return SdsConstants.FileType.UNKNOWN;
    }

    /**
     * Maps a MIME type to an extension first, so the result depends on what the platform
     * MimeTypeMap knows for that type.
     */
    public static SdsConstants.FileType getFileTypeFromMimeType(String mimeType) {
        String extension = getExtensionFromMimeType(mimeType);
        return getFileTypeFromExtension(extension);
    }

    /**
     * Retrieves the file name from the specified file path (if possible).
     *
     * @param filePath A file path.
     * @return A file name, or {@code null} if the file path ends with a slash and thus contains no file name.
     */
    public static String getFileNameFromPath(String filePath) {
        // A null path throws NullPointerException. "/dir/file.txt" gives "file.txt", "name" gives
        // "name", and "dir/" gives null.
        int lastSlash = filePath.lastIndexOf("/");
        String name = null;

        if (lastSlash < 0) {
            // Found no slash which indicates filePath is a filename without path
            name = filePath;
        } else if (lastSlash < (filePath.length() - 1)) {
            name = filePath.substring(lastSlash + 1);
        }

        return name;
    }

    /**
     * Uses the same image list as getFileTypeFromExtension, so it agrees with a result of
     * FileType.IMAGE.
     */
    public static boolean isImage(String extension) {
        boolean result = false;

        for (String imageExtension : SdsConstants.SupportedFileExtensions.IMAGE) {
            if (SdsUtils.equals(imageExtension, extension)) {
                result = true;
                break;
            }
        }

        return result;
    }
}
