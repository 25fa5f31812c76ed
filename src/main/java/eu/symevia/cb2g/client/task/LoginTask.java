/*
 * Signs a user in with three REST calls made one after another on a background thread: a login
 * request that returns a token, then the user account and the system configuration, both fetched
 * with that token. A network exception or an unsuccessful response at any step ends the chain with
 * an error code, and later calls are never made. On success the three response bodies travel to
 * onPostExecute in an Object array of fixed order. There the weak-password and EULA flags are read
 * from the configuration, and the credentials, token and user data are stored. A server data
 * record keeps the version and auth methods from the stored one. Account flags that are null count
 * as false. The optional callback is told last.
 */
package eu.symevia.cb2g.client.task;

import android.os.AsyncTask;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.model.AuthData;
import eu.symevia.cb2g.client.model.ServerData;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.SdsResponse;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.AuthToken;
import eu.symevia.cb2g.rest.model.KeyValueEntry;
import eu.symevia.cb2g.rest.model.LoginRequest;
import eu.symevia.cb2g.rest.model.SystemConfigList;
import eu.symevia.cb2g.rest.model.UserAccount;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LoginTask extends AsyncTask<Void, Void, SdsResponse> {

    private static final String LOG_TAG = LoginTask.class.getSimpleName();

    private final SdsApplication mApplication;
    private final SdsService mService;

    private final AuthData mAuthData;
    /**
     * Optional; when it is null, a successful login still stores all data and only the
     * notification is skipped.
     */
    private Callback mCallback;

    public LoginTask(SdsApplication application, AuthData authData) {
        mApplication = application;
        mService = mApplication.getSdsService();
        mAuthData = authData;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected SdsResponse doInBackground(Void... params) {

        // create login request
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.login = mAuthData.getUserName();
        loginRequest.password = mAuthData.getPassword();
        loginRequest.authType = mAuthData.getAuthMethod();
        loginRequest.language = mAuthData.getLanguage();

        // send login request
        Call<AuthToken> lCall = mService.login(loginRequest);
        Response<AuthToken> lResponse;
        try {
            lResponse = HttpUtils.executeHttpRequest(LOG_TAG, lCall);
        } catch (IOException e) {
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        // A login rejection is decoded with the login-specific parser, while the two later calls
        // use the standard parser, so login failures can map to different response codes.
        if (!lResponse.isSuccessful()) {
            return new SdsResponse(ErrorResponseParser.parseLoginError(lResponse));
        }

        // The token from this body is the credential for both following requests, so the login
        // call must come first.
        AuthToken authToken = lResponse.body();

        // send user account request
        Call<UserAccount> uCall = mService.getUserAccount(authToken.token);
        Response<UserAccount> uResponse;
        try {
            uResponse = HttpUtils.executeHttpRequest(LOG_TAG, uCall);
        } catch (IOException e) {
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (!uResponse.isSuccessful()) {
            return new SdsResponse(ErrorResponseParser.parseStandardError(uResponse));
        }

        UserAccount userAccount = uResponse.body();

        // send system config request
        Call<SystemConfigList> cCall = mService.getSystemConfig(authToken.token);
        Response<SystemConfigList> cResponse;
        try {
            cResponse = HttpUtils.executeHttpRequest(LOG_TAG, cCall);
        } catch (IOException e) {
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (!cResponse.isSuccessful()) {
            return new SdsResponse(ErrorResponseParser.parseStandardError(cResponse));
        }

        SystemConfigList systemConfigList = cResponse.body();

        // return success
        Object[] data = new Object[] {authToken, userAccount, systemConfigList};
        // The order token, account, config is a contract with onPostExecute, which casts by index
        // 0, 1 and 2.
        return new SdsResponse(SdsResponseCode.AUTH_TOKEN_CREATED, data);
    }

    @Override
    protected void onPostExecute(SdsResponse response) {
        if (response.wasSuccessful()) {
            Log.d(LOG_TAG, "Authentication was successful.");

            // Changing the array order in doInBackground would make these casts throw
            // ClassCastException.
            Object[] data = (Object[]) response.getData();
            AuthToken authToken = (AuthToken) data[0];
            UserAccount userAccount = (UserAccount) data[1];
            SystemConfigList systemConfigList = (SystemConfigList) data[2];

            // parse system config
            boolean allowWeakPasswords = false;
            // Both flags stay false when their keys are missing. If a key occurs more than once,
            // the last entry in the list wins.
            boolean eulaActive = false;
            for (KeyValueEntry item : systemConfigList.items) {
                if (SdsUtils.equals(item.key, SdsConstants.SystemConfigs.ALLOW_WEAK_PASSWORDS)) {
                    allowWeakPasswords = SdsUtils.isTrue(item.value);
                } else if (SdsUtils.equals(item.key, SdsConstants.SystemConfigs.EULA_ACTIVE)) {
                    eulaActive = SdsUtils.isTrue(item.value);
                }
            }

            // store authentication data and token
            mApplication.storeAuthData(mAuthData);
            // Credentials and token are stored on the main thread, after the background work, so
            // nothing is persisted when any of the three requests fails.
            mApplication.storeAuthToken(authToken.token);

            // parse user data
            UserData userData = new UserData(userAccount.id,
                    userAccount.firstName, userAccount.lastName, userAccount.email,
                    (userAccount.needsToAcceptEULA != null) && userAccount.needsToAcceptEULA,
                    (userAccount.needsToChangeUserName != null) && userAccount.needsToChangeUserName,
                    (userAccount.needsToChangePassword != null) && userAccount.needsToChangePassword,
                    (userAccount.isEncryptionEnabled != null) && userAccount.isEncryptionEnabled);

            // store user data
            mApplication.storeUserData(userData);

            // get old server data
            ServerData oldServerData = mApplication.getServerData();

            // create new server data
            ServerData newServerData = new ServerData(
                    oldServerData.getVersion(), oldServerData.getAuthMethods(),
                    allowWeakPasswords, eulaActive);

            // store new server data
            mApplication.storeServerData(newServerData);

            if (mCallback != null) {
                mCallback.onSuccess();
            }
        } else {
            // The enum name is logged, and the code from the first failing step is passed on
            // unchanged.
            Log.d(LOG_TAG, "Authentication failed: Error " + response.getCode().name() + ".");

            if (mCallback != null) {
                mCallback.onFailure(response.getCode());
            }
        }
    }

    /**
     * onSuccess fires only after all data has been stored. onFailure receives either
     * NETWORK_COMMUNICATION_ERROR or a code parsed from the server's error response.
     */
    public interface Callback {
        void onSuccess();
        void onFailure(SdsResponseCode code);
    }
}
