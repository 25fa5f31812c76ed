/*
 * Builds the app's shared services once at process start: persisted auth, token, server, user and
 * encryption data are read from single-row SQLite tables into fields, the private file directories
 * are laid out on the first run, and an OkHttp client, Gson and Retrofit are assembled for
 * creating SdsService proxies. The order in onCreate matters: mStates must exist before the
 * flag-guarded migrations and file setup, and initOkHttp and initGson must run before initRetrofit
 * because createRetrofit passes mOkHttpClient and mGson to the builder. Each store/remove method
 * updates the cached field and its table together. Getters return only the cached field, except
 * getAuthToken.
 */
package eu.symevia.cb2g.client;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import eu.symevia.cb2g.client.data.DbContract;
import eu.symevia.cb2g.client.data.DbHelper;
import eu.symevia.cb2g.client.login.PinCodeHelper;
import eu.symevia.cb2g.client.model.AuthData;
import eu.symevia.cb2g.client.model.ServerData;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.util.TLSSocketFactory;
import eu.symevia.cb2g.client.util.ValidationUtils;
import eu.symevia.cb2g.rest.SdsService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Central application class for dependency injection.
 */
public class SdsApplication extends Application {

    private static final String LOG_TAG = SdsApplication.class.getSimpleName();

    /**
     * Generic application states.
     */
    private SdsStates mStates;

    /**
     * Global settings, not bound to the current user.
     */
    private SdsSettings mSettings;

    /**
     * Global, non-persistent data such as the sort method and the file filter.
     */
    private SdsGlobals mGlobals;

    /**
     * The database helper instance.
     */
    private DbHelper mDbHelper;

    /**
     * The {@link PinCodeHelper}.
     */
    private PinCodeHelper mPinCodeHelper;

    /**
     * The auth check helper.
     */
    private AuthCheckHelper mAuthCheckHelper;

    /**
     * The Retrofit instance.
     */
    private Retrofit mRetrofit;

    /**
     * The OK HTTP client.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * The Gson instance.
     */
    private Gson mGson;

    /**
     * Flag for connectivity state.
     */
    private boolean mIsConnected = false;

    /**
     * Type of the active network.
     */
    private int mConnectionType = 0;

    /*
     * AUTH DATA
     */

    /**
     * The current {@link AuthData} instance.
     */
    private AuthData mAuthData;

    /**
     * The current auth token.
     */
    private String mAuthToken;

    /**
     * The current {@link ServerData} instance.
     */
    private ServerData mServerData;

    /**
     * The current {@link UserData} instance.
     */
    private UserData mUserData;

    /**
     * The encryption password.
     */
    private String mEncryptionPassword;

    /*
     * INITIALIZATION METHODS
     */

    @Override
    public void onCreate() {
        super.onCreate();

        initLogger();

        // SdsStates is created first because migrateSettings, migrateData and initFileSystem all
        // read and set its flags.
        mStates = new SdsStates(this);
        mGlobals = new SdsGlobals(this);
        mSettings = new SdsSettings(this);

        // Settings are migrated before initRetrofit, which reads the server name from mSettings.
        migrateSettings();

        // The stored rows are loaded into fields first. The one-time data migration runs after
        // that, guarded by its own flag.
        initData();
        migrateData();

        initFileSystem();
        // The client and Gson built here are captured by createRetrofit, so both calls must stay
        // ahead of initRetrofit.
        initOkHttp();

        initGson();
        initRetrofit();

        // Takes a one-time snapshot of the active network so that isConnected has a value before
        // any broadcast arrives.
        initConnectivityState();
        // Connectivity changes reach only receivers registered at run time (API 24 and later).
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Both helpers are created last and receive the fully initialised application.
        // getAuthToken needs mAuthCheckHelper to be non-null.
        mPinCodeHelper = new PinCodeHelper(this);
        mAuthCheckHelper = new AuthCheckHelper(this);

    }

    private void initLogger() {
    }

    /**
     * The flag is set only after the migrator returns. If it throws, the flag stays false and the
     * migration runs again on the next start.
     */
    private void migrateSettings() {
        if (!mStates.isSettingMigrated()) {
            AppMigrator.migrateSettings(this);
            mStates.setSettingsMigrated(true);
        }
    }

    private void initData() {
        Log.d(LOG_TAG, "Init data.");
        mDbHelper = new DbHelper(this);

        Cursor cursor;
        // A single readable handle serves all five queries and is closed at the end. Each
        // store/remove method opens and closes its own handle.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Columns are read by position, so the indexes below depend on the column order of each
        // PROJECTION_ALL. Index 0 is skipped here.
        cursor = db.query("auth_data", DbContract.AuthDataEntry.PROJECTION_ALL,
                null, null, null, null, null);
        // Only the first row is used. The store methods write the fixed _id 1, and an empty table
        // leaves the field null.
        if (cursor.moveToFirst()) {
            mAuthData = new AuthData(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4)
            );
        } else {
            mAuthData = null;
        }
        cursor.close();

        cursor = db.query("auth_token", DbContract.AuthTokenEntry.PROJECTION_ALL,
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mAuthToken = cursor.getString(1);
        } else {
            mAuthToken = null;
        }
        cursor.close();

        cursor = db.query("server_data", DbContract.ServerDataEntry.PROJECTION_ALL,
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // auth_methods holds one string joined by SdsUtils.toString and split back by
            // toStringArray. The flags were written as 1/0, so a stored 1 gives true and 0 gives
            // false.
            mServerData = new ServerData(
                    cursor.getString(1),
                    SdsUtils.toStringArray(cursor.getString(2)),
                    cursor.getInt(3) > 0,
                    cursor.getInt(4) > 0
            );
        } else {
            mServerData = null;
        }
        cursor.close();

        cursor = db.query("user", DbContract.UserEntry.PROJECTION_ALL,
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // Unlike the other tables, the user row's column 0 is the user's own id and is passed
            // into UserData.
            mUserData = new UserData(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4) > 0,
                    cursor.getInt(5) > 0,
                    cursor.getInt(6) > 0,
                    cursor.getInt(7) > 0
            );
        } else {
            mUserData = null;
        }
        cursor.close();

        cursor = db.query("encryption_password", DbContract.EncryptionPasswordEntry.PROJECTION_ALL,
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mEncryptionPassword = cursor.getString(1);
        } else {
            mEncryptionPassword = null;
        }
        cursor.close();

        db.close();
    }

    private void migrateData() {
        if (!mStates.isDataMigrated()) {
            AppMigrator.migrateData(this);
            mStates.setDataMigrated(true);
        }
    }

    /**
     * Runs only until the flag is set. It first wipes everything under getFilesDir() and then
     * creates the five working folders. A crash before the flag is set repeats both steps on the
     * next start.
     */
    private void initFileSystem() {
        if (!mStates.isFileSystemInitialized()) {
            Log.i(LOG_TAG, "Init file system.");
            clearDir(getFilesDir());

            createDir(SdsConstants.FilePaths.DOWNLOADS);
            createDir(SdsConstants.FilePaths.UPLOADS);
            createDir(SdsConstants.FilePaths.IMAGES);
            createDir(SdsConstants.FilePaths.THUMBNAILS);
            createDir(SdsConstants.FilePaths.BANNERS);

            mStates.setFileSystemInitialized(true);
        }
    }

    /**
     * Recurses into subdirectories before deleting them, because File.delete fails on a non-empty
     * directory. A failed delete is only logged, and the loop goes on.
     */
    private void clearDir(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                clearDir(file);
            }
            if (file.delete()) {
                Log.i(LOG_TAG, "Successfully deleted '" + file.getAbsolutePath() + "'.");
            } else {
                Log.e(LOG_TAG, "File system IO error: Can not delete '" + file.getAbsolutePath() + "'!");
            }
        }
    }

    /**
     * mkdir creates only the last path level, so each name must be a single folder directly under
     * getFilesDir(). An existing folder is left untouched.
     */
    private void createDir(String dirName) {
        File dir = new File(getFilesDir().getAbsolutePath() + "/" + dirName);
        if (!dir.exists()) {
            if (dir.mkdir()) {
                Log.i(LOG_TAG, "Successfully created folder '" + dirName + "'.");
            } else {
                Log.e(LOG_TAG, "File system IO error: Can not create folder '" + dirName + "'!");
            }
        }
    }

    /**
     * The custom socket factory is installed only when it and the platform trust manager were both
     * built; otherwise OkHttp keeps its default TLS setup. Connect, read and write each time out
     * after 15 seconds.
     */
    private void initOkHttp() {
        Log.d(LOG_TAG, "Init OkHttp.");
        SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
        X509TrustManager x509TrustManager = getX509TrustManager();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (sslSocketFactory != null && x509TrustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
        }

        // As a network interceptor, it runs on each request that actually goes to the network.
        builder.addNetworkInterceptor(new UserAgentInterceptor());

        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);

        mOkHttpClient = builder.build();
    }

    /**
     * Returns null when TLSSocketFactory cannot be built, which makes initOkHttp fall back to
     * OkHttp's defaults.
     */
    private SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslSocketFactory = new TLSSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            Log.e(LOG_TAG, "Error while creating SSL socket factory!", ex);
        }
        return sslSocketFactory;
    }

    private X509TrustManager getX509TrustManager() {
        X509TrustManager x509TrustManager = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default CA
            // store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp's sslSocketFactory(factory, trustManager) takes one X509TrustManager, so any
            // other result yields null and the custom factory is skipped.
            if (trustManagers.length == 1 && (trustManagers[0] instanceof X509TrustManager)) {
                x509TrustManager = (X509TrustManager) trustManagers[0];
            } else {
                Log.e(LOG_TAG, String.format("Error while retrieving X509 trust manager!" +
                        " (TrustMangers: %s)", Arrays.toString(trustManagers)));
            }
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            Log.e(LOG_TAG, "Error while retrieving X509 trust manager!", ex);
        }
        return x509TrustManager;
    }

    public void initGson() {
        Log.d(LOG_TAG, "Init Gson.");
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Any body returned for a Void response type becomes null instead of being parsed.
        gsonBuilder.registerTypeAdapter(Void.class, new JsonDeserializer<Void>() {
            @Override
            public Void deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
                return null;
            }
        });
        mGson = gsonBuilder.create();
    }

    /**
     * Reads the server name each time it is called, so calling it again after that setting changes
     * rebuilds mRetrofit for the new server.
     */
    public void initRetrofit() {
        Log.d(LOG_TAG, "Init Retrofit.");

        String serverName = mSettings.getServerName();

        mRetrofit = createRetrofit(serverName);
    }

    private Retrofit createRetrofit(String serverName) {
        String baseUrl;

        // An invalid name is logged and replaced by the loopback address, so
        // Retrofit.Builder.baseUrl still gets a parseable URL. Calls then go to the device itself.
        if (ValidationUtils.checkIsValidServerUrl(serverName)) {
            baseUrl = serverName;
        } else {
            Log.e(LOG_TAG, String.format("Invalid server url '%s'!", serverName));
            baseUrl = "http://127.0.0.1";
        }

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();
    }

    /**
     * With no active network, both the flag and the type fall back: mIsConnected becomes false and
     * mConnectionType becomes 0.
     */
    public void initConnectivityState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        mIsConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        mConnectionType = networkInfo != null ? networkInfo.getType() : 0;
    }

    /*
     * APPLICATION DATA GETTERS AND SETTERS
     */

    /**
     * Get the globals.
     *
     * @return Returns the {@link SdsGlobals} instance.
     */
    public SdsGlobals getGlobals() {
        return mGlobals;
    }

    /**
     * Get the settings.
     *
     * @return Returns the {@link SdsSettings} instance.
     */
    public SdsSettings getSettings() {
        return mSettings;
    }

    /**
     * Get the states.
     *
     * @return Returns the {@link SdsStates} instance.
     */
    public SdsStates getStates() {
        return mStates;
    }

    /**
     * Get the connectivity state.
     *
     * @return Returns if the application is connected.
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Get the connection type.
     *
     * @return Returns the active network's connection type.
     */
    public int getConnectionType() {
        return mConnectionType;
    }

    /**
     * Get the {@link PinCodeHelper} instance.
     *
     * @return Returns the {@link PinCodeHelper} instance.
     */
    public PinCodeHelper getPinCodeHelper() {
        return mPinCodeHelper;
    }

    /**
     * Get the {@link AuthData}.
     *
     * @return Returns the {@link AuthData}.
     */
    public AuthData getAuthData() {
        return mAuthData;
    }

    /**
     * Store the {@link AuthData}.
     *
     * @param authData The {@link AuthData}.
     */
    public synchronized void storeAuthData(AuthData authData) {
        // The cached field is set before the write. Replacing the row with the fixed _id 1 keeps
        // at most one row, which is the row initData reads back.
        mAuthData = authData;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("user_name", authData.getUserName());
        if (authData.getPassword() != null)
            values.put("password", authData.getPassword());
        else
            values.putNull("password");
        if (authData.getAuthMethod() != null)
            values.put("method", authData.getAuthMethod());
        else
            values.putNull("method");
        if (authData.getLanguage() != null)
            values.put("language", authData.getLanguage());
        else
            values.putNull("language");

        db.replace("auth_data", null, values);

        db.close();
    }

    /**
     * Delete the {@link AuthData} or the password of the user.
     */
    public synchronized void removeAuthData() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Keeping the user name leaves the row with only user_name set, so the next start restores
        // an AuthData with a name but no password, method or language.
        if (mSettings.isSaveUserName()) {
            mAuthData = new AuthData(mAuthData.getUserName(), null, null, null);

            ContentValues values = new ContentValues();
            values.putNull("password");
            values.putNull("method");
            values.putNull("language");

            db.update("auth_data", values,
                    "_id" + "=1", null);
        } else {
            // Without the saved-user-name setting, both the field and every row of auth_data are
            // cleared.
            mAuthData = null;

            db.delete("auth_data", null, null);
        }

        db.close();
    }

    /**
     * Get the auth token.
     *
     * @return Returns the auth token or <code>null</code>.
     */
    public String getAuthToken() {
        // Refresh the authentication before handing out the token
        mAuthCheckHelper.refreshAuthentication(mAuthToken, mAuthData);

        // Returns the field as it is after refreshAuthentication has run.
        return mAuthToken;
    }

    /**
     * Returns the cached token without triggering refreshAuthentication.
     */
    public String getCurrentAuthToken() {
        return mAuthToken;
    }

    /**
     * Store the auth token.
     *
     * @param authToken The current auth token.
     */
    public synchronized void storeAuthToken(String authToken) {
        // Uses the same single-row pattern as storeAuthData: field first, then the row with _id 1
        // is replaced.
        mAuthToken = authToken;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("token", authToken);

        db.replace("auth_token", null, values);

        db.close();
    }

    /**
     * Clears the field and deletes every auth_token row, so initData restores null on the next
     * start.
     */
    public synchronized void removeAuthToken() {
        mAuthToken = null;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.delete("auth_token", null, null);

        db.close();
    }

    /**
     * Get the server data.
     *
     * @return Returns the {@link ServerData}.
     */
    public ServerData getServerData() {
        return mServerData;
    }

    /**
     * Store the server data.
     *
     * @param serverData The current {@link ServerData}.
     */
    public synchronized void storeServerData(ServerData serverData) {
        mServerData = serverData;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("version", serverData.getVersion());
        // Joined into one string here and split again by SdsUtils.toStringArray in initData.
        values.put("auth_methods",
                SdsUtils.toString(serverData.getAuthMethods()));
        values.put("allow_weak_passwords",
                serverData.isAllowWeakPasswords() ? 1 : 0);
        values.put("eula_active",
                serverData.isEulaActive() ? 1 : 0);

        db.replace("server_data", null, values);

        db.close();
    }


    /**
     * Store the {@link UserData}.
     *
     * @param userData The current {@link UserData}.
     */
    public synchronized void storeUserData(UserData userData) {
        // The row is keyed by the user's own id, so replace overwrites a row only when the id is
        // the same.
        mUserData = userData;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", userData.getId());
        values.put("first_name", userData.getFirstName());
        values.put("last_name", userData.getLastName());
        values.put("email", userData.getEMail());
        values.put("needs_accept_eula", userData.needsToAcceptEula() ? 1 : 0);
        values.put("needs_change_user_name", userData.needsToChangeUserName() ? 1 : 0);
        values.put("needs_change_password", userData.needsToChangePassword() ? 1 : 0);
        values.put("has_encryption_enabled", userData.hasEncryptionEnabled() ? 1 : 0);

        db.replace("user", null, values);

        db.close();
    }

    /**
     * Get the {@link UserData}.
     *
     * @return Returns the {@link UserData}.
     */
    public UserData getUserData() {
        return mUserData;
    }

    /**
     * Delete the {@link UserData}.
     */
    public synchronized void removeUserData() {
        // Deletes every user row, whatever its id.
        mUserData = null;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.delete("user", null, null);

        db.close();
    }

    /**
     * Store the encryption password.
     *
     * @param encryptionPassword The encryption password.
     */
    public synchronized void storeEncryptionPassword(String encryptionPassword) {
        // Single row with _id 1, read back by initData into mEncryptionPassword.
        mEncryptionPassword = encryptionPassword;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("password", encryptionPassword);

        db.replace("encryption_password", null, values);

        db.close();
    }

    /**
     * Get the encryption password.
     *
     * @return Returns the encryption password or <code>null</code>.
     */
    public String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    /**
     * Delete the encryption password.
     */
    public synchronized void removeEncryptionPassword() {
        mEncryptionPassword = null;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.delete("encryption_password", null, null);

        db.close();
    }

    /**
     * Delete the node data.
     */
    public void removeNodeData() {
        // A one-thread executor runs the deletes off the caller's thread. Inside, the runnable
        // locks the same monitor as the synchronized store/remove methods, so their writes do not
        // interleave.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (SdsApplication.this) {
                    SQLiteDatabase db = mDbHelper.getWritableDatabase();
                    // Keeps the root node row: with ROOT = 0 the clause is "_id != 0". The
                    // downloads, uploads and banners tables are emptied completely.
                    db.delete("nodes", "_id" + " != " + SdsConstants.NodeIds.ROOT, null);
                    db.delete("downloads", null, null);
                    db.delete("uploads", null, null);
                    db.delete("banners", null, null);
                    db.close();
                }
            }
        }, 5, TimeUnit.SECONDS); // Perform the operation with a delay of five seconds
        // The scheduled delete still runs; the executor's thread ends after it.
        executor.shutdown();
    }

    /*
     * SERVICE METHODS
     */

    /**
     * Get the service with the default server url.
     *
     * @return Returns the {@link SdsService}.
     */
    public SdsService getSdsService() {
        // Creates a proxy from the shared Retrofit, which targets the server name read at the last
        // initRetrofit call.
        return mRetrofit.create(SdsService.class);
    }

    /**
     * Get the service with the specific server url.
     *
     * @param serverUrl The server url.
     * @return Returns the {@link SdsService}.
     */
    public SdsService getSdsService(String serverUrl) {
        // Builds a separate Retrofit per call that shares the OkHttp client and Gson. An invalid
        // URL falls back to loopback, as in createRetrofit.
        return createRetrofit(serverUrl).create(SdsService.class);
    }

    /*
     * GENERAL METHODS
     */

    /**
     * Build the api url.
     *
     * @param path The path parts.
     * @return Returns the final api url.
     */
    public String buildApiUrl(String... path) {
        StringBuilder builder = new StringBuilder();
        builder.append(mSettings.getServerName());
        builder.append("/api-cb2go/v4");
        for (String pathPart : path) {
            builder.append("/").append(pathPart);
        }
        return builder.toString();
    }

    /**
     * Check if the application has the permission to read from the external storage.
     *
     * @return Returns <code>true</code> if the permission is granted and <code>false</code> otherwise.
     */
    public boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /*
     * INNER CLASSES
     */

    private static class UserAgentInterceptor implements Interceptor {
        /**
         * Stays null until the first intercepted request builds it.
         */
        private String mUserAgent;

        private void init() {
            // Built in a local, so a concurrent request never sees the string without its suffix.
            String userAgent = "Android-Client/4.0.3";
            final String CLIENT_ID = "00000000-0000-0000-0000-000000000000";
            if (CLIENT_ID != null) {
                // The tag is the first eight characters of CLIENT_ID and is shown in parentheses
                // after the suffix.
                String devTag = CLIENT_ID.substring(0, 8);
                userAgent += "/com.example.brand (" + devTag + ")";
            }
            mUserAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Requests that race before mUserAgent is set may each run init. Every run produces
            // the same string.
            if (mUserAgent == null) {
                init();
            }
            Request request = chain.request();
            // Request.Builder.header replaces any existing User-Agent instead of adding a second
            // one.
            request = request.newBuilder().header("User-Agent", mUserAgent).build();
            return chain.proceed(request);
        }
    }

}
