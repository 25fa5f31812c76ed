/*
 * Uploads one file, given as a content URI, into a server folder on whatever thread runs it,
 * encrypting the bytes on the fly when the parent folder is encrypted. The constructor records the
 * upload in the local uploads table. run then reads name and size from the provider, decides on
 * encryption, creates a server upload, streams the file through FileRequestBody with up to three
 * attempts, wraps the file key for the user's public key and completes the upload. Every stage
 * reports through a notifyState method that writes the uploads row first and then calls Callback.
 * cancelTask sets a shared volatile flag and interrupts the worker, and the request methods that
 * declare InterruptedException turn an IOException seen after that flag into a cancel. On success
 * the returned node and its permissions are written into the local node tables.
 */
package eu.symevia.cb2g.client.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.util.FileUtils;
import eu.symevia.cb2g.crypto.CryptoException;
import eu.symevia.cb2g.crypto.CryptoUtils;
import eu.symevia.cb2g.crypto.CryptoWrapper;
import eu.symevia.cb2g.crypto.model.EncryptedDataContainer;
import eu.symevia.cb2g.crypto.model.EncryptedFileKey;
import eu.symevia.cb2g.crypto.model.PlainDataContainer;
import eu.symevia.cb2g.crypto.model.PlainFileKey;
import eu.symevia.cb2g.crypto.model.UserKeyPair;
import eu.symevia.cb2g.crypto.model.UserPrivateKey;
import eu.symevia.cb2g.crypto.model.UserPublicKey;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.CompleteFileUploadRequest;
import eu.symevia.cb2g.rest.model.CreateFileUploadRequest;
import eu.symevia.cb2g.rest.model.FileKeyContainer;
import eu.symevia.cb2g.rest.model.FileUpload;
import eu.symevia.cb2g.rest.model.Node;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The constructor already writes the uploads row and calls onTaskCreated on the constructing
 * thread. run and the remaining callbacks happen on whichever thread executes run, and cancelTask
 * reaches that thread through the volatile mThread and mIsCanceled.
 */
public class UploadTask implements Runnable {

    private static final String LOG_TAG = UploadTask.class.getSimpleName();

    /**
     * Size in bytes of the read buffer in FileRequestBody.writeTo. A full buffer goes to the
     * cipher as it is, while a shorter read is first copied to an array of exact length.
     */
    private static final int BLOCK_SIZE = 2048;
    /**
     * Minimum gap in milliseconds between two RUNNING progress updates. After an update at 1000, a
     * progress call at 1250 is dropped because 1250 is not greater than 1000 + 250, and one at
     * 1251 is written.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 250;

    private final Callback mCallback;
    private final SdsApplication mApplication;
    private final SdsService mService;

    private final int mUploadId;
    private final long mParentNodeId;
    private final Uri mUri;
    private final int mClassification;
    private final String mResolutionStrategy;
    private final boolean mIsTakePhotoUpload;
    /**
     * Set by run to its executing thread so cancelTask can interrupt it. It is null before run
     * starts and is reset to null only after a successful finish.
     */
    private volatile Thread mThread;
    /**
     * Written by cancelTask on another thread and read by run and by the request catch blocks,
     * hence volatile. Once true it is never cleared.
     */
    private volatile boolean mIsCanceled = false;
    /**
     * Number of failed transfer attempts so far. The retry loop in run increments it, and
     * uploadFile reads it to decide whether a communication error ends the upload.
     */
    private int mRetry = 0;
    /**
     * Result handed out by runWithResult. Only notifyStateFailed changes it, so a finished or
     * canceled run leaves SUCCESS.
     */
    private SdsResponseCode mResultCode = SdsResponseCode.SUCCESS;

    /**
     * Time of the last progress update, starting at construction. So the first RUNNING row can
     * only be written once more than PROGRESS_UPDATE_INTERVAL has passed since the task was
     * created.
     */
    private long mProgressUpdateTime = System.currentTimeMillis();
    
    /**
     * Takes the REST service from the application and at once inserts the uploads row with status
     * CREATED. The upload therefore appears in the table before the task is ever run.
     */
    public UploadTask(Callback callback, SdsApplication application, int uploadId, long parentNodeId,
                      Uri uri, int classification, String resolutionStrategy,
                      boolean isTakePhotoUpload) {

        mCallback = callback;
        mApplication = application;
        mService = mApplication.getSdsService();

        mUploadId = uploadId;
        mParentNodeId = parentNodeId;
        mUri = uri;
        mClassification = classification;
        mResolutionStrategy = resolutionStrategy;
        mIsTakePhotoUpload = isTakePhotoUpload;

        notifyStateCreated(mUploadId, mUri, mParentNodeId, mClassification);
    }

    public Thread getThread() {
        return mThread;
    }

    /**
     * Runs the whole upload in a fixed order: metadata, encryption decision, file key, server
     * upload creation, data transfer, key wrapping, completion. Each early exit reports one
     * terminal state, failed or canceled, and returns.
     */
    @Override
    public void run() {

        // Recorded first, so any cancelTask from this point on can interrupt this thread.
        mThread = Thread.currentThread();

        // A task canceled while it waited in the queue uploads nothing.
        if (mIsCanceled) {
            // Reported without contacting the server, since no upload has been created yet.
            notifyStateCanceled(mUploadId, mUri);
            return;
        }

        // find out file name and file size
        String fileName = null;
        // Stays 0 when the provider returns no row. The file name check below then fails the task
        // anyway.
        long fileSize = 0;

        Cursor cursor = null;
        try {
            // Asks the provider only for display name and size. A provider that denies access
            // throws SecurityException, which ends the task as FS_FILE_READ_FAILED.
            cursor = mApplication.getContentResolver().query(mUri,
                    new String[] {
                            MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.SIZE},
                    null, null, null);
        }
        catch (SecurityException ex) {

            Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", mUri, ex));

            notifyStateFailed(mUploadId, mUri, SdsResponseCode.FS_FILE_READ_FAILED);
            return;
        }

        // Only the first row is read. A null cursor or an empty result leaves fileName null.
        if (cursor != null && cursor.moveToNext()) {

            // found the file
            fileName = cursor.getString(0);
            // Column indexes follow the projection order above: 0 is DISPLAY_NAME and 1 is SIZE.
            fileSize = cursor.getLong(1);

            // determine the extension of the file if not included
            String extension = FileUtils.getExtensionFromName(fileName);
            // A name without an extension FileUtils recognizes gets one derived from the
            // provider's MIME type. If neither yields one, the name stays as it is.
            if (extension == null) {

                // ask provider for mime type
                String mimeType = mApplication.getContentResolver().getType(mUri);
                extension = FileUtils.getExtensionFromMimeType(mimeType);
                if (extension != null) {

                    // append extension to file name
                    fileName += "." + extension;
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // Reached both when the provider returned no row and when its display name was null.
        if (fileName == null) {

            Log.e(LOG_TAG, String.format("The file '%s' could not be found!", mUri));

            notifyStateFailed(mUploadId, mUri, SdsResponseCode.FS_FILE_NOT_FOUND);
            return;
        }

        // check if parent folder is encrypted
        boolean isParentEncrypted;
        try {
            // Decided before anything is sent, because the choice between a plain and an encrypted
            // body has to be fixed when the request body is built.
            isParentEncrypted = checkIsParentEncrypted(mParentNodeId);
        }
        catch (UploadException ex) {
            notifyStateFailed(mUploadId, mUri, ex.getCode());
            return;
        }

        PlainFileKey fileKey = null;
        if (isParentEncrypted) {

            // Wrapping the file key later needs the user's key pair. So the task fails here,
            // before any server upload is created.
            if (!mApplication.getUserData().hasEncryptionEnabled()) {

                // the user has not yet generated an encryption key pair
                Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");

                notifyStateFailed(mUploadId, mUri, SdsResponseCode.CRYPTO_KEY_PAIR_NOT_SET);
                return;
            }

            // create a file key for file encryption
            try {
                // One key per upload. The same object is reused by every attempt of uploadFile and
                // receives the ciphertext tag during the transfer.
                fileKey = createPlainFileKey();
            }
            catch (UploadException ex) {
                notifyStateFailed(mUploadId, mUri, ex.getCode());
                return;
            }
        }

        // create file upload
        String uploadId;
        try {
            // Returns the server's upload id, which both the data transfer and the completion
            // request address.
            uploadId = createUpload(mParentNodeId, fileName, mClassification);
        }
        catch (InterruptedException ex) {

            Log.d(LOG_TAG, String.format("Upload of file '%s' was canceled.", mUri));

            notifyStateCanceled(mUploadId, mUri);
            return;
        }
        catch (UploadException ex) {
            notifyStateFailed(mUploadId, mUri, ex.getCode());
            return;
        }

        Log.d(LOG_TAG, String.format("Started upload of file '%s'.", mUri));

        // The STARTED row records bytes_send 0 and the size read from the provider as bytes_total.
        notifyStateStarted(mUploadId, mUri, fileSize);

        // upload file data
        try {
            // retry after communication errors
            while (!uploadFile(uploadId, mUri, fileKey) && mRetry < 3) {

                // Trace with every attempt failing on the network: attempt 1 returns false with
                // mRetry 0, which becomes 1; attempt 2 returns false and mRetry becomes 2; attempt
                // 3 sees mRetry 2 in uploadFile and throws NETWORK_COMMUNICATION_ERROR. The file
                // is therefore sent at most three times.
                Log.d(LOG_TAG, "upload " + uploadId + " mRetry " + mRetry);
                mRetry++;
            }
        }
        catch (InterruptedException ex) {

            Log.d(LOG_TAG, String.format("Upload of file '%s' was canceled.", mUri));

            notifyStateCanceled(mUploadId, mUri);
            return;
        }
        catch (UploadException ex) {
            notifyStateFailed(mUploadId, mUri, ex.getCode());
            return;
        }

        // create an encrypted file key
        EncryptedFileKey encryptedFileKey = null;
        // Wrapped only after the transfer, because writeTo stores the GCM tag of the uploaded
        // ciphertext on fileKey when it encrypts the final block.
        if (isParentEncrypted) {

            try {
                encryptedFileKey = createEncryptedFileKey(fileKey);
            }
            catch (InterruptedException ex) {
                Log.d(LOG_TAG, String.format("Upload of file '%s' was canceled.", mUri));

                notifyStateCanceled(mUploadId, mUri);
                return;
            }
            catch (UploadException ex) {
                notifyStateFailed(mUploadId, mUri, ex.getCode());
                return;
            }
        }

        // complete upload
        Node node;
        try {
            // encryptedFileKey is null for an unencrypted parent, and completeUpload then sends no
            // key.
            node = completeUpload(uploadId, fileName, encryptedFileKey);
        }
        catch (InterruptedException ex) {

            Log.d(LOG_TAG, String.format("Upload of file '%s' was canceled.", mUri));

            notifyStateCanceled(mUploadId, mUri);
            return;
        }
        catch (UploadException ex) {
            notifyStateFailed(mUploadId, mUri, ex.getCode());
            return;
        }

        Log.d(LOG_TAG, String.format("Upload of file '%s' was successful.", mUri));

        // Also writes the returned node into the local node and permission tables before the
        // callback.
        notifyStateFinished(mUploadId, mUri, node, fileSize, mIsTakePhotoUpload);

        mThread = null;

    }

    /**
     * Runs the task synchronously on the calling thread. It returns the code set by
     * notifyStateFailed, or SUCCESS when none was set.
     */
    public SdsResponseCode runWithResult()
    {
        this.run();
        return mResultCode;
    }

    /**
     * Callable from any thread and any number of times. It only sets the flag and interrupts, and
     * reporting the canceled state is left to run.
     */
    public void cancelTask() {

        Log.d(LOG_TAG, String.format("Canceled upload of file '%s'.", mUri));

        // The flag is set before the interrupt, so the IOException caught in the request methods
        // is already seen as a cancel. If run has not started, mThread is null and only the flag
        // is set; run then checks it first. Otherwise it is consulted only when a request fails
        // with an IOException.
        mIsCanceled = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * When the parent has no row in the local nodes table, the server's node tells; a failed
     * request fails the upload instead of sending the file unencrypted.
     */
    private boolean checkIsParentEncrypted(long parentNodeId) throws UploadException {

        // Stays false when the provider returns no cursor at all; in that case the server is not
        // asked.
        boolean isParentEncrypted = false;

        Cursor cursor = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(parentNodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC,
                null, null, null);

        if (cursor != null && cursor.moveToNext()) {

            // column 9 of the basic projection holds the encryption flag
            isParentEncrypted = cursor.getInt(9) > 0;
        }

        if (cursor != null) {
            // An empty cursor means the parent is not cached locally, so the node is fetched from
            // the server instead.
            boolean isCached = cursor.getCount() > 0;
            cursor.close();
            if (!isCached) {
                isParentEncrypted = checkIsRemoteNodeEncrypted(parentNodeId);
            }
        }

        return isParentEncrypted;
    }

    private boolean checkIsRemoteNodeEncrypted(long nodeId) throws UploadException {

        try {
            // Synchronous call on the worker thread. Unlike the later requests, an IOException
            // here is reported as a communication error even after a cancel.
            Response<Node> response = mService.getNode(mApplication.getAuthToken(), nodeId).execute();
            if (!response.isSuccessful()) {
                SdsResponseCode code = ErrorResponseParser.parseNodesQueryError(response);
                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }
            // A missing isEncrypted value in the response counts as unencrypted.
            return Boolean.TRUE.equals(response.body().isEncrypted);
        }
        catch (IOException ex) {
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }
    }

    /**
     * Turns a CryptoException from key generation into an UploadException carrying
     * CRYPTO_UNKNOWN_ERROR, which run reports as failed.
     */
    private PlainFileKey createPlainFileKey() throws UploadException {

        // create file key
        PlainFileKey fileKey;
        try {
            fileKey = CryptoWrapper.getInstance().generateFileKey("A");
        }
        catch (CryptoException ex) {

            Log.e(LOG_TAG, String.format("Generation of file key for file upload of '%s' failed! (%s)", mUri, ex));

            SdsResponseCode code = SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }
        return fileKey;
    }

    /**
     * Fetches the user's key pair from the server and copies both halves into the crypto library's
     * model types. It then encrypts the plain file key with the public key and returns the result.
     */
    private EncryptedFileKey createEncryptedFileKey(PlainFileKey fileKey)
            throws UploadException, InterruptedException {

        String authToken = mApplication.getCurrentAuthToken();

        // query for the user's encryption key pair
        UserKeyPairContainer keyPairContainer;

        Call<UserKeyPairContainer> queryKeyPairCall = mService.getUserKeyPair(authToken);
        try {
            Response<UserKeyPairContainer> queryKeyPairResponse = queryKeyPairCall.execute();

            if (!queryKeyPairResponse.isSuccessful()) {

                SdsResponseCode code = ErrorResponseParser.parseUserKeyPairQueryError(queryKeyPairResponse);

                Log.e(LOG_TAG, String.format(
                        "Query of user key pair for upload of '%s' failed with '%d'!", mUri, code.getNumber()));

                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }

            keyPairContainer = queryKeyPairResponse.body();
        }
        catch (IOException ex) {

            // An IOException after cancelTask has set the flag is reported as a cancel rather than
            // as a communication error. createUpload, uploadFile and completeUpload make the same
            // check.
            if (mIsCanceled) {
                throw new InterruptedException();
            }

            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;

            Log.e(LOG_TAG, String.format(
                    "Server communication failed at query of user key pair for upload of '%s'! (%s)", mUri, ex));

            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        // build user key pair
        UserPrivateKey privateKey = new UserPrivateKey();
        // The server's key containers are copied field by field into the model objects that the
        // crypto wrapper works with.
        privateKey.setVersion(keyPairContainer.privateKeyContainer.version);
        privateKey.setPrivateKey(keyPairContainer.privateKeyContainer.privateKey);
        UserPublicKey publicKey = new UserPublicKey();
        publicKey.setVersion(keyPairContainer.publicKeyContainer.version);
        publicKey.setPublicKey(keyPairContainer.publicKeyContainer.publicKey);
        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(privateKey);
        userKeyPair.setUserPublicKey(publicKey);

        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        EncryptedFileKey encryptedFileKey;
        try {
            // The result is the file key encrypted for the current user's public key.
            // completeUpload attaches it to the new node.
            encryptedFileKey = cryptoWrapper.encryptFileKey(fileKey, publicKey);
        }
        catch (CryptoException ex) {
            Log.e(LOG_TAG, String.format("Encryption of key pair for file upload of '%s' failed. (%s)", mUri, ex));

            SdsResponseCode code = SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return encryptedFileKey;
    }

    /**
     * Creates the server-side upload in the given folder with name and classification, and returns
     * its upload id. Error responses are mapped to a response code by ErrorResponseParser and
     * thrown as UploadException.
     */
    private String createUpload(long parentNodeId, String fileName, int classification) throws UploadException,
            InterruptedException {

        String authToken = mApplication.getAuthToken();

        // start server side upload and receive upload token
        CreateFileUploadRequest createUploadRequest = new CreateFileUploadRequest();
        createUploadRequest.parentId = parentNodeId;
        createUploadRequest.name = fileName;
        createUploadRequest.classification = classification;

        Call<FileUpload> createUploadCall = mService.createFileUpload(authToken, createUploadRequest);
        String uploadId;
        try {
            Response<FileUpload> createUploadResponse = createUploadCall.execute();

            if (!createUploadResponse.isSuccessful()) {

                SdsResponseCode code = ErrorResponseParser.parseCreateFileUploadError(createUploadResponse);

                Log.e(LOG_TAG, String.format(
                        "Creation of file upload for '%s' failed with '%d'!", mUri, code.getNumber()));

                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }

            uploadId = createUploadResponse.body().uploadId;
        }
        catch (IOException ex) {

            if (mIsCanceled) {
                throw new InterruptedException();
            }

            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at creation of file upload for '%s'! (%s)", mUri, ex));

            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return uploadId;
    }

    /**
     * Performs one transfer attempt. It returns true on success and false for a communication
     * error that run may retry. It throws when the attempt must not be repeated: an error
     * response, an unreadable file, an encryption failure, a cancel, or a communication error on
     * the third attempt.
     */
    private boolean uploadFile(String uploadId, final Uri fileUri, PlainFileKey fileKey) throws UploadException,
            InterruptedException {

        String authToken = mApplication.getAuthToken();

        // open file descriptor

        ParcelFileDescriptor parcelFileDescriptor = null;

        try {

            // A fresh descriptor per attempt, so each retry reads the file from its start. The
            // finally block closes it whatever the outcome.
            parcelFileDescriptor = mApplication.getContentResolver().openFileDescriptor(fileUri, "r");
            if (parcelFileDescriptor == null) {
                throw new FileNotFoundException();
            }

            String mimeType = mApplication.getContentResolver().getType(fileUri);

            // Also a new body per attempt, and for encrypted uploads a new cipher, since writeTo
            // creates the cipher each time it runs.
            FileRequestBody fileRequestBody = new FileRequestBody(mimeType, parcelFileDescriptor, fileKey);
            fileRequestBody.setCallback(new FileRequestBody.Callback() {

                @Override
                public void onProgress(long bytesIO, long bytesTotal) {

                    // Throttled to one update per PROGRESS_UPDATE_INTERVAL. Once cancelTask has
                    // interrupted the thread, no further RUNNING rows are written.
                    if ((mProgressUpdateTime + PROGRESS_UPDATE_INTERVAL) < System.currentTimeMillis()
                            && !mThread.isInterrupted()) {

                        notifyStateRunning(mUploadId, fileUri, bytesIO, bytesTotal);

                        mProgressUpdateTime = System.currentTimeMillis();
                    }
                }
            });

            // For this synchronous call the body is written inside execute. The progress callbacks
            // and the encryption therefore run on this worker thread.
            Call<Void> uploadFileCall = mService.uploadFile(authToken, uploadId, fileRequestBody);
            try {
                Response<Void> uploadFileResponse = uploadFileCall.execute();

                if (!uploadFileResponse.isSuccessful()) {

                    SdsResponseCode code = ErrorResponseParser.parseFileUploadError(uploadFileResponse);

                    Log.e(LOG_TAG, String.format(
                            "Upload of file '%s' failed with '%d'!", fileUri, code.getNumber()));

                    throw new UploadException(mApplication.getString(code.getTextResId()), code);
                }
            }
            catch (IOException ex) {


                // Checked first, so an interrupt from cancelTask is never retried as a network
                // error.
                if (mIsCanceled) {
                    throw new InterruptedException();
                }

                // writeTo wraps a CryptoException in an IOException. The exact class of the cause
                // separates an encryption failure, which is not retried, from a network error.
                Throwable cause = ex.getCause();
                if (cause != null && cause.getClass().equals(CryptoException.class)) {

                    Log.e(LOG_TAG, String.format(
                            "Encryption failed at file upload of '%s'! (Exception message: %s)", fileUri, ex.getMessage()));

                    SdsResponseCode code = SdsResponseCode.CRYPTO_ENCRYPTION_FAILED;
                    throw new UploadException(mApplication.getString(code.getTextResId()), code);
                }
                else {


                    Log.e(LOG_TAG, String.format(
                            "Server communication failed at file upload of '%s'! (Exception message: %s)", fileUri, ex));

                    // mRetry is 2 during the third attempt, so that attempt's failure ends the
                    // upload instead of returning false for another pass.
                    if (mRetry == 2) {

                        SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                        throw new UploadException(mApplication.getString(code.getTextResId()), code);
                    }
                    else {

                        // Tells the loop in run to try again with a new descriptor and body.
                        return false;
                    }
                }
            }
        }
        catch (FileNotFoundException ex) {

            // Covers both a null descriptor and a provider that cannot open the URI.
            SdsResponseCode code = SdsResponseCode.FS_FILE_READ_FAILED;
            Log.e(LOG_TAG, String.format("File read failed at file upload of '%s'!", fileUri));

            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }
        finally {

            if (parcelFileDescriptor != null) {

                try {
                    parcelFileDescriptor.close();
                }
                catch (IOException ex) {
                    Log.d(LOG_TAG, "Error while closing streams!", ex);
                }
            }
        }

        return true;
    }

    /**
     * Completes the server upload with the final name, the optional resolution strategy and, for
     * encrypted uploads, the wrapped file key. It returns the node the server created.
     */
    private Node completeUpload(String uploadId, String fileName, EncryptedFileKey encryptedFileKey) throws UploadException,
            InterruptedException {

        String authToken = mApplication.getAuthToken();

        // complete upload
        CompleteFileUploadRequest completeUploadRequest = new CompleteFileUploadRequest();
        completeUploadRequest.fileName = fileName;

        // The strategy given to the constructor is only copied when it is not null.
        if (mResolutionStrategy != null) {
            completeUploadRequest.resolutionStrategy = mResolutionStrategy;
        }

        // Copies the four parts of the encrypted key into the REST container. An unencrypted
        // upload sends no fileKey.
        if (encryptedFileKey != null) {
            FileKeyContainer fileKeyContainer = new FileKeyContainer();
            fileKeyContainer.key = encryptedFileKey.getKey();
            fileKeyContainer.iv = encryptedFileKey.getIv();
            fileKeyContainer.tag = encryptedFileKey.getTag();
            fileKeyContainer.version = encryptedFileKey.getVersion();

            completeUploadRequest.fileKey = fileKeyContainer;
        }

        Call<Node> completeUploadCall = mService.completeFileUpload(authToken, uploadId, completeUploadRequest);

        Node node;
        try {

            Response<Node> completeUploadResponse = completeUploadCall.execute();
            if (!completeUploadResponse.isSuccessful()) {

                SdsResponseCode code = ErrorResponseParser.parseCompleteFileUploadError(completeUploadResponse);

                Log.e(LOG_TAG, String.format(
                        "Upload of file '%s' failed with '%d'!", mUri, code.getNumber()));

                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }

            node = completeUploadResponse.body();
        }
        catch (IOException ex) {

            if (mIsCanceled) {
                throw new InterruptedException();
            }

            Log.e(LOG_TAG, String.format(
                    "Server communication failed at completion of file upload for '%s'! (%s)", mUri, ex));

            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        // return result
        return node;
    }

    /**
     * Each notifyState method writes the uploads table before calling Callback. A listener that
     * reads the row inside its callback therefore already sees the new state.
     */
    private void notifyStateCreated(int uploadId, Uri fileUri, long parentNodeId, int classification) {

        initUploadsTable(uploadId, parentNodeId, fileUri, classification);

        mCallback.onTaskCreated(uploadId, fileUri);
    }

    private void notifyStateStarted(int uploadId, Uri fileUri, long bytesTotal) {

        updateUploadsTable(uploadId, SdsConstants.UploadStatus.STARTED, 0, bytesTotal);

        mCallback.onTaskStarted(uploadId, fileUri, bytesTotal);
    }

    private void notifyStateRunning(int uploadId, Uri fileUri, long bytesIO, long bytesTotal) {

        updateUploadsTable(uploadId, SdsConstants.UploadStatus.RUNNING, bytesIO, bytesTotal);

        mCallback.onTaskRunning(uploadId, fileUri, bytesIO, bytesTotal);
    }

    /**
     * clientVersion is the local time of completion and goes into the node row's client_version
     * column.
     */
    private void notifyStateFinished(int uploadId, Uri fileUri, Node node, long bytesTotal, boolean isTakePhotoUpload) {

        long clientVersion = System.currentTimeMillis();

        updateUploadsTable(uploadId, SdsConstants.UploadStatus.FINISHED, bytesTotal, bytesTotal);
        // The node tables are updated before the callback, so listeners find the new node locally.
        updateNodesTable(node, clientVersion);

        mCallback.onTaskFinished(uploadId, fileUri, node.id, bytesTotal, isTakePhotoUpload);
    }

    /**
     * Only the status changes; the progress columns keep their last values.
     */
    private void notifyStateCanceled(int uploadId, Uri fileUri) {

        updateUploadsTable(uploadId, SdsConstants.UploadStatus.CANCELED);

        mCallback.onTaskCanceled(uploadId, fileUri);
    }

    /**
     * Keeps the code for runWithResult and then writes its number to the row's error_code column.
     */
    private void notifyStateFailed(int uploadId, Uri fileUri, SdsResponseCode code) {

        mResultCode = code;
        updateUploadsTable(uploadId, SdsConstants.UploadStatus.FAILED, code);

        mCallback.onTaskFailed(uploadId, fileUri, code);
    }

    /**
     * Inserts the row under the caller's upload id with status CREATED. The progress and error
     * columns stay null until a later state fills them.
     */
    private void initUploadsTable(int uploadId, long parentNodeId, Uri fileUri, int classification) {

        // Resolved on its own because this runs from the constructor, before run has read the
        // provider's metadata.
        String fileName = queryFileName(fileUri);

        ContentValues values = new ContentValues();
        values.put("_id", uploadId);
        values.put("parent_id", parentNodeId);
        values.put("file_uri", fileUri.toString());
        values.put("file_name", fileName);
        values.put("classification", classification);
        values.put("status", SdsConstants.UploadStatus.CREATED);
        values.putNull("bytes_send");
        values.putNull("bytes_total");
        values.putNull("error_code");

        mApplication.getContentResolver().insert(SdsProviderContract.Uploads.CONTENT_URI, values);
    }

    /**
     * Status-only update, used for cancels.
     */
    private void updateUploadsTable(int uploadId, int state) {

        ContentValues values = new ContentValues();
        values.put("status", state);

        mApplication.getContentResolver().update(
                SdsProviderContract.Uploads.buildUri(uploadId), values, null, null);
    }

    /**
     * Status plus progress, used for STARTED, RUNNING and FINISHED.
     */
    private void updateUploadsTable(int uploadId, int state, long bytesIO, long bytesTotal) {

        ContentValues values = new ContentValues();
        values.put("status", state);
        values.put("bytes_send", bytesIO);
        values.put("bytes_total", bytesTotal);

        mApplication.getContentResolver().update(
                SdsProviderContract.Uploads.buildUri(uploadId), values, null, null);
    }

    /**
     * Status plus the numeric response code, used for failures.
     */
    private void updateUploadsTable(int uploadId, int state, SdsResponseCode code) {

        ContentValues values = new ContentValues();
        values.put("status", state);
        values.put("error_code", code.getNumber());

        mApplication.getContentResolver().update(
                SdsProviderContract.Uploads.buildUri(uploadId), values, null, null);
    }

    /**
     * Replaces any local node with the same parent, name and extension with the node the server
     * returned. It then stores that node's permissions under the same id.
     */
    private void updateNodesTable(Node node, long clientVersion) {

        // add file to nodes table
        String[] fileNames = FileUtils.getNameAndExtension(node.name);

        // remove possible overwritten node in same parent folder
        mApplication.getContentResolver().delete(
                SdsProviderContract.Nodes.CONTENT_URI,
                "parent_id = ? AND name = ? AND extension = ?",
                new String[] { String.valueOf(node.parentId), fileNames[0], fileNames[1] });

        // Name and extension are stored separately, as split by FileUtils, matching the columns
        // the delete above matches on.
        ContentValues nodeValues = new ContentValues();
        nodeValues.put("_id", node.id);
        nodeValues.put("type", node.type);
        nodeValues.put("name", fileNames[0]);
        nodeValues.put("extension", fileNames[1]);
        nodeValues.put("size", node.size);
        nodeValues.put("client_version", clientVersion);
        nodeValues.put("server_version", node.branchVersion);
        nodeValues.put("parent_id", node.parentId);
        nodeValues.put("parent_path", node.parentPath);
        nodeValues.put("hash", node.hash);
        nodeValues.put("created_at", node.createdAt);
        nodeValues.put("created_by", node.createdBy.displayName);
        nodeValues.put("changed_at", node.updatedAt);
        nodeValues.put("changed_by", node.updatedBy.displayName);
        nodeValues.put("classification", node.classification);
        nodeValues.put("notes", node.notes);
        // A missing share count is stored as 0.
        nodeValues.put("count_download_shares",
                node.cntDownloadShares != null ? node.cntDownloadShares : 0);
        nodeValues.put("is_encrypted", node.isEncrypted ? 1 : 0);

        mApplication.getContentResolver().insert(SdsProviderContract.Nodes.CONTENT_URI, nodeValues);

        // add permissions to nodePermissions table
        ContentValues permissionValues = new ContentValues();
        // Permission row keyed by the node id, with one column per permission flag of the server
        // node.
        permissionValues.put("_id", node.id);
        permissionValues.put("manage", node.permissions.manage);
        permissionValues.put("read_node", node.permissions.read);
        permissionValues.put("create_node", node.permissions.create);
        permissionValues.put("change_node", node.permissions.change);
        permissionValues.put("delete_node", node.permissions.delete);
        permissionValues.put("manage_dl_share", node.permissions.manageDownloadShare);
        permissionValues.put("manage_ul_share", node.permissions.manageUploadShare);
        permissionValues.put("read_recycle_bin", node.permissions.readRecycleBin);
        permissionValues.put("restore_recycle_bin", node.permissions.restoreRecycleBin);
        permissionValues.put("delete_recycle_bin", node.permissions.deleteRecycleBin);

        mApplication.getContentResolver().insert(SdsProviderContract.NodePermissions.CONTENT_URI, permissionValues);
    }

    /**
     * Display name for the uploads row. It falls back to the name taken from the URI's last path
     * segment when the provider denies access, returns no row, or returns a null name.
     */
    private String queryFileName(Uri fileUri) {

        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(fileUri,
                    new String[] { MediaStore.MediaColumns.DISPLAY_NAME },
                    null, null, null);
        }
        catch (SecurityException ex) {
            // The SecurityException is only printed. The cursor stays null, so the fallback below
            // is used.
            ex.printStackTrace();
        }

        String fileName = null;
        if (cursor != null && cursor.moveToNext()) {

            // found the file at URI
            fileName = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (fileName == null) {
            fileName = FileUtils.getFileNameFromPath(fileUri.getLastPathSegment());
        }

        return fileName;
    }

    /**
     * Each method is called synchronously on the thread doing the work: onTaskCreated on the
     * constructing thread, and the others on the thread running run.
     */
    public interface Callback {

        void onTaskCreated(int uploadId, Uri fileUri);
        void onTaskStarted(int uploadId, Uri fileUri, long bytesTotal);
        void onTaskRunning(int uploadId, Uri fileUri, long bytesIO, long bytesTotal);
        void onTaskFinished(int uploadId, Uri fileUri, long nodeId, long bytesTotal, boolean isTakePhotoUpload);
        void onTaskCanceled(int uploadId, Uri fileUri);
        void onTaskFailed(int uploadId, Uri fileUri, SdsResponseCode responseCode);
    }

    /**
     * Carries an SdsResponseCode along with the localized message, so run can pass the exact
     * failure reason to notifyStateFailed.
     */
    private static class UploadException extends Exception {

        private final SdsResponseCode mCode;

        public UploadException(String message, SdsResponseCode code) {

            super(message);

            mCode = code;
        }

        public SdsResponseCode getCode() {
            return mCode;
        }
    }

    /**
     * Streams the opened file as the HTTP request body. It encrypts block by block with a GCM
     * cipher when a file key is present and reports progress after every block.
     */
    private static class FileRequestBody extends RequestBody {

        private final String mMimeType;
        private final ParcelFileDescriptor mFd;
        private final PlainFileKey mFileKey;

        /**
         * Set after construction; while it is null, no progress is reported.
         */
        private Callback mCallback;

        /**
         * A null key means the file is sent in plain.
         */
        public FileRequestBody(String mimeType, ParcelFileDescriptor fd, PlainFileKey key) {

            mMimeType = mimeType;
            mFd = fd;

            mFileKey = key;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        @Override
        public MediaType contentType() {
            // A provider may give no MIME type; the body is then sent without one.
            return mMimeType != null ? MediaType.parse(mMimeType) : null;
        }

        /**
         * Reads the descriptor in BLOCK_SIZE chunks, encrypts each chunk when a key is set, and
         * writes the result to the sink. Crypto and missing-file errors are rethrown as
         * IOException with the original as cause, which uploadFile inspects.
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {

            FileInputStream fis = null;

            try {
                GCMBlockCipher cipher = null;
                if (mFileKey != null) {
                    cipher = createEncryptionCipher(mFileKey);
                }

                fis = new FileInputStream(mFd.getFileDescriptor());
                // Total size as the descriptor reports it, used for the last-block test and for
                // progress. It is -1 when the descriptor does not refer to a regular file, and it
                // can differ from the size column read in run.
                long bytesTotal = mFd.getStatSize();
                long bytesIO = 0;
                byte[] buffer = new byte[BLOCK_SIZE];
                int bytesRead;
                // read returns the number of bytes actually read, which may be below BLOCK_SIZE on
                // any call, not only the last.
                while ((bytesRead = fis.read(buffer)) != -1) {

                    bytesIO += bytesRead;
                    // The block whose running total equals the descriptor's stat size finalizes
                    // the cipher and yields the tag. For a 5000-byte file where every read fills
                    // the buffer, that is the third read: 2048 + 2048 + 904.
                    boolean lastBlock = (bytesIO == bytesTotal);

                    if (mFileKey != null) {
                        // The written length comes from the returned array, not from bytesRead.
                        byte[] encryptedBuffer = encryptBlock(cipher, buffer, bytesRead, lastBlock);
                        sink.write(encryptedBuffer, 0, encryptedBuffer.length);
                    }
                    else {
                        sink.write(buffer, 0, bytesRead);
                    }

                    if (mCallback != null) {
                        mCallback.onProgress(bytesIO, bytesTotal);
                    }
                }
                // Without a known size (or for an empty file) no block was the last one: finish
                // the cipher here, so the tail and the tag are produced.
                if (mFileKey != null && (bytesTotal <= 0 || bytesIO != bytesTotal)) {
                    // Passes length 0, so only the cipher's remaining output and tag are produced.
                    byte[] encryptedBuffer = encryptBlock(cipher, buffer, 0, true);
                    sink.write(encryptedBuffer, 0, encryptedBuffer.length);
                }
            }
            catch (FileNotFoundException |  CryptoException ex) {
                throw new IOException(ex);
            }
            finally {

                if (fis != null) {
                    fis.close();
                }
            }

        }

        // cipher wrapper functions
        private GCMBlockCipher createEncryptionCipher(PlainFileKey fileKey) throws CryptoException {

            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.startEncryption(fileKey);
        }

        /**
         * Encrypts one block with the running cipher. When addTag is true the cipher is finished
         * and its tag is stored on mFileKey as a string, so the final call leaves the key ready
         * for wrapping.
         */
        private byte[] encryptBlock(GCMBlockCipher gcmBlockCipher, byte[] blockData, int length, boolean addTag)
                throws CryptoException {

            byte[] plainData;
            // After a short read only the first length bytes are valid, and the copy keeps the
            // stale tail of the buffer out of the ciphertext. For example, a final read of 904
            // bytes yields a 904-byte array.
            if (length < BLOCK_SIZE) {

                plainData = new byte[length];
                System.arraycopy(blockData, 0, plainData, 0, length);
            }
            else {
                // A full read uses the buffer itself, since all BLOCK_SIZE bytes are valid.
                plainData = blockData;
            }

            PlainDataContainer plainDataContainer = new PlainDataContainer(plainData);
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            // The same cipher object is passed for every block, so the blocks form one continuous
            // encryption of the whole file.
            EncryptedDataContainer encDataContainer = cryptoWrapper.processEncryption(gcmBlockCipher, plainDataContainer, addTag);

            if (addTag) {
                String tag = CryptoUtils.byteArrayToString(encDataContainer.getTag());
                mFileKey.setTag(tag);
            }

            return encDataContainer.getContent();
        }

        /**
         * Receives running and total byte counts after each block. uploadFile's implementation
         * throttles before writing rows.
         */
        interface Callback {

            void onProgress(long bytesIO, long bytesTotal);
        }
    }
}
