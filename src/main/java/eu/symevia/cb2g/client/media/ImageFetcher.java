/*
 * Shows images of storage nodes in ImageViews, taking each from a memory cache, from a scaled copy
 * in app files, or from a fresh download that is decrypted as it streams when the node is flagged
 * encrypted. fetchImage either sets a cached drawable at once or puts an AsyncDrawable in the view
 * that links it to a background ImageFetcherTask. That link lets a later request for the same view
 * cancel older work, and lets a finished task check that it still owns the view. The task fetches
 * keys from the server when needed, streams, decrypts and scales the file, writes two copies, and
 * records download state through the content resolver. Results reach the caller through Callback,
 * with failures carried as response codes.
 */
package eu.symevia.cb2g.client.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.SdsProviderContract.Downloads;
import eu.symevia.cb2g.client.data.SdsProviderContract.Nodes;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.client.util.ImageUtils;
import eu.symevia.cb2g.crypto.CryptoException;
import eu.symevia.cb2g.crypto.CryptoUtils;
import eu.symevia.cb2g.crypto.CryptoWrapper;
import eu.symevia.cb2g.crypto.model.EncryptedDataContainer;
import eu.symevia.cb2g.crypto.model.EncryptedFileKey;
import eu.symevia.cb2g.crypto.model.PlainFileKey;
import eu.symevia.cb2g.crypto.model.UserKeyPair;
import eu.symevia.cb2g.crypto.model.UserPrivateKey;
import eu.symevia.cb2g.crypto.model.UserPublicKey;
import eu.symevia.cb2g.rest.SdsResponse;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.FileKeyContainer;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Loads images (client crypto is supported).
 */
public class ImageFetcher {

    private static final String LOG_TAG = ImageFetcher.class.getSimpleName();

    /**
     * Passed as the quality argument to Bitmap.compress in writeBitmap; the PNG format ignores it
     * and only JPEG output uses it.
     */
    private static final int IMAGE_QUALITY = 50;

    private SdsApplication mApplication;

    private SdsService mService;

    /**
     * Drawables keyed by node id; fetchImage reads from it on the calling thread and
     * doInBackground fills it after each successful load.
     */
    private MemCache mImageMemCache;

    /**
     * Handed to ImageUtils.getScaledDownBitmap with every downloaded file, so each cached bitmap
     * is scaled by the same bound.
     */
    private int mLongest;

    public ImageFetcher(SdsApplication application, int longest) {
        mApplication = application;
        mService = application.getSdsService();
        mLongest = longest;

        mImageMemCache = new MemCache();
    }

    /**
     * A memory-cache hit sets the drawable straight away, with no task and no callback. On a miss,
     * the view's older work is cancelled first, then the AsyncDrawable placeholder is set before
     * execute(). onPostExecute compares the task against the view's current drawable, so that
     * drawable must be in place before the task can finish.
     */
    public void fetchImage(Callback callback, ImageView view, long id) {
        final BitmapDrawable value = mImageMemCache.getBitmapFromMemCache(id);

        if (value != null) {
            view.setImageDrawable(value);
        } else {
            cancelPotentialWork(view, id);
            final ImageFetcherTask task = new ImageFetcherTask(callback, view, id);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(task);
            view.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Does nothing when the view's drawable is not an AsyncDrawable, or when its task has already
     * been collected.
     */
    public void cancelWork(ImageView view) {
        final ImageFetcherTask task = getImageFetcherTask(view);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Returns true when there was no task or the old task was cancelled, and false when the
     * running task already loads this id and is left to finish. For example, a view recycled from
     * node 7 to node 9 cancels the node 7 task, while a second request for node 7 keeps it
     * running.
     */
    private boolean cancelPotentialWork(ImageView imageView, long id) {
        boolean canceled = true;

        final ImageFetcherTask task = getImageFetcherTask(imageView);
        if (task != null) {
            final long taskId = task.getNodeId();
            // If another ID was already set cancel the old work of the task
            if (taskId == 0 || taskId != id) {
                canceled = task.cancel(true);
            } else {
                canceled = false;
            }
        }

        return canceled;
    }

    /** Get the {@link ImageFetcherTask} from the {@link ImageView} if available. */
    private static ImageFetcherTask getImageFetcherTask(ImageView imageView) {
        ImageFetcherTask task = null;

        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                task = asyncDrawable.getLoadImageTask();
            }
        }

        return task;
    }

    /** A {@link BitmapDrawable} that holds a reference to a {@link ImageFetcherTask}. */
    private static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<ImageFetcherTask> loadImageTaskWeakReference;

        public AsyncDrawable(ImageFetcherTask loadImageTask) {
            this.loadImageTaskWeakReference = new WeakReference<>(loadImageTask);
        }

        public ImageFetcherTask getLoadImageTask() {
            return loadImageTaskWeakReference.get();
        }

    }

    /**
     * Runs the cache-or-download work off the main thread and hands back an SdsResponse. Its data
     * is a BitmapDrawable on success, and its code is the failure code otherwise.
     */
    private class ImageFetcherTask extends AsyncTask<Void, Void, SdsResponse> {

        /**
         * Size of the read buffer, and so of each ciphertext block passed to the decryptor;
         * decryptBlock trims shorter reads to their length.
         */
        private static final int BLOCK_SIZE = 2048;

        /**
         * Held weakly so that a pending task does not keep a discarded view alive; onPostExecute
         * skips the view if it is gone.
         */
        private final WeakReference<ImageView> mImageViewWeakReference;

        private final long mNodeId;

        private final Callback mCallback;

        public ImageFetcherTask(Callback callback, ImageView imageView, long nodeId) {
            mCallback = callback;
            mImageViewWeakReference = new WeakReference<>(imageView);
            mNodeId = nodeId;
        }

        public long getNodeId() {
            return mNodeId;
        }

        /**
         * A file in the images folder is decoded directly. Anything else is downloaded, which also
         * writes that file for later calls. Any DownloadException becomes a response that holds
         * only its code, and the message text is dropped. The memory cache is filled here on the
         * background thread.
         */
        @Override
        protected SdsResponse doInBackground(Void... params) {
            Bitmap bitmap;

            try {
                if (checkIsImageInCache(mNodeId)) {
                    bitmap = getImageFromCache(mNodeId);
                } else {
                    bitmap = downloadImage(mNodeId);
                }
            } catch (DownloadException e) {
                return new SdsResponse(e.getCode());
            }

            BitmapDrawable drawable = new BitmapDrawable(null, bitmap);

            if (mImageMemCache != null) {
                mImageMemCache.addBitmapToMemoryCache(mNodeId, drawable);
            }

            return new SdsResponse(SdsResponseCode.SUCCESS, drawable);
        }

        /**
         * AsyncTask calls onCancelled instead of this method once cancel has been called, so the
         * callback is not reached for cancelled tasks. The drawable is set only if the view's
         * current AsyncDrawable still points to this task. That way a view reused for another node
         * never shows this node's image.
         */
        @Override
        protected void onPostExecute(SdsResponse response) {
            if (!isCancelled() && response.wasSuccessful()) {
                final ImageView imageView = mImageViewWeakReference.get();
                final ImageFetcherTask imageFetcherTask = getImageFetcherTask(imageView);
                if (this == imageFetcherTask && imageView != null) {
                    final Drawable drawable = (Drawable) response.getData();
                    imageView.setImageDrawable(drawable);
                }
            }

            if (response.wasSuccessful()) {
                mCallback.onImageFetchCompleted();
            } else {
                mCallback.onImageFetchFailed(response.getCode());
            }
        }

        /**
         * The images folder under the app files directory holds one scaled image per node, named
         * by the node id, as written by writeBitmap.
         */
        private boolean checkIsImageInCache(long nodeId) {
            File file = new File(mApplication.getFilesDir().getAbsolutePath() + "/images");
            File destFile = new File(file, Long.toString(mNodeId));
            return destFile.exists();
        }

        /**
         * BitmapFactory.decodeFile returns null when the file cannot be decoded.
         */
        private Bitmap getImageFromCache(long nodeId) {
            File file = new File(mApplication.getFilesDir().getAbsolutePath() + "/images");
            File destFile = new File(file, Long.toString(mNodeId));
            return BitmapFactory.decodeFile(destFile.getAbsolutePath());
        }

        /**
         * The CREATED row is inserted first so that the later notifyStateFailed and
         * notifyStateCompleted updates find a row for this id. Encryption preconditions are
         * checked before any network call. On success the scaled bitmap goes to images and the raw
         * bytes go to downloads, and only then is the row marked finished with the byte count of
         * the downloaded file.
         */
        private Bitmap downloadImage(long nodeId) throws DownloadException {
            Log.d(LOG_TAG, String.format("Created image download of node '%d'.", nodeId));
            notifyStateCreated(nodeId);

            byte[] image;

            PlainFileKey key = null;

            // For encrypted nodes the user must have a key pair and an encryption password in
            // memory; either gap fails the download with its own code. A null key ends the load
            // with no bitmap.
            if (checkIsFileEncrypted(mNodeId)) {
                if (!mApplication.getUserData().hasEncryptionEnabled()) {
                    Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");
                    SdsResponseCode code = SdsResponseCode.CRYPTO_KEY_PAIR_NOT_SET;
                    throw new DownloadException(mApplication.getString(code.getTextResId()), code);
                }

                if (mApplication.getEncryptionPassword() == null) {
                    Log.e(LOG_TAG, "The user has not set the encryption password!");
                    SdsResponseCode code = SdsResponseCode.CRYPTO_PASSWORD_NOT_SET;
                    throw new DownloadException(mApplication.getString(code.getTextResId()), code);
                }

                key = getPlainFileKey(mNodeId);
                if (key == null) {
                    return null;
                }
            }

            image = downloadFile(nodeId, key);
            // A canceled download gives no image.
            if (image == null) {
                return null;
            }
            Bitmap bitmap = scaleBitmap(nodeId, image);
            writeBitmap(nodeId, bitmap);
            writeFile(nodeId, image);
            notifyStateCompleted(nodeId, image.length);

            return bitmap;
        }

        /**
         * Queries the node row with the basic projection and reads the column at position 9 as an
         * integer flag, where any positive value counts as encrypted. A missing cursor or an empty
         * result counts as not encrypted.
         */
        private boolean checkIsFileEncrypted(long nodeId) {
            String[] projection = Nodes.PROJECTION_BASIC;
            Cursor cursor = mApplication.getContentResolver().query(
                    Nodes.buildUri(nodeId), projection, null, null, null);

            int encryptedIndex = 9;
            int encrypted;

            boolean isEncrypted = false;
            if (cursor != null && cursor.moveToNext()) {
                encrypted = cursor.getInt(encryptedIndex);
                isEncrypted = encrypted > 0;
            }

            if (cursor != null) {
                cursor.close();
            }

            return isEncrypted;
        }

        /**
         * Key handling takes three steps. The user key pair is fetched, then checked against the
         * stored password, failing with CRYPTO_PASSWORD_INVALID. The node's encrypted file key is
         * then fetched, and finally it is decrypted with the private key and the password.
         */
        private PlainFileKey getPlainFileKey(long nodeId) throws DownloadException {
            UserKeyPair userKeyPair = getUserKeyPair();

            if (!checkUserKeyPair(userKeyPair)) {
                Log.e(LOG_TAG, String.format(
                        "Encryption of key pair failed for download of '%d'!", mNodeId));
                SdsResponseCode code = SdsResponseCode.CRYPTO_PASSWORD_INVALID;
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            EncryptedFileKey encryptedKey = getEncryptedFileKey(nodeId);
            return decryptEncryptedFileKey(encryptedKey, userKeyPair.getUserPrivateKey());
        }

        /**
         * An IOException maps to NETWORK_COMMUNICATION_ERROR, and an unsuccessful HTTP status is
         * mapped to a code by ErrorResponseParser. On success the container's private and public
         * parts are copied into a new UserKeyPair, version included.
         */
        private UserKeyPair getUserKeyPair() throws DownloadException {
            String token = mApplication.getCurrentAuthToken();
            Call<UserKeyPairContainer> call = mService.getUserKeyPair(token);

            Response<UserKeyPairContainer> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("Server communication failed at query of user key pair"
                        + " for download of '%d'! (%s)", mNodeId, e));
                SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            if (!response.isSuccessful()) {
                SdsResponseCode code = ErrorResponseParser.parseUserKeyPairQueryError(response);
                Log.e(LOG_TAG, String.format("Query of user key pair for download of '%d' failed "
                        + "with '%d'!", mNodeId, code.getNumber()));
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            UserKeyPairContainer container = response.body();
            UserPrivateKey userPrivateKey = new UserPrivateKey();
            userPrivateKey.setVersion(container.privateKeyContainer.version);
            userPrivateKey.setPrivateKey(container.privateKeyContainer.privateKey);
            UserPublicKey userPublicKey = new UserPublicKey();
            userPublicKey.setVersion(container.publicKeyContainer.version);
            userPublicKey.setPublicKey(container.publicKeyContainer.publicKey);

            UserKeyPair userKeyPair = new UserKeyPair();
            userKeyPair.setUserPrivateKey(userPrivateKey);
            userKeyPair.setUserPublicKey(userPublicKey);

            return userKeyPair;
        }

        /**
         * Returns the CryptoWrapper result for this pair and the password held by the application;
         * false leads getPlainFileKey to fail the download.
         */
        private boolean checkUserKeyPair(UserKeyPair userKeyPair) {
            String encryptionPassword = mApplication.getEncryptionPassword();
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.checkUserKeyPair(userKeyPair, encryptionPassword);
        }

        /**
         * Fetches the node's file key in the current session. Network and HTTP failures mark the
         * download row as failed before throwing. The returned key carries the key, iv, tag and
         * version exactly as the server sent them.
         */
        private EncryptedFileKey getEncryptedFileKey(long nodeId) throws DownloadException {
            String authToken = mApplication.getCurrentAuthToken();
            Call<FileKeyContainer> call = mService.getFileKey(authToken, nodeId);

            Response<FileKeyContainer> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("Server communication failed at retrieval of file key"
                        + " for download of '%d'! (%s)", mNodeId, e));
                SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                notifyStateFailed(nodeId, code);
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            if (!response.isSuccessful()) {
                SdsResponseCode code = ErrorResponseParser.parseFileKeyQueryError(response);
                Log.e(LOG_TAG, String.format("Download of file key for node '%d' failed with '%d'!",
                        mNodeId, code.getNumber()));
                notifyStateFailed(nodeId, code);
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            FileKeyContainer container = response.body();
            EncryptedFileKey key = new EncryptedFileKey();
            key.setKey(container.key);
            key.setIv(container.iv);
            key.setTag(container.tag);
            key.setVersion(container.version);

            return key;
        }

        /**
         * Any CryptoException is reported as CRYPTO_UNKNOWN_ERROR and the row is marked failed.
         * The cause appears only in the log.
         */
        private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey key, UserPrivateKey uprk)
                throws DownloadException {
            String encryptionPassword = mApplication.getEncryptionPassword();
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            try {
                return cryptoWrapper.decryptFileKey(key, uprk, encryptionPassword);
            } catch (CryptoException e) {
                Log.e(LOG_TAG, String.format("Decryption of file key for download of '%d' failed. "
                        + "(%s)", mNodeId, e));
                SdsResponseCode code = SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
                notifyStateFailed(mNodeId, code);
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }
        }

        /**
         * Streams the body in BLOCK_SIZE reads into memory. With a key, each read is passed
         * through a GCM cipher and the plaintext is collected; without one, raw bytes are
         * collected. Cancellation is checked after each block, and a break ends at the final
         * return null. An HTTP failure throws from inside the try and passes the catches
         * untouched.
         */
        private byte[] downloadFile(long nodeId, PlainFileKey key) throws DownloadException {
            String authToken = mApplication.getAuthToken();
            Call<ResponseBody> call = mService.downloadFile(authToken, null, nodeId);

            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = null;

            try {
                Response<ResponseBody> response = call.execute();

                if (!response.isSuccessful()) {
                    SdsResponseCode code = ErrorResponseParser.parseFileDownloadError(response);
                    Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!",
                            nodeId, code.getNumber()));
                    notifyStateFailed(nodeId, code);
                    throw new DownloadException(mApplication.getString(code.getTextResId()), code);
                }

                // OkHttp reports -1 when the length is unknown. The length is compared with the
                // running byte count to spot the last block.
                long bytesTotal = response.body().contentLength();

                Log.d(LOG_TAG, String.format("Started download of node '%d'.", nodeId));

                GCMBlockCipher cipher = null;
                byte[] tag = null;
                if (key != null) {
                    cipher = createDecryptionCipher(key);
                    // The tag arrives as a string in the key and is converted once here. The same
                    // bytes go with every block.
                    tag = CryptoUtils.stringToByteArray(key.getTag());
                }

                long bytesRead = 0;

                inputStream = new BufferedInputStream(response.body().byteStream());
                outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[BLOCK_SIZE];
                boolean isDownloadFinished = false;

                while (!isDownloadFinished) {
                    int readBytes = inputStream.read(buffer);

                    if (readBytes == -1) {
                        // Without a known length (or for an empty file) no block was the last
                        // one: finish the cipher here, which adds the tail and checks the tag.
                        if (key != null && (bytesTotal <= 0 || bytesRead != bytesTotal)) {
                            byte[] data = decryptBlock(cipher, tag, buffer, 0, true);
                            outputStream.write(data, 0, data.length);
                        }
                        isDownloadFinished = true;
                        Log.d(LOG_TAG, String.format("Successfully downloaded node '%d'.", nodeId));
                        return outputStream.toByteArray();
                    }

                    bytesRead += readBytes;
                    byte[] data;
                    if (key != null) {
                        // Relies on the count matching the reported length exactly. A shorter body
                        // never marks a block as last and is finished by the end-of-stream branch
                        // instead.
                        boolean isLastBlock = bytesRead == bytesTotal;
                        data = decryptBlock(cipher, tag, buffer, readBytes, isLastBlock);
                        outputStream.write(data, 0, data.length);
                    } else {
                        // The buffer is reused, but only the first readBytes bytes of it are
                        // written, so leftovers from an earlier, longer read never reach the
                        // output.
                        data = buffer;
                        outputStream.write(data, 0, readBytes);
                    }

                    if (isCancelled()) {
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("Network IO error at download of node '%d'! "
                        + "(Exception message: %s)", nodeId, e.getMessage()));
                SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                notifyStateFailed(nodeId, code);
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            } catch (CryptoException e) {
                Log.e(LOG_TAG, String.format("Decryption error occurred at download of node '%d'! "
                        + "(Exception message: %s)", nodeId, e.getMessage()));
                SdsResponseCode code = SdsResponseCode.CRYPTO_DECRYPTION_FAILED;
                notifyStateFailed(nodeId, code);
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }

            return null;
        }

        private GCMBlockCipher createDecryptionCipher(PlainFileKey key) throws CryptoException {
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.startDecryption(key);
        }

        /**
         * A short read is copied into an array of exactly len bytes so the decryptor sees no
         * leftover bytes, and len 0 gives an empty final block. A full read passes the buffer
         * itself. When last is true the wrapper finishes the cipher.
         */
        private byte[] decryptBlock(GCMBlockCipher cipher, byte[] tag, byte[] bytes, int len, boolean last)
                throws CryptoException {
            byte[] encData;

            if (len < BLOCK_SIZE) {
                byte[] cutBuffer = new byte[len];
                System.arraycopy(bytes, 0, cutBuffer, 0, len);
                encData = cutBuffer;
            } else {
                encData = bytes;
            }

            EncryptedDataContainer container = new EncryptedDataContainer(encData, tag);

            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.processDecryption(cipher, container, last).getContent();
        }

        /**
         * A null result from ImageUtils is treated as an undecodable file and reported as
         * FS_FILE_CORRUPT.
         */
        private Bitmap scaleBitmap(long nodeId, byte[] file) throws DownloadException {
            Bitmap bitmap = ImageUtils.getScaledDownBitmap(file, mLongest);

            if (bitmap == null) {
                Log.e(LOG_TAG, String.format("Image of node '%d' is corrupt! ", nodeId));
                SdsResponseCode code = SdsResponseCode.FS_FILE_CORRUPT;
                notifyStateFailed(nodeId, code);
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            return bitmap;
        }

        /**
         * Keeps the downloaded file itself in files/downloads, as the completed download row says.
         */
        private void writeFile(long nodeId, byte[] data) throws DownloadException {
            // The path is relative to the app files directory and uses the node id as the file
            // name. A write failure marks the row FS_FILE_WRITE_FAILED.
            try (OutputStream os = new FileOutputStream(new File(mApplication.getFilesDir(), "downloads/" + nodeId))) {
                os.write(data);
            } catch (IOException e) {
                SdsResponseCode code = SdsResponseCode.FS_FILE_WRITE_FAILED;
                notifyStateFailed(nodeId, code);
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }
        }

        /**
         * Writes the scaled bitmap to the same images path that checkIsImageInCache and
         * getImageFromCache read. A bitmap with alpha is kept as lossless PNG, which keeps the
         * transparency, and others become JPEG at IMAGE_QUALITY. If compress returns false, the
         * row is marked failed with FS_UNKNOWN_ERROR.
         */
        private void writeBitmap(long nodeId, Bitmap bitmap) throws DownloadException {
            File file = new File(mApplication.getFilesDir().getAbsolutePath() + "/images");
            File destFile = new File(file, Long.toString(mNodeId));
            OutputStream fos = null;
            try {
                fos = new FileOutputStream(destFile.getAbsolutePath());
                Bitmap.CompressFormat format;
                if (bitmap.hasAlpha()) {
                    format = Bitmap.CompressFormat.PNG;
                } else {
                    format = Bitmap.CompressFormat.JPEG;
                }
                boolean success = bitmap.compress(format, IMAGE_QUALITY, fos);
                if (!success) {
                    Log.e(LOG_TAG, String.format(
                            "Error at compression of image for node '%d'!", nodeId));
                    SdsResponseCode code = SdsResponseCode.FS_UNKNOWN_ERROR;
                    notifyStateFailed(nodeId, code);
                    throw new DownloadException(mApplication.getString(code.getTextResId()), code);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("File IO error at writing image for node '%d'! "
                        + "(Exception message: %s)", nodeId, e.getMessage()));
                SdsResponseCode code = SdsResponseCode.FS_FILE_WRITE_FAILED;
                notifyStateFailed(nodeId, code);
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        /** Inserts a new download into the database. */
        private void notifyStateCreated(long nodeId) {
            // Stores created_at in seconds, using the millisecond clock divided by 1000. Byte
            // counts and error code start as null until the completed or failed update fills them.
            ContentValues values = new ContentValues();
            values.put("_id", nodeId);
            values.put("created_at", System.currentTimeMillis() / 1000);
            values.put("status", SdsConstants.DownloadStatus.CREATED);
            values.putNull("bytes_read");
            values.putNull("bytes_total");
            values.putNull("error_code");

            ContentResolver resolver = mApplication.getContentResolver();
            resolver.insert(Downloads.CONTENT_URI, values);
        }

        /** Notifies the database that this download has finished successfully. */
        private void notifyStateCompleted(long id, long fileSize) {
            // Records the downloaded file size as both bytes read and bytes total. A second update
            // also marks the node row as finished, so node lists can show the state.
            ContentValues downloadValues = new ContentValues();
            downloadValues.put("status", SdsConstants.DownloadStatus.FINISHED);
            downloadValues.put("bytes_read", fileSize);
            downloadValues.put("bytes_total", fileSize);
            ContentResolver resolver = mApplication.getContentResolver();
            resolver.update(Downloads.buildUri(id), downloadValues, "_id", new String[]{ String.valueOf(id)});

            ContentValues nodeValues = new ContentValues();
            nodeValues.put("download_status", SdsConstants.DownloadStatus.FINISHED);
            resolver.update(Nodes.buildUri(id), nodeValues, null, null);
        }

        /** Notifies the database that this download has failed. */
        private void notifyStateFailed(long id, SdsResponseCode code) {
            // Updates only status and error_code, so byte counts stay as they were.
            ContentValues values = new ContentValues();
            values.put("status", SdsConstants.DownloadStatus.FAILED);
            values.put("error_code", code.getNumber());
            mApplication.getContentResolver().update(Downloads.buildUri(id), values, null, null);
        }

    }

    /**
     * Carries a response code alongside a localized message taken from that code's text resource.
     * doInBackground turns it into an SdsResponse using the code alone.
     */
    private static class DownloadException extends Exception {

        private final SdsResponseCode mCode;

        public DownloadException(String text, SdsResponseCode code) {
            super(text);

            mCode = code;
        }

        public SdsResponseCode getCode() {
            return mCode;
        }

    }

    /**
     * Both methods are called from onPostExecute on the main thread, once per task that was not
     * cancelled. Memory-cache hits in fetchImage call neither of them.
     */
    public interface Callback {

        void onImageFetchCompleted();

        void onImageFetchFailed(SdsResponseCode code);

    }

}
