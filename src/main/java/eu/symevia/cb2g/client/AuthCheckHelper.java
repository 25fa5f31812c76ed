/*
 * Keeps the stored auth token usable and the cached user data current, doing real work at most
 * once per minute after a successful check. refreshAuthentication first asks the server whether
 * the old token still works. Only when the result is AUTH_UNAUTHORIZED does it log in again with
 * the saved credentials and check the new token. The result then decides whether the token is
 * stored or removed, and whether a success or failure intent is broadcast. On success it triggers
 * fetching the user account and key pair, which can clear the saved encryption password. mService
 * is re-read on each run that passes the throttle, and every private helper relies on it being set
 * by then.
 */
package eu.symevia.cb2g.client;

import android.content.Intent;
import android.util.Log;

import eu.symevia.cb2g.client.model.AuthData;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.crypto.CryptoWrapper;
import eu.symevia.cb2g.crypto.model.UserKeyPair;
import eu.symevia.cb2g.crypto.model.UserPrivateKey;
import eu.symevia.cb2g.crypto.model.UserPublicKey;
import eu.symevia.cb2g.rest.HttpStatus;
import eu.symevia.cb2g.rest.SdsResponse;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.AuthToken;
import eu.symevia.cb2g.rest.model.LoginRequest;
import eu.symevia.cb2g.rest.model.UserAccount;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class AuthCheckHelper {
    private static final String LOG_TAG = AuthCheckHelper.class.getSimpleName();

    /**
     * One minute in milliseconds, compared with System.currentTimeMillis().
     */
    private static final int AUTH_CHECK_INTERVAL = 60 * 1000;

    public static final String EVENT_AUTH_SUCCESS = "com.example.cb2g.event.AUTH_SUCCESS";
    public static final String EVENT_AUTH_FAILED = "com.example.cb2g.event.AUTH_FAILED";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private final SdsApplication mApplication;
    private SdsService mService;

    /**
     * Wall-clock time of the last successful refresh; 0 means none yet, so the first call always
     * proceeds.
     */
    private long mAuthTokenRefreshTime = 0;

    public AuthCheckHelper(SdsApplication application) {
        mApplication = application;
    }

    public void refreshAuthentication(String oldAuthToken, AuthData authData) {
        // Throttle: with a refresh at 100000 and a call at 150000, 100000 + 60000 = 160000 >
        // 150000, so the call returns at once. Failed attempts do not move the time, so the next
        // call retries immediately.
        if (mAuthTokenRefreshTime + AUTH_CHECK_INTERVAL > System.currentTimeMillis()) {
            return;
        }

        // Must be set before refreshAuthToken and updateData, which call mService directly.
        mService = mApplication.getSdsService();

        Log.d(LOG_TAG, "Trying to refresh auth token.");

        SdsResponse response = refreshAuthToken(oldAuthToken, authData);

        SdsResponseCode code = response.getCode();
        if (code == SdsResponseCode.AUTH_TOKEN_STILL_VALID) {
            Log.d(LOG_TAG, "Auth token was still valid.");
        } else if (code == SdsResponseCode.AUTH_TOKEN_CREATED) {
            Log.d(LOG_TAG, "A new auth token was created.");
        } else if (code.isError()) {
            Log.e(LOG_TAG, String.format("Authentication check failed! (Error %s)", code.name()));
        }

        // updateData reads the token back through getAuthToken, so the newly created token has to
        // be stored first for the account and key pair requests to use it.
        updateAuthToken(response);
        notifyAuthToken(response);
        if (response.wasSuccessful()) {
            updateRefreshTime();
        }
        if (response.wasSuccessful()) {
            updateData();
        }
    }

    /**
     * Lets callers outside this class restart the one-minute window without contacting the server.
     */
    public void updateRefreshTime() {
        mAuthTokenRefreshTime = System.currentTimeMillis();
    }

    /**
     * Any result other than AUTH_UNAUTHORIZED is returned unchanged, including network and
     * precondition errors, so no login is tried for those. After a successful login the new token
     * is checked once more. If that check fails, its result replaces the login result, and because
     * updateAuthToken stores only on AUTH_TOKEN_CREATED, the new token is then not stored.
     */
    private SdsResponse refreshAuthToken(String oldAuthToken, AuthData authData) {
        SdsResponse authTokenResponse = checkAuthToken(oldAuthToken);
        if (authTokenResponse.getCode() != SdsResponseCode.AUTH_UNAUTHORIZED) {
            return authTokenResponse;
        }

        SdsResponse tryLoginResponse = tryAutoLogin(authData);
        if (tryLoginResponse.wasSuccessful()) {
            AuthToken authToken = (AuthToken) tryLoginResponse.getData();

            SdsResponse checkLoginResponse = checkAuthToken(authToken.token);
            if (checkLoginResponse.wasSuccessful()) {
                return tryLoginResponse;
            } else {
                return checkLoginResponse;
            }
        }

        return tryLoginResponse;
    }

    /**
     * Mapping: a 2xx status gives AUTH_TOKEN_STILL_VALID; 412 gives the parsed standard error; any
     * other status gives AUTH_UNAUTHORIZED, which is the only result that leads to a relogin; an
     * IOException gives a network error.
     */
    private SdsResponse checkAuthToken(String authToken) {
        Call<Void> call = mService.checkLogin(authToken);
        Response<Void> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (response.isSuccessful()) {
            return new SdsResponse(SdsResponseCode.AUTH_TOKEN_STILL_VALID);
        } else if (response.code() == HttpStatus.PRECONDITION_FAILED.value()) {
            return new SdsResponse(ErrorResponseParser.parseStandardError(response));
        }

        return new SdsResponse(SdsResponseCode.AUTH_UNAUTHORIZED);
    }

    private SdsResponse tryAutoLogin(AuthData authData) {
        // Without saved credentials no request is made and AUTH_UNKNOWN_ERROR is returned.
        if (authData == null) {
            return new SdsResponse(SdsResponseCode.AUTH_UNKNOWN_ERROR);
        }

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.login = authData.getUserName();
        loginRequest.password = authData.getPassword();
        loginRequest.authType = authData.getAuthMethod();
        loginRequest.language = authData.getLanguage();

        Call<AuthToken> call = mService.login(loginRequest);
        Response<AuthToken> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (response.isSuccessful()) {
            // The AuthToken body travels as the response data and is later cast back by
            // refreshAuthToken and updateAuthToken.
            return new SdsResponse(SdsResponseCode.AUTH_TOKEN_CREATED, response.body());
        }

        return new SdsResponse(ErrorResponseParser.parseLoginError(response));
    }

    /**
     * A newly created token is stored. Errors that are not network errors remove the stored token,
     * while network errors keep it. AUTH_TOKEN_STILL_VALID changes nothing.
     */
    private void updateAuthToken(SdsResponse response) {
        SdsResponseCode code = response.getCode();
        if (code == SdsResponseCode.AUTH_TOKEN_CREATED) {
            AuthToken authToken = (AuthToken) response.getData();
            mApplication.storeAuthToken(authToken.token);
        } else if (code.isError() && !code.isNetworkError()) {
            mApplication.removeAuthToken();
        }
    }

    private void notifyAuthToken(SdsResponse response) {
        Intent restIntent;
        SdsResponseCode code = response.getCode();
        if (code.isSuccess()) {
            restIntent = new Intent(EVENT_AUTH_SUCCESS);
        } else {
            // Only failure intents carry the numeric error code under EXTRA_ERROR_CODE.
            restIntent = new Intent(EVENT_AUTH_FAILED).putExtra(EXTRA_ERROR_CODE, code.getNumber());
        }
        mApplication.sendBroadcast(restIntent);
    }

    /**
     * An IOException on the account request returns before the key pair is fetched. A non-2xx
     * account response only skips the user data update and continues.
     */
    private void updateData() {
        String authToken = mApplication.getAuthToken();

        Call<UserAccount> userCall = mService.getUserAccount(authToken);
        Response<UserAccount> userResponse;
        try {
            userResponse = HttpUtils.executeHttpRequest(LOG_TAG, userCall);
        } catch (IOException e) {
            return;
        }

        if (userResponse.isSuccessful()) {
            updateUserData(userResponse.body());
        }

        Call<UserKeyPairContainer> keyPairCall = mService.getUserKeyPair(authToken);
        Response<UserKeyPairContainer> keyPairResponse;
        try {
            keyPairResponse = HttpUtils.executeHttpRequest(LOG_TAG, keyPairCall);
        } catch (IOException e) {
            return;
        }

        // A 404 is handled too: Retrofit then returns a null body, which updateEncryptionPassword
        // treats as no key pair, so a saved encryption password is removed.
        if (keyPairResponse.isSuccessful() || keyPairResponse.code() == HttpStatus.NOT_FOUND.value()) {
            updateEncryptionPassword(keyPairResponse.body());
        }
    }

    private void updateUserData(UserAccount userAccount) {
        // Boolean flags that the server leaves null are stored as false.
        UserData userData = new UserData(
                userAccount.id,
                userAccount.firstName,
                userAccount.lastName,
                userAccount.email,
                userAccount.needsToAcceptEULA != null && userAccount.needsToAcceptEULA,
                userAccount.needsToChangeUserName != null && userAccount.needsToChangeUserName,
                userAccount.needsToChangePassword != null && userAccount.needsToChangePassword,
                userAccount.isEncryptionEnabled != null && userAccount.isEncryptionEnabled
        );
        mApplication.storeUserData(userData);
    }

    /**
     * Nothing happens when no encryption password is saved. Otherwise the password is kept only if
     * it validates against the server's key pair; a missing key pair counts as invalid.
     */
    private void updateEncryptionPassword(UserKeyPairContainer userKeyPairContainer) {
        String encryptionPassword = mApplication.getEncryptionPassword();

        if (encryptionPassword == null) {
            return;
        }

        boolean passwordValid = false;

        if (userKeyPairContainer != null) {
            UserPrivateKey userPrivateKey = new UserPrivateKey();
            userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
            userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);
            UserPublicKey userPublicKey = new UserPublicKey();
            userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
            userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);
            UserKeyPair userKeyPair = new UserKeyPair();
            userKeyPair.setUserPrivateKey(userPrivateKey);
            userKeyPair.setUserPublicKey(userPublicKey);

            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            passwordValid = cryptoWrapper.checkUserKeyPair(userKeyPair, encryptionPassword);
        }

        if (!passwordValid) {
            Log.i(LOG_TAG, "Encryption password is invalid. Password is removed.");
            mApplication.removeEncryptionPassword();
        }
    }
}
