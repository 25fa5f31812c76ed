package eu.symevia.cb2g.client.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.crypto.CryptoException;
import eu.symevia.cb2g.crypto.CryptoWrapper;
import eu.symevia.cb2g.crypto.model.EncryptedFileKey;
import eu.symevia.cb2g.crypto.model.PlainFileKey;
import eu.symevia.cb2g.crypto.model.UserKeyPair;
import eu.symevia.cb2g.crypto.model.UserPrivateKey;
import eu.symevia.cb2g.crypto.model.UserPublicKey;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.FileFileKeyContainer;
import eu.symevia.cb2g.rest.model.FileKeyContainer;
import eu.symevia.cb2g.rest.model.MissingFileKeys;
import eu.symevia.cb2g.rest.model.SetFileKeysRequest;
import eu.symevia.cb2g.rest.model.SetFileKeysRequestItem;
import eu.symevia.cb2g.rest.model.UserFileKeyContainer;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.model.UserPublicKeyContainer;
import eu.symevia.cb2g.rest.model.UserUserPublicKeyContainer;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Service that creates missing file keys for an encrypted node. The work is done in a
 * background thread.
 */
public class FileKeyCreatorService extends Service {

    /* Constants */

    private static final String LOG_TAG = FileKeyCreatorService.class.getSimpleName();

    /**
     * Intents must carry exactly this action string. Any other value is rejected in
     * onStartCommand.
     */
    public static final String ACTION_CREATE = "ch.example.cb2g.action.CREATE";

    /**
     * This extra is read as a long, so it must be put into the intent as a long.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";

    /* Attributes */

    private SdsApplication mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both a missing action and an unknown action throw from onStartCommand on the main thread
        // before any thread is started.
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        // Without the extra, the node ID defaults to 0. It is then looked up like any other ID.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        switch (action) {
            case ACTION_CREATE: {
                // Each start command spawns its own thread. Two starts for the same node therefore
                // run concurrently and both query and upload keys.
                startCreation(nodeId);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        }
        // With START_NOT_STICKY the system does not restart the service after it is killed.
        // Creation runs that have not finished are not redone, and onStartCommand never receives a
        // restart with a null intent.
        return START_NOT_STICKY;
    }

    private void startCreation(long nodeId) {
        // The thread is constructed on the calling thread, so the SdsService is fetched there.
        // Only run() executes in the background.
        FileKeyCreatorThread fileKeyCreatorThread = new FileKeyCreatorThread(nodeId);
        fileKeyCreatorThread.start();
    }

    /**
     * Converts a {@link UserKeyPairContainer} from Retrofit to a {@link UserKeyPair}
     * for further processing with the {@link eu.symevia.cb2g.crypto.CryptoWrapper}.
     *
     * @param userKeyPairContainer User key pair received from back-end.
     * @return Converted user key pair for further processing.
     */
    private static UserKeyPair convert(UserKeyPairContainer userKeyPairContainer) {
        // The convert overloads copy fields one to one and do no validation. Null fields pass
        // through unchanged.
        UserPrivateKey userPrivateKey = new UserPrivateKey();
        userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
        userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);
        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
        userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);
        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(userPrivateKey);
        userKeyPair.setUserPublicKey(userPublicKey);
        return userKeyPair;
    }

    /**
     * Converts a {@link UserPublicKeyContainer} from Retrofit to a {@link UserPublicKey}
     * for further processing with the {@link eu.symevia.cb2g.crypto.CryptoWrapper}.
     *
     * @param userPublicKeyContainer User public key received from back-end.
     * @return Converted user public key for further processing.
     */
    private static UserPublicKey convert(UserPublicKeyContainer userPublicKeyContainer) {
        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userPublicKeyContainer.version);
        userPublicKey.setPublicKey(userPublicKeyContainer.publicKey);
        return userPublicKey;
    }

    /**
     * Converts a {@link FileKeyContainer} from Retrofit to a {@link EncryptedFileKey}
     * for further processing with the {@link eu.symevia.cb2g.crypto.CryptoWrapper}.
     *
     * @param fileKeyContainer File key received from back-end.
     * @return Converted file key for further processing.
     */
    private static EncryptedFileKey convert(FileKeyContainer fileKeyContainer) {
        EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
        encryptedFileKey.setKey(fileKeyContainer.key);
        encryptedFileKey.setIv(fileKeyContainer.iv);
        encryptedFileKey.setTag(fileKeyContainer.tag);
        encryptedFileKey.setVersion(fileKeyContainer.version);
        return encryptedFileKey;
    }

    /**
     * Converts an {@link EncryptedFileKey} from {@link eu.symevia.cb2g.crypto.CryptoWrapper}
     * to a {@link FileKeyContainer} for further processing with Retrofit.
     *
     * @param encryptedFileKey File key received from {@link eu.symevia.cb2g.crypto.CryptoWrapper}.
     * @return Converted file key for further processing.
     */
    private static FileKeyContainer convert(EncryptedFileKey encryptedFileKey) {
        FileKeyContainer fileKeyContainer = new FileKeyContainer();
        fileKeyContainer.key = encryptedFileKey.getKey();
        fileKeyContainer.iv = encryptedFileKey.getIv();
        fileKeyContainer.tag = encryptedFileKey.getTag();
        fileKeyContainer.version = encryptedFileKey.getVersion();
        return fileKeyContainer;
    }

    /**
     * Thread to encrypt the file key for all users. The result is pushed to the back-end.
     */
    private class FileKeyCreatorThread extends Thread {

        /* Attributes */

        private long mNodeId;

        /**
         * This is obtained once per thread, in the constructor.
         */
        private SdsService mService;

        /* Constructor */

        public FileKeyCreatorThread(long nodeId) {
            mNodeId = nodeId;
            mService = mApplication.getSdsService();
        }

        /* Thread implementation */

        @Override
        public void run() {
            // The local content provider is checked before any network request. If the node is not
            // encrypted, or no row exists for it, the thread ends without logging.
            if (!isNodeEncrypted(mNodeId)) {
                return;
            }

            Log.d(LOG_TAG, String.format("Started creation of file keys for file '%d'", mNodeId));

            // This check must come before decryptEncryptedFileKey, which reads the encryption
            // password from the application when it is called.
            if (!isEncryptionSetUp()) {
                return;
            }

            UserKeyPair userKeyPair = getUserKeyPair();
            if (userKeyPair == null) {
                return;
            }

            MissingFileKeys missingFileKeys = getMissingFileKeys(mNodeId);
            // A null result means the query failed and has already been logged. Empty lists mean
            // there is either no key to decrypt or no user who needs one, so nothing is uploaded.
            if (missingFileKeys == null || missingFileKeys.files == null
                    || missingFileKeys.files.length == 0 || missingFileKeys.users == null
                    || missingFileKeys.users.length == 0) {
                return;
            }

            // Only the first entry of files is used. Its key, encrypted for the current user, is
            // decrypted once and then encrypted again for every user in the users list.
            FileFileKeyContainer fileKey = missingFileKeys.files[0];
            UserUserPublicKeyContainer[] userPublicKeys = missingFileKeys.users;

            EncryptedFileKey efk;
            PlainFileKey pfk;
            try {
                efk = convert(fileKey.fileKeyContainer);
                pfk = decryptEncryptedFileKey(efk, userKeyPair.getUserPrivateKey());
            } catch (CryptoException e) {
                Log.e(LOG_TAG, String.format("Decryption of file key for file '%d' failed.",
                        mNodeId), e);
                return;
            }

            ArrayList<UserFileKeyContainer> userFileKeys = new ArrayList<>();
            // Any CryptoException while encrypting for one user ends the whole run. No partial
            // list of keys is uploaded, and the keys already built are discarded.
            try {
                for (UserUserPublicKeyContainer userPublicKey : userPublicKeys) {
                    UserPublicKey puk = convert(userPublicKey.publicKeyContainer);
                    Log.d(LOG_TAG, String.format("Started encryption of file key for file '%d' and user '%d'", mNodeId, userPublicKey.id));
                    // efk is reused here. After this line it holds the key for this user, not the
                    // key received from the back-end.
                    efk = createEncryptedFileKey(pfk, puk);
                    Log.d(LOG_TAG, String.format("Finished encryption of file key for file '%d' and user '%d'", mNodeId, userPublicKey.id));
                    FileKeyContainer newFileKey = convert(efk);
                    UserFileKeyContainer userFileKey = new UserFileKeyContainer();
                    userFileKey.userId = userPublicKey.id;
                    userFileKey.fileKey = newFileKey;
                    userFileKeys.add(userFileKey);
                }
            } catch (CryptoException e) {
                Log.e(LOG_TAG, String.format("Encryption of file key for file '%d' failed.",
                        mNodeId), e);
                return;
            }

            // A failed upload is logged inside setFileKeys and is not retried. Here only success
            // is logged.
            boolean wasSetFileKeysSuccessful = setFileKeys(mNodeId, userFileKeys);
            if (wasSetFileKeysSuccessful) {
                Log.d(LOG_TAG, String.format("Creation of file keys for file '%d' was successful.",
                        mNodeId));
            }
        }

        /* Helpers */

        /**
         * Helper to check if a node is encrypted.
         *
         * @return <code>true</code> if it is an encrypted node, <code>false</code> otherwise.
         */
        private boolean isNodeEncrypted(long nodeId) {
            ContentResolver contentResolver = mApplication.getContentResolver();
            Uri uri = SdsProviderContract.Nodes.buildUri(nodeId);
            Cursor cursor = contentResolver.query(uri, SdsProviderContract.Nodes.PROJECTION_BASIC,
                    null, null, null);
            boolean isEncrypted = false;
            if (cursor != null && cursor.moveToNext()) {
                // Column 9 of the basic projection holds the encryption flag
                isEncrypted = cursor.getInt(9) > 0;
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
            return isEncrypted;
        }

        /**
         * Helper to check if the user has set up encryption.
         *
         * @return <code>true</code> if encryption is set up, <code>false</code> otherwise.
         */
        private boolean isEncryptionSetUp() {
            // Check if encryption is enabled for the user
            if (!mApplication.getUserData().hasEncryptionEnabled()) {
                return false;
            }

            // Check if encryption password is in memory
            return mApplication.getEncryptionPassword() != null;
        }

        /**
         * Queries the encrypted user key pair for the current user.
         *
         * @return User key pair or <code>null</code> if the query or request failed.
         */
        private UserKeyPair getUserKeyPair() {
            // The pair stays null on every failure path. The caller treats null as "stop without
            // creating keys".
            UserKeyPair pair = null;

            // Build request
            String authToken = mApplication.getCurrentAuthToken();
            Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);

            // Send request
            Response<UserKeyPairContainer> typedResponse;
            try {
                // HttpUtils returns a raw Response, so it is cast to the expected body type. An
                // IOException ends the query with a null pair.
                Response response = HttpUtils.executeHttpRequest(LOG_TAG, call);
                typedResponse = (Response<UserKeyPairContainer>) response;
            } catch (IOException e) {
                // Technical problem with server communication
                Log.e(LOG_TAG, "Server communication failed at query of user key pair!", e);
                return pair;
            }

            // Handle response
            if (!typedResponse.isSuccessful()) {
                SdsResponseCode code = ErrorResponseParser.parseUserKeyPairQueryError(typedResponse);
                Log.e(LOG_TAG, String.format("Query of user key pair failed with '%d'!", code.getNumber()));
            } else {
                // The body is converted field by field. Both key containers in it must be present,
                // or convert throws a NullPointerException.
                UserKeyPairContainer userKeyPairContainer = typedResponse.body();
                pair = convert(userKeyPairContainer);
            }

            return pair;
        }

        /**
         * Queries missing file keys.
         *
         * @param fileId File ID to query missing file key for.
         * @return Missing file keys or <code>null</code> if an error occurred.
         */
        private MissingFileKeys getMissingFileKeys(long fileId) {
            // The keys stay null on every failure path, which the caller checks first.
            MissingFileKeys keys = null;

            // Build request
            String authToken = mApplication.getAuthToken();
            Call<MissingFileKeys> call = mService.getMissingFileKeys(authToken, fileId);

            // Send request
            Response<MissingFileKeys> typedResponse;
            try {
                Response response = HttpUtils.executeHttpRequest(LOG_TAG, call);
                // This uses the same raw-Response cast as in getUserKeyPair. A null return covers
                // both communication errors and error responses.
                typedResponse = (Response<MissingFileKeys>) response;
            } catch (IOException e) {
                // Technical problem with server communication
                Log.e(LOG_TAG, "Server communication failed at query of missing file keys!", e);
                return keys;
            }

            // Handle response
            if (!typedResponse.isSuccessful()) {
                SdsResponseCode code = ErrorResponseParser.parseMissingFileKeysQueryError(typedResponse);
                Log.e(LOG_TAG, String.format("Query of missing file keys failed with '%d'!", code.getNumber()));
            } else {
                keys = typedResponse.body();
            }

            return keys;
        }

        /**
         * Uploads the given per-user keys for nodeId. It returns true only if the back-end
         * answered with a successful status.
         */
        private boolean setFileKeys(long nodeId, List<UserFileKeyContainer> userFileKeys) {
            // Build request
            String authToken = mApplication.getAuthToken();
            // There is one request item per user key, and every item carries the same node ID. All
            // keys are sent in a single request.
            SetFileKeysRequestItem[] requestItems
                    = new SetFileKeysRequestItem[userFileKeys.size()];
            for (int i = 0; i < userFileKeys.size(); ++i) {
                SetFileKeysRequestItem requestItem = new SetFileKeysRequestItem();
                requestItem.fileId = nodeId;
                requestItem.userId = userFileKeys.get(i).userId;
                requestItem.fileKey = userFileKeys.get(i).fileKey;
                requestItems[i] = requestItem;
            }
            SetFileKeysRequest request =  new SetFileKeysRequest();
            request.items = requestItems;
            Call<Void> call = mService.setFileKeys(authToken, request);

            // Send request
            Response<Void> typedResponse;
            try {
                Response response = HttpUtils.executeHttpRequest(LOG_TAG, call);
                typedResponse =  (Response<Void>) response;
            } catch (IOException e) {
                // Technical problem with server communication
                Log.e(LOG_TAG, "Server communication failed at upload file keys!", e);
                return false;
            }

            // Handle response
            boolean wasSuccessful = true;
            if (!typedResponse.isSuccessful()) {
                SdsResponseCode code
                        = ErrorResponseParser.parseSetFileKeysError(typedResponse);
                Log.e(LOG_TAG, String.format("Upload of file keys failed with '%d'!",
                        code.getNumber()));
                wasSuccessful = false;
            }

            return wasSuccessful;
        }

        /**
         * Decrypts the file key with the current user's private key, using the encryption password
         * held in memory.
         */
        private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey encryptedFileKey,
                                                     UserPrivateKey userPrivateKey)
                throws CryptoException {
            // The password is read at the moment of decryption, not when the thread was created.
            // If it is cleared in between, null is passed to decryptFileKey.
            String password = mApplication.getEncryptionPassword();
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.decryptFileKey(encryptedFileKey, userPrivateKey, password);
        }

        /**
         * Encrypts the plain file key for a single user's public key.
         */
        private EncryptedFileKey createEncryptedFileKey(PlainFileKey plainFileKey,
                                                        UserPublicKey userPublicKey)
                throws CryptoException {
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.encryptFileKey(plainFileKey, userPublicKey);
        }

    }

}
