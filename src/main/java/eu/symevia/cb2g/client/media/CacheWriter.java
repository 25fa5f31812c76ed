/*
 * Stores downloaded file bytes under the app's private "downloads" directory, with each file named
 * after its node id, and writes them on a new background thread. After each write, the file's MD5
 * is checked against the "hash" column of the node row. A match marks the download finished in
 * both the Downloads and Nodes tables, then reads the media tags and sends them to PlayerService.
 * A mismatch or a write error deletes the file instead. Every method rebuilds the same path from
 * the Context's files directory, so writing, checking, deleting and tag reading all refer to one
 * file per node id.
 */
package eu.symevia.cb2g.client.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.SdsProviderContract.Downloads;
import eu.symevia.cb2g.client.data.SdsProviderContract.Nodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Handle thread based background operation on the /downloads dir */
public class CacheWriter {
    /**
     * The Context supplies the files directory, the content resolver for both tables, and the
     * means to start PlayerService.
     */
    public CacheWriter(Context context) {
        mContext = context;
    }

    /**
     * Writes the data which were read from the service to the given file name,
     * runs as background thread.
     *
     * @param nodeId
     *            file name
     * @param data
     *            data that were read from the service
     */
    public void writeToCache(final long nodeId, final byte[] data) {
        String path = mContext.getFilesDir().getAbsolutePath() + "/downloads";
        final File downloadDir = new File(path);
        final File file = new File(downloadDir, Long.toString(nodeId));
        // Null or empty data returns before any thread starts, so no file is created and no
        // database row changes.
        if (data == null || data.length == 0) {
            return;
        }
        // The byte count is recorded now and later stored as both bytes_read and bytes_total once
        // the hash matches.
        final long bytesTotal = data.length;

        Log.i(TAG, "write file " + nodeId);

        // The whole write, hash check, database update and service notification run on this one
        // thread, so the caller returns at once and gets no result or error back.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                OutputStream fOutput = null;
                try {
                    fOutput = new FileOutputStream(file.getAbsolutePath());
                    fOutput.write(data);
                    fOutput.close();
                    // The stream is closed before the check so that all bytes are on disk when the
                    // file is hashed.
                    checkFile(nodeId, file, bytesTotal);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write that failed partway left the stream open.
                    try {
                        if (fOutput != null) {
                            fOutput.close();
                        }
                    } catch (IOException ignored) {
                    }
                    // The log line shows whether removing the partial file worked; the database is
                    // not touched on this path.
                    Log.e(TAG, "failed to write " + nodeId + " ->" + (deleteFileFromCache(nodeId) ? "" : "not ") + "deleted");
                }
            }
        });
        t.start();

    }

    /**
     * Reads the expected hash from the Nodes row for this id and hands it, with the written file,
     * to compareMd5, which decides whether the file is kept.
     */
    private void checkFile(long nodeId, File file, long bytesTotal) {
        // compare MD5-hashes
        String md5fromDb = getMd5fromDb(nodeId);
        compareMd5(nodeId, file, md5fromDb, bytesTotal);

    }

    /**
     * Returns false when the file did not exist or could not be removed; callers only log the
     * result.
     */
    public boolean deleteFileFromCache(long nodeId) {
        String path = mContext.getFilesDir().getAbsolutePath() + "/downloads";
        File downloadDir = new File(path);
        File fileToDelete = new File(downloadDir, Long.toString(nodeId));
        return fileToDelete.delete();
    }

    /**
     * Returns null unless a Downloads row exists for the id, the file exists, and the retriever
     * accepts it as a data source.
     */
    public MetaTags fetchTags(long nodeId) {
        if (isInDB(nodeId)) {
            String path = mContext.getFilesDir().getAbsolutePath() + "/downloads";
            File downloadDir = new File(path);
            File file = new File(downloadDir, Long.toString(nodeId));
            if (file.exists()) {
                String absolutePath = file.getAbsolutePath();
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(absolutePath);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    try {
                        mmr.release();
                    } catch (IOException releaseFailure) {
                        Log.w(TAG, "release failed", releaseFailure);
                    }
                    return null;
                }
                MetaTags tags = new MetaTags();
                tags.title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                tags.artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags.album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags.picture = mmr.getEmbeddedPicture();

                String audio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                // Only the presence of these keys is used, not their values: any non-null string
                // sets the flag.
                tags.hasAudio = audio != null;
                String video = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                tags.hasVideo = video != null;
                Log.d(TAG, "title " + tags.title + " artist " + tags.artist);
                Log.d(TAG, "audio " + audio + " video " + video);


                try {
                    // Declared to throw since API 29; the retriever is done with either way.
                    mmr.release();
                } catch (IOException e) {
                    Log.w(TAG, "release failed", e);
                }
                return tags;
            }
        }
        return null;
    }

    /**
     * Does nothing when fetchTags returns null; otherwise the title, artist, album and embedded
     * picture go to PlayerService as extras keyed by name.
     */
    public void updateTags(long nodeId) {
        MetaTags tags = fetchTags(nodeId);
        if (tags != null) {
            Log.d(TAG, "inform service");
            Intent intent = new Intent(mContext, PlayerService.class);
            intent.setAction(PlayerService.EVENT_META_DATA);
            intent.putExtra("NODE_ID", nodeId);
            intent.putExtra("TITLE", tags.title);
            intent.putExtra("ARTIST", tags.artist);
            intent.putExtra("ALBUM", tags.album);
            intent.putExtra("PICTURE", tags.picture);

            mContext.startService(intent);
        }
    }

    /**
     * On a match, the status is written before updateTags runs, so the service is told about the
     * tags only after the download counts as finished.
     */
    private void compareMd5(long nodeId, File file, String md5FromDb, long bytesTotal) {
        boolean ok = MD5.checkMD5(md5FromDb, file);
        if (ok) {
            Log.v("MD5", "valid file " + nodeId);
            notifyStateCompleted(nodeId, bytesTotal);
            updateTags(nodeId);
        } else {
            Log.i(TAG, nodeId + " " + (deleteFileFromCache(nodeId) ? "" : "not ") + "deleted");
        }

    }

    /**
     * Stores the same values first by insert and then by update on the node's row. The time is in
     * whole seconds, so 5,432 ms becomes 5. The node row's download_status is then set to FINISHED
     * as well.
     */
    private void notifyStateCompleted(final long nodeId, long bytesTotal) {
        ContentValues values = new ContentValues();
        values.put("_id", nodeId);
        long now = System.currentTimeMillis() / 1000;
        values.put("created_at", now);
        values.put("status", SdsConstants.DownloadStatus.FINISHED);
        values.put("bytes_read", bytesTotal);
        values.put("bytes_total", bytesTotal);
        values.putNull("error_code");
        mContext.getContentResolver().insert(Downloads.CONTENT_URI, values);
        mContext.getContentResolver().update(Downloads.buildUri(nodeId), values, "_id", new String[] { String.valueOf(nodeId) });
        ContentValues update = new ContentValues();
        update.put("download_status", SdsConstants.DownloadStatus.FINISHED);
        mContext.getContentResolver().update(Nodes.buildUri(nodeId), update, "_id", new String[] { String.valueOf(nodeId) });
    }

    /**
     * Returns the first row's hash, or null when the query returns no cursor or no row; the cursor
     * is closed on both paths.
     */
    private String getMd5fromDb(long nodeId) {
        Cursor query = mContext.getContentResolver().query(Nodes.buildUri(nodeId), new String[] { "hash" }, null, null, null);
        if (query != null && query.moveToNext()) {
            String md5 = query.getString(0);
            query.close();
            return md5;
        }
        if (query != null) {
            query.close();
        }

        return null;
    }

    /**
     * True only if the Downloads query yields at least one row for the id.
     */
    private boolean isInDB(long nodeId) {
        Cursor query = mContext.getContentResolver().query(Downloads.buildUri(nodeId), Downloads.PROJECTION_ALL, null, null, null);
        if (query != null && query.moveToNext()) {
            query.close();
            return true;
        }
        if (query != null) {
            query.close();
        }
        return false;
    }

    private Context mContext;
    private static final String TAG = "CacheWriter";

}
