/*
 * Downloads one node's file from the server into app storage, decrypting it on the fly when the
 * local Nodes row marks the node as encrypted. run first checks free disk space and the encryption
 * flag in the local DB. For an encrypted node it then fetches the user key pair, checks it against
 * the stored password, and fetches and unwraps the file key. After that it streams the response
 * body in reads of up to 2048 bytes into filesDir/downloads/<nodeId>. Each state change writes the
 * node's Downloads row and then fires the matching Callback method, and the constructor inserts
 * that row. cancelTask may be called from another thread: it sets a volatile flag and interrupts
 * the recorded thread, and failures are kept in mResultCode for runWithResult.
 */
package eu.symevia.cb2g.client.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.crypto.CryptoException;
import eu.symevia.cb2g.crypto.CryptoUtils;
import eu.symevia.cb2g.crypto.CryptoWrapper;
import eu.symevia.cb2g.crypto.model.EncryptedDataContainer;
import eu.symevia.cb2g.crypto.model.EncryptedFileKey;
import eu.symevia.cb2g.crypto.model.PlainFileKey;
import eu.symevia.cb2g.crypto.model.UserKeyPair;
import eu.symevia.cb2g.crypto.model.UserPrivateKey;
import eu.symevia.cb2g.crypto.model.UserPublicKey;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.FileKeyContainer;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This {@link Runnable} is responsible for downloading a selected file.
 */
public class DownloadTask implements Runnable {
    
    private static final String LOG_TAG = DownloadTask.class.getSimpleName();
    /**
     * Size of the shared read buffer; decryptBlock also compares a read's length against it to
     * decide whether to copy a short read into an exact-length array.
     */
    private static final int BLOCK_SIZE = 2048;
    /**
     * Minimum number of milliseconds between two RUNNING updates in notifyStateRunning; faster
     * progress updates are dropped, not queued.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 250;
    
    private final Callback mCallback;
    private final SdsApplication mApplication;
    private final SdsService mService;
    
    /**
     * Node id that serves as the Downloads row key, as the Nodes URI id and as the file name under
     * the downloads folder.
     */
    private long mNodeId;
    /**
     * Thread executing run, recorded so that cancelTask and getThread can reach it from elsewhere;
     * volatile so the write is visible to the canceling thread.
     */
    private volatile Thread mThread;
    /**
     * Set only by cancelTask; the I/O catch blocks read it to turn an exception into a cancel
     * rather than a failure, and the download loop checks it after every written block.
     */
    private volatile boolean mIsCanceled = false;
    /**
     * Only notifyStateFailed changes this, so runWithResult returns SUCCESS for a finished or
     * canceled run and the last reported failure code otherwise.
     */
    private SdsResponseCode mResultCode = SdsResponseCode.SUCCESS;
    /**
     * Starts at construction time, so the first RUNNING update is sent only once 250 ms have
     * passed since the task was created.
     */
    private long mProgressUpdateTime = System.currentTimeMillis();
    
    /**
     * Each method is called right after the Downloads row has been written, so a listener that
     * reads the table sees the new state. onTaskCreated runs on the constructing thread; the rest
     * run on the thread executing run.
     */
    public interface Callback {
        void onTaskCreated(long nodeId);
        
        void onTaskStarted(long nodeId, long bytesTotal);
        
        void onTaskRunning(long nodeId, long bytesProgress, long bytesTotal);
        
        void onTaskCanceled(long nodeId);
        
        void onTaskFailed(long nodeId, SdsResponseCode errorCode);
        
        void onTaskFinished(long nodeId, long bytesTotal);
    }
    
    /**
     * Construction already has side effects: it inserts the Downloads row for nodeId and fires
     * onTaskCreated before run is ever called.
     */
    public DownloadTask(Callback callback, SdsApplication application, long nodeId) {
        mCallback = callback;
        mApplication = application;
        mService = mApplication.getSdsService();
        mNodeId = nodeId;
        
        notifyStateCreated(mNodeId);
    }
    
    /**
     * Returns null before run starts and again after downloadFile has returned.
     */
    public Thread getThread() {
        return mThread;
    }
    
    @Override
    public void run() {
        // Recorded first so that a cancelTask from another thread during any later step can
        // interrupt this thread.
        mThread = Thread.currentThread();
        
        // Check if there is enough free disk space to proceed
        if (!checkIsSpaceAvailable(mNodeId)) {
            return;
        }
        
        // In case the file is encrypted, prepare the file key used for decryption
        PlainFileKey fileKey = null;
        // The password checks below and getPlainFileKey each report their own failure, so every
        // early return in this block leaves the Downloads row already marked FAILED or CANCELED.
        if (checkIsFileEncrypted(mNodeId)) {
            // Make sure that CB2G encryption is enabled at all
            if (!mApplication.getUserData().hasEncryptionEnabled()) {
                Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");
                notifyStateFailed(mNodeId, SdsResponseCode.CRYPTO_KEY_PAIR_NOT_SET);
                return;
            }
            
            // Make sure that the encryption password has been set by the user
            if (mApplication.getEncryptionPassword() == null) {
                Log.e(LOG_TAG, "The user has not set the encryption password!");
                notifyStateFailed(mNodeId, SdsResponseCode.CRYPTO_PASSWORD_NOT_SET);
                return;
            }
            
            // Download the decryption key from server and do the actual decryption
            fileKey = getPlainFileKey(mNodeId);
            // A null key means getPlainFileKey has already reported a failure or a cancel, so
            // nothing more is reported here.
            if (fileKey == null) return;
        }
        
        // Download the file
        downloadFile(mNodeId, fileKey);
        
        // Cleared after downloadFile, which reports every outcome itself, so a later cancelTask
        // finds no thread to interrupt.
        mThread = null;
    }
    
    /**
     * Runs the whole download synchronously on the caller's thread, then returns the code of the
     * last reported failure, or SUCCESS.
     */
    public SdsResponseCode runWithResult() {
        run();
        
        return mResultCode;
    }
    
    /**
     * May be called from any thread. A blocked read or REST call then tends to end in an
     * exception, which the catch blocks report as CANCELED because the flag is already set.
     */
    public void cancelTask() {
        Log.d(LOG_TAG, String.format("Canceled download of file '%s'.", mNodeId));
        
        // Set canceled flag -> will trigger exceptions in all helper methods in case they
        // currently perform a task (file system write, server communication, etc.)
        mIsCanceled = true;
        // Call interrupt on the thread in case it isn't busy at the moment
        if (mThread != null) {
            mThread.interrupt();
        }
    }
    

    /**
     * Reads the node's size from its local Nodes row and compares it with the free space under
     * getFilesDir. On false the failure has already been reported, so the caller only has to stop.
     */
    private boolean checkIsSpaceAvailable(long nodeId) {
        boolean isSpaceAvailable = true;
        
        // Retrieve file size from local DB
        long effectiveFileSizeInBytes;
        Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        
        if (cursor != null && cursor.moveToNext()) {
            // Column 4 of PROJECTION_BASIC is read as the size in bytes; changing the order of
            // that projection would change what gets compared here.
            effectiveFileSizeInBytes = cursor.getLong(4);
            // The comparison that follows also fails on equality: with 100 bytes free for a
            // 100-byte file, the download is reported as FS_NOT_ENOUGH_FREE_SPACE.
            cursor.close();
            
            // Retrieve amount of free disk space
            long freeDiskSpace = mApplication.getFilesDir().getFreeSpace();
            
            // Check if there is sufficient space on the disk
            if (freeDiskSpace <= effectiveFileSizeInBytes) {
                // Set the failed flag -> aborts any further worker bee actions
                isSpaceAvailable = false;
                // Update local DB (error code)
                notifyStateFailed(nodeId, SdsResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
            }
        } else {
            // A missing row, or no cursor at all, counts as a failure: PROVIDER_FILE_NOT_FOUND is
            // reported without contacting the server.
            if (cursor != null) {
                cursor.close();
            }
            // Set the failed flag -> aborts any further worker bee actions
            isSpaceAvailable = false;
            
            Log.e(LOG_TAG, String.format("Node '%d' could not be found!", nodeId));
            // Update local DB (error code)
            notifyStateFailed(nodeId, SdsResponseCode.PROVIDER_FILE_NOT_FOUND);
        }
        
        return isSpaceAvailable;
    }

    /**
     * Queries the same Nodes row again and treats column 9 as a flag, where any value above zero
     * means encrypted. A missing row yields false, but run only gets this far after
     * checkIsSpaceAvailable has found the row.
     */
    private boolean checkIsFileEncrypted(long nodeId) {
        // Retrieve file from local DB
        boolean isFileEncrypted = false;
        
        Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        
        if (cursor != null && cursor.moveToNext()) {
            int isEncrypted = cursor.getInt(9);
            if (isEncrypted > 0) {
                isFileEncrypted = true;
            }
        }
        
        if (cursor != null) {
            cursor.close();
        }
        
        return isFileEncrypted;
    }
    
    /**
     * Runs four steps in order, each needing the result of the one before: fetch the key pair,
     * verify the password against it, fetch the node's encrypted file key, and decrypt that key
     * with the private key. Every step reports its own failure or cancel and returns null, so this
     * method only passes the null on.
     */
    private PlainFileKey getPlainFileKey(long nodeId) {
        // Download the CB2G user key pair from server
        UserKeyPair userKeyPair = getUserKeyPair();
        if (userKeyPair == null) return null;
        
        // Check that the user key pair can be unlocked with the encryption password
        boolean success = checkUserKeyPair(userKeyPair);
        if (!success) return null;
        
        // Download the file key
        EncryptedFileKey encryptedFileKey = getEncryptedFileKey(nodeId);
        if (encryptedFileKey == null) return null;
        
        // Decrypt the file key
        PlainFileKey decryptedFileKey = decryptEncryptedFileKey(encryptedFileKey, userKeyPair.
                getUserPrivateKey());
        if (decryptedFileKey == null) return null;
        
        return decryptedFileKey;
    }
    
    /**
     * Fetches the user's key pair with the current auth token and copies the version and key
     * strings of both halves into a UserKeyPair. Returns null after reporting CANCELED or FAILED.
     */
    private UserKeyPair getUserKeyPair() {
        // Prepare REST request
        String token = mApplication.getCurrentAuthToken();
        Call<UserKeyPairContainer> call = mService.getUserKeyPair(token);
        
        // The actual REST call
        Response<UserKeyPairContainer> response = null;
        try {
            response = (Response<UserKeyPairContainer>) HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            // An IOException while mIsCanceled is set is treated as the result of cancelTask and
            // reported as CANCELED instead of as a network error.
            if (mIsCanceled) {
                Log.d(LOG_TAG, String.format("Download of node '%d' was canceled", mNodeId));
                notifyStateCanceled(mNodeId);
            } else {
                Log.e(LOG_TAG, String.format(
                        "Server communication failed at query of user key pair for " +
                                "download of '%d'! (%s)",
                        mNodeId, e));
                notifyStateFailed(mNodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }
            return null;
        }
        
        // Check results
        UserKeyPair userKeyPair = null;
        // A non-2xx response is turned into an SdsResponseCode by ErrorResponseParser and stored
        // as the failure, and userKeyPair stays null.
        if (!response.isSuccessful()) {
            // The REST call failed -> parse the error response
            SdsResponseCode responseCode = ErrorResponseParser.parseUserKeyPairQueryError(response);
            
            Log.e(LOG_TAG, String.format("Query of user key pair for download of '%d' failed " +
                    "with '%d'!", mNodeId, responseCode.getNumber()));
            // Update local DB (error code)
            notifyStateFailed(mNodeId, responseCode);
        } else {
            // Parse the server response
            UserKeyPairContainer keyPairContainer = response.body();
            
            UserPrivateKey privateKey = new UserPrivateKey();
            privateKey.setVersion(keyPairContainer.privateKeyContainer.version);
            privateKey.setPrivateKey(keyPairContainer.privateKeyContainer.privateKey);
            
            UserPublicKey publicKey = new UserPublicKey();
            publicKey.setVersion(keyPairContainer.publicKeyContainer.version);
            publicKey.setPublicKey(keyPairContainer.publicKeyContainer.publicKey);
            
            // Put key container and key data in place
            userKeyPair = new UserKeyPair();
            userKeyPair.setUserPrivateKey(privateKey);
            userKeyPair.setUserPublicKey(publicKey);
        }
        
        return userKeyPair;
    }
    
    /**
     * Asks CryptoWrapper whether the private key opens with the stored encryption password. A
     * false result is reported as CRYPTO_PASSWORD_INVALID rather than as a generic crypto error.
     */
    private boolean checkUserKeyPair(UserKeyPair userKeyPair) {
        // Retrieve the encryption password
        String encryptionPassword = mApplication.getEncryptionPassword();
        
        // Check if the user private key can be decrypted
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        boolean success = cryptoWrapper.checkUserKeyPair(userKeyPair, encryptionPassword);
        if (!success) {
            Log.e(LOG_TAG, String.format("Encryption of key pair failed for download of '%d'!",
                    mNodeId));
            // Update database
            notifyStateFailed(mNodeId, SdsResponseCode.CRYPTO_PASSWORD_INVALID);
        }
        
        return success;
    }

    /**
     * Follows the same request and cancel handling as getUserKeyPair, but for the per-node file
     * key. The key, IV, tag and version strings are copied from the response into an
     * EncryptedFileKey for decryptEncryptedFileKey.
     */
    private EncryptedFileKey getEncryptedFileKey(long nodeId) {
        // Prepare REST request
        String token = mApplication.getCurrentAuthToken();
        Call<FileKeyContainer> call = mService.getFileKey(token, nodeId);
        
        // The actual REST call
        Response<FileKeyContainer> response = null;
        try {
            response = (Response<FileKeyContainer>) HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            if (mIsCanceled) {
                Log.d(LOG_TAG, String.format("Download of node '%d' was canceled", mNodeId));
                notifyStateCanceled(mNodeId);
            } else {
                Log.e(LOG_TAG, String.format(
                        "Server communication failed at retrieval of file key for " +
                                "download of '%d'! (%s)",
                        mNodeId, e));
                notifyStateFailed(mNodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }
            return null;
        }
        
        // Check results
        EncryptedFileKey fileKey = null;
        if (!response.isSuccessful()) {
            // The REST call failed -> parse the error response
            SdsResponseCode responseCode = ErrorResponseParser.parseFileKeyQueryError(response);
            
            Log.e(LOG_TAG, String.format("Download of file key for node '%d' failed with '%d'!",
                    mNodeId, responseCode.getNumber()));
            // Update local DB (error code)
            notifyStateFailed(mNodeId, responseCode);
        } else {
            // Parse the server response
            FileKeyContainer fileKeyContainer = response.body();
            
            // Put key container and key data in place
            fileKey = new EncryptedFileKey();
            fileKey.setKey(fileKeyContainer.key);
            fileKey.setIv(fileKeyContainer.iv);
            fileKey.setTag(fileKeyContainer.tag);
            fileKey.setVersion(fileKeyContainer.version);
        }
        
        return fileKey;
    }

    /**
     * Unwraps the file key with the user's private key and the encryption password. Any
     * CryptoException is reported as CRYPTO_UNKNOWN_ERROR and yields null.
     */
    private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey encryptedFileKey,
                                                 UserPrivateKey userPrivateKey) {
        // Retrieve the encryption password
        String encryptionPassword = mApplication.getEncryptionPassword();
        
        // Do the decryption
        PlainFileKey decryptedFileKey = null;
        try {
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            decryptedFileKey = cryptoWrapper.decryptFileKey(encryptedFileKey, userPrivateKey,
                    encryptionPassword);
        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format(
                    "Decryption of file key for download of '%d' failed. " +
                            "(%s)",
                    mNodeId, e));
            // Update local DB (error code)
            notifyStateFailed(mNodeId, SdsResponseCode.CRYPTO_UNKNOWN_ERROR);
        }
        
        return decryptedFileKey;
    }
    
    /**
     * Streams the response body to disk, decrypting block by block when fileKey is non-null, and
     * reports STARTED, throttled RUNNING updates and FINISHED. Network, file, crypto and cancel
     * errors end in the catch blocks below, each reporting FAILED or CANCELED, and the finally
     * block closes whichever streams were opened.
     */
    private void downloadFile(long nodeId, PlainFileKey fileKey) {
        // Prepare file reference
        String folderPath = mApplication.getFilesDir().getAbsolutePath() + "/downloads";
        File downloadFolder = new File(folderPath);
        // The node id alone forms the file name, so a second download of the same node overwrites
        // the earlier file.
        File file = new File(downloadFolder, Long.toString(nodeId));
        
        // Prepare REST request
        String token = mApplication.getAuthToken();
        Call<ResponseBody> call = mService.downloadFile(token, null, nodeId);
        
        InputStream is = null;
        OutputStream os = null;
        
        try {
            // The actual REST call
            Response<ResponseBody> response = null;
            try {
                // Executed directly rather than through HttpUtils. An IOException here becomes a
                // NetworkIOException so the catch below can tell it apart from a file-write error,
                // since both are IOExceptions.
                response = call.execute();
            } catch (IOException e) {
                throw new NetworkIOException(e.getCause());
            }
            
            // Check results
            long bytesTotal;
            // An error response is reported and the method returns before any file is opened, so
            // the finally block has nothing to close.
            if (!response.isSuccessful()) {
                // The REST call failed -> parse the error response
                SdsResponseCode responseCode =
                        ErrorResponseParser.parseFileDownloadError(response);
                
                Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", nodeId,
                        responseCode.getNumber()));
                // Update local DB (error code)
                notifyStateFailed(nodeId, responseCode);
                
                return;
            } else {
                // Retrieve the total number of bytes to be downloaded
                bytesTotal = response.body().contentLength();
            }
            
            // contentLength() is -1 when the server sends no length; the loop then never sees a
            // last block and finishes the cipher at end of stream instead.
            Log.d(LOG_TAG, String.format("Started download of node '%d'.", nodeId));
            
            // Update download status -> started
            notifyStateStarted(nodeId, bytesTotal);
            
            // Prepare decryption if required
            GCMBlockCipher cipher = null;
            // The tag string from the file key is converted once here and handed to decryptBlock
            // with every block.
            byte[] tag = null;
            
            // Cipher and tag are created only for encrypted nodes and stay null otherwise; every
            // use below is guarded by fileKey != null.
            if (fileKey != null) {
                cipher = createDecryptionCipher(fileKey);
                tag = CryptoUtils.stringToByteArray(fileKey.getTag());
            }
            
            long bytesProgress = 0;
            int bytesRead;
            // Reused for every read. A read may fill fewer than BLOCK_SIZE bytes even before the
            // end of the stream, which is why bytesRead is passed on.
            byte[] buffer = new byte[BLOCK_SIZE];
            
            is = new BufferedInputStream(response.body().byteStream());
            // Opening the file throws FileNotFoundException when the path can't be opened for
            // writing; the catch below reports that as FS_FILE_WRITE_FAILED.
            os = new FileOutputStream(file.getAbsolutePath());
            
            // Download process loop
            while (true) {
                try {
                    // A failed read is reported as CANCELED when cancelTask has set the flag, and
                    // as a network error otherwise.
                    bytesRead = is.read(buffer);
                } catch (IOException e) {
                    if (!mIsCanceled) {
                        throw new NetworkIOException(e.getCause());
                    } else {
                        throw new InterruptedException();
                    }
                }
                
                // Check if everything has finished successfully
                if (bytesRead == -1) {
                    // Without a known length (or for an empty file) no block was the last one:
                    // finish the cipher here, which writes the tail and checks the tag.
                    if (fileKey != null && (bytesTotal <= 0 || bytesProgress != bytesTotal)) {
                        // Example with an encrypted 5000-byte body: reads of 2048, 2048 and 904
                        // bytes bring bytesProgress to 5000, so the third block was already
                        // processed as the last one and this branch is skipped. With a
                        // contentLength of -1 or 0, a zero-length block is passed here with
                        // isLastBlock true.
                        byte[] decryptedData = decryptBlock(cipher, tag, buffer, 0, true);
                        try {
                            os.write(decryptedData, 0, decryptedData.length);
                        } catch (IOException e) {
                            throw new FileIOException(e.getCause());
                        }
                    }
                    break;
                }
                
                // Counts bytes received from the server, not bytes written. For encrypted nodes
                // this count is compared with contentLength to detect the final block.
                bytesProgress += bytesRead;
                
                // Write the buffered block to disk
                try {
                    if (fileKey != null) {
                        // True only when the received count equals contentLength exactly. If the
                        // count never lands on that value, no block is marked as last here, and
                        // the end-of-stream branch finishes the cipher instead.
                        boolean isLastBlock = (bytesProgress == bytesTotal);
                        byte[] decryptedData = decryptBlock(cipher, tag, buffer, bytesRead,
                                isLastBlock);
                        // Writes the whole returned array, whose length need not match bytesRead,
                        // because a GCM cipher can hold bytes back until the final call.
                        os.write(decryptedData, 0, decryptedData.length);
                    } else {
                        os.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    if (!mIsCanceled) {
                        throw new FileIOException(e.getCause());
                    } else {
                        throw new InterruptedException();
                    }
                }
                
                // Update database (download progress)
                notifyStateRunning(nodeId, bytesProgress, bytesTotal);
                
                // Manual cancellation check
                if (mIsCanceled) throw new InterruptedException();
            }
            
            // The download was successful
            Log.d(LOG_TAG, String.format("Download of node '%d' was successful.", nodeId));
            
            // Update database (download status -> finished)
            notifyStateFinished(nodeId, bytesTotal);
        } catch (NetworkIOException e) {
            // Also reached from the REST call above; both cases are reported as
            // NETWORK_COMMUNICATION_ERROR.
            Log.e(LOG_TAG, String.format("Network IO error occurred at download of node '%d'! " +
                            "(Exception message: %s)", nodeId, e.getMessage()));
            // Update database (error code)
            notifyStateFailed(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        } catch (CryptoException e) {
            // Raised by createDecryptionCipher or decryptBlock. The default code below covers any
            // crypto failure.
            Log.e(LOG_TAG, String.format("Decryption error occurred at download of node '%d'! " +
                    "(Exception message: %s)", nodeId, e.getMessage()));
            
            SdsResponseCode errorCode = SdsResponseCode.CRYPTO_DECRYPTION_FAILED;
            // A failed AES-GCM tag check is reported as a bad MAC
            if (e.getCause() instanceof InvalidCipherTextException) {
                errorCode = SdsResponseCode.CRYPTO_BAD_MAC;
            }
            // Update database (error code)
            notifyStateFailed(nodeId, errorCode);
        } catch (FileNotFoundException e) {
            // FileNotFoundException in this try can come only from opening the output file. Like
            // FileIOException, it is reported as FS_FILE_WRITE_FAILED.
            Log.e(LOG_TAG, String.format("File system IO error occurred at download of node '%d'! " +
                    "(Exception message: %s)", nodeId, e.getMessage()));
            // Update database (error code)
            notifyStateFailed(nodeId, SdsResponseCode.FS_FILE_WRITE_FAILED);
        } catch (FileIOException e) {
            Log.e(LOG_TAG, String.format("File system IO error occurred at download of node '%d'! " +
                    "(Exception message: %s)", nodeId, e.getMessage()));
            // Update database (error code)
            notifyStateFailed(nodeId, SdsResponseCode.FS_FILE_WRITE_FAILED);
        } catch (InterruptedException e) {
            // Every InterruptedException in this try is thrown by the loop itself once mIsCanceled
            // is set, since no call in it blocks on the thread's interrupt status.
            Log.d(LOG_TAG, String.format("Download of node '%d' was canceled", nodeId));
            // Update database (download status -> canceled)
            notifyStateCanceled(nodeId);
        } finally {
            // Close streams
            try {
                // The output stream is closed first, so its bytes are flushed before the network
                // stream is touched.
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException e) {
                Log.d(LOG_TAG, "Error while closing streams!", e);
            }
        }
    }
    
    /**
     * Initializes a GCM cipher for decryption from the plain file key through CryptoWrapper. The
     * same instance is then fed every block in order, ending with one call where isLastBlock is
     * true.
     */
    private GCMBlockCipher createDecryptionCipher(PlainFileKey fileKey) throws CryptoException {
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        
        return cryptoWrapper.startDecryption(fileKey);
    }
    
    /**
     * Wraps one read together with the tag in an EncryptedDataContainer and returns the decrypted
     * bytes from CryptoWrapper. A short read, for example 904 of 2048 bytes, is copied into a
     * 904-byte array so that stale bytes left in the buffer from an earlier read are not
     * decrypted; a full read passes the shared buffer itself.
     */
    private byte[] decryptBlock(GCMBlockCipher cipher, byte[] tag, byte[] block, int blockSize,
                                boolean isLastBlock) throws CryptoException {
        // Check if temp data array has correct size
        byte[] encData;
        if (blockSize < BLOCK_SIZE) {
            encData = new byte[blockSize];
            System.arraycopy(block, 0, encData, 0, blockSize);
        } else {
            encData = block;
        }
        
        // Create the data container object, that is provided for decryption
        EncryptedDataContainer encDataContainer = new EncryptedDataContainer(encData, tag);
        
        // Call the CryptoWrapper for decryption
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        return cryptoWrapper.processDecryption(cipher, encDataContainer, isLastBlock).getContent();
    }
    
    private void notifyStateCreated(long nodeId) {
        initDownloadsTable(nodeId);
        
        mCallback.onTaskCreated(nodeId);
    }
    
    private void notifyStateStarted(long nodeId, long bytesTotal) {
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.STARTED, 0, bytesTotal);
        
        mCallback.onTaskStarted(nodeId, bytesTotal);
    }
    
    /**
     * Drops updates that arrive within 250 ms of the last one sent. For example, with the last
     * update at t=1000, reads at t=1100 and t=1249 are skipped and one at t=1250 is written. The
     * final count is written by notifyStateFinished instead.
     */
    private void notifyStateRunning(long nodeId, long bytesProgress, long bytesTotal) {
        // Check if the progress update period has elapsed
        if (mProgressUpdateTime + PROGRESS_UPDATE_INTERVAL <= System.currentTimeMillis()) {
            updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.RUNNING, bytesProgress, bytesTotal);
            
            mCallback.onTaskRunning(nodeId, bytesProgress, bytesTotal);
            
            mProgressUpdateTime = System.currentTimeMillis();
        }
    }

    private void notifyStateFinished(long nodeId, long bytesTotal) {
        // Only the finished state also updates the Nodes table, setting the node's download_status
        // to FINISHED.
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.FINISHED, bytesTotal, bytesTotal);
        updateNodesTable(nodeId, SdsConstants.DownloadStatus.FINISHED);
        
        mCallback.onTaskFinished(nodeId, bytesTotal);
    }
    
    private void notifyStateCanceled(long nodeId) {
        // Uses the status-only overload, so bytes_read keeps its last throttled value and
        // error_code keeps whatever it held.
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.CANCELED);
        
        mCallback.onTaskCanceled(nodeId);
    }
    
    private void notifyStateFailed(long nodeId, SdsResponseCode responseCode) {
        // Set the error code that can be returned from this Runnable
        mResultCode = responseCode;
        
        // Update download status in DB
        updateDownloadsTable(nodeId, responseCode);
        
        mCallback.onTaskFailed(nodeId, responseCode);
    }
    
    /**
     * Inserts the row keyed by node id with the creation time in seconds and CREATED status. Byte
     * counts and error code start as null until a later update fills them.
     */
    private void initDownloadsTable(long nodeId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", nodeId);
        contentValues.put("created_at", System.currentTimeMillis() / 1000);
        contentValues.put("status", SdsConstants.DownloadStatus.CREATED);
        contentValues.putNull("bytes_read");
        contentValues.putNull("bytes_total");
        contentValues.putNull("error_code");
        
        mApplication.getContentResolver().insert(SdsProviderContract.Downloads.CONTENT_URI, contentValues);
    }
    
    /**
     * Changes only the status column; used for the canceled state.
     */
    private void updateDownloadsTable(long nodeId, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        
        mApplication.getContentResolver().update(SdsProviderContract.Downloads.buildUri(nodeId),
                contentValues, null, null);
    }
    
    /**
     * Writes status together with both byte counts; used for STARTED, RUNNING and FINISHED.
     */
    private void updateDownloadsTable(long nodeId, int status, long bytesRead, long bytesTotal) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        contentValues.put("bytes_read", bytesRead);
        contentValues.put("bytes_total", bytesTotal);
        
        mApplication.getContentResolver().update(SdsProviderContract.Downloads.buildUri(nodeId),
                contentValues, null, null);
    }
    
    /**
     * A failed row gets status FAILED plus the numeric response code; the byte counts stay as last
     * written.
     */
    private void updateDownloadsTable(long nodeId, SdsResponseCode responseCode) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", SdsConstants.DownloadStatus.FAILED);
        contentValues.put("error_code", responseCode.getNumber());
        
        mApplication.getContentResolver().update(SdsProviderContract.Downloads.buildUri(nodeId),
                contentValues, null, null);
    }

    private void updateNodesTable(long nodeId, int downloadStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_status", downloadStatus);
        
        mApplication.getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId),
                contentValues, null, null);
    }
    
    /**
     * Tags an IOException from the network side so that it reaches the network catch in
     * downloadFile rather than the file-write catch; only the original cause is kept.
     */
    private static class NetworkIOException extends IOException {
        public NetworkIOException(Throwable cause) {
            super(cause);
        }
    }
    
    /**
     * Tags an IOException from writing the output file so that downloadFile reports it as
     * FS_FILE_WRITE_FAILED; only the original cause is kept.
     */
    private static class FileIOException extends IOException {
        public FileIOException(Throwable cause) {
            super(cause);
        }
    }
}
