/*
 * Runs user account operations against the SDS REST service from a bound Android service:
 * registering a user or card, accepting the EULA, changing user name or password, requesting a
 * password reset, and generating or checking the user's encryption key pair. Each public operation
 * starts an AsyncTask whose doInBackground builds a request model, executes the Retrofit call
 * through HttpUtils, and turns the outcome into an SdsResponse carrying a response code and
 * optional data. Most operations then store returned account or auth data in the SdsApplication
 * object in onPostExecute and pass the code to a private notify method. Each notify method either
 * calls the registered Callback or, when none is set, keeps the code in a per-operation field that
 * setCallback replays later. onCreate must have run before any operation, since it fetches the
 * application object and REST service that all tasks use.
 */
package eu.symevia.cb2g.client.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.model.AuthData;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.crypto.CryptoException;
import eu.symevia.cb2g.crypto.CryptoWrapper;
import eu.symevia.cb2g.crypto.model.UserKeyPair;
import eu.symevia.cb2g.crypto.model.UserPrivateKey;
import eu.symevia.cb2g.crypto.model.UserPublicKey;
import eu.symevia.cb2g.rest.SdsResponse;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.ChangePasswordRequest;
import eu.symevia.cb2g.rest.model.ResetPasswordRequest;
import eu.symevia.cb2g.rest.model.UpdateUserAccountRequest;
import eu.symevia.cb2g.rest.model.UserAccount;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.model.UserPrivateKeyContainer;
import eu.symevia.cb2g.rest.model.UserPublicKeyContainer;
import eu.symevia.cb2g.rest.model.UserRegistrationRequest;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * <p>Service that handles all user account related operations.</p>
 * <p>All methods are asynchronous. To be notified on the result, set a <code>UserAccountService.Callback</code>
 * via the <code>setCallback</code> method.</p>
 */


public class UserAccountService extends Service
{
    /**
     * Receives one result code per operation, either SUCCESS or the failure code the task
     * produced. Calls come from onPostExecute, which AsyncTask runs on the UI thread, or from
     * setCallback on whatever thread calls it.
     */
    public interface Callback {
        void onUserRegistered(SdsResponseCode responseCode);
        void onCardRegistered(SdsResponseCode responseCode);
        void onEulaAccepted(SdsResponseCode responseCode);
        void onUserNameChanged(SdsResponseCode responseCode);
        void onPasswordChanged(SdsResponseCode responseCode);
        void onPasswordResetSend(SdsResponseCode responseCode);
        void onKeyPairGenerated(SdsResponseCode responseCode);
        void onKeyPairChecked(SdsResponseCode responseCode);
    }

    /**
     * Local binder returned by onBind, so a component bound in the same process can get this
     * service instance directly and call its methods.
     */
    public class UserAccountServiceBinder extends Binder
    {
        public UserAccountService getService() {
            return UserAccountService.this;
        }
    }

    private static final String LOG_TAG = UserAccountService.class.getSimpleName();

    /**
     * Application object that holds the auth data, user data and encryption password that the
     * tasks read and write; it is set in onCreate.
     */
    private SdsApplication mApplication;
    /**
     * REST client obtained from the application in onCreate; every task builds its Retrofit call
     * from it.
     */
    private SdsService mService;
    private final IBinder mBinder = new UserAccountServiceBinder();
    /**
     * Listener for results; it may be null, in which case results are parked in the pending fields
     * below until a listener is set.
     */
    private Callback mCallback;
    /**
     * Pending results that arrived while no callback was set, one field per operation, where null
     * means nothing is pending. Only the latest code is kept, so a second result overwrites an
     * undelivered first one.
     */
    private SdsResponseCode mLastUserRegisterResult;
    private SdsResponseCode mLastCardRegisterResult;
    private SdsResponseCode mLastEulaAcceptResult;
    private SdsResponseCode mLastUserNameChangeResult;
    private SdsResponseCode mLastPasswordChangeResult;
    private SdsResponseCode mLastPasswordResetResult;
    private SdsResponseCode mLastKeyPairGenerateResult;
    private SdsResponseCode mLastKeyPairCheckResult;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The cast requires the app's Application class to be SdsApplication. The REST client is
        // fetched once here and reused by every task this service starts.
        mApplication = (SdsApplication)getApplication();
        mService = mApplication.getSdsService();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns the same binder instance, created when the field is initialised.
        return mBinder;
    }

    /**
     * Sets a <code>Callback</code> that is notified when the result of an operation is ready.
     *
     * @param callback
     *      The <code>Callback</code> object
     */
    public void setCallback(Callback callback) {
        // The callback is assigned first so that each notify call below delivers to it and clears
        // its pending field. Example: if a password change finished while no listener was bound,
        // mLastPasswordChangeResult holds its code, and setting a callback now fires
        // onPasswordChanged with that code and resets the field to null. Passing null leaves
        // pending codes in place, because each notify call stores the code again.
        mCallback = callback;
        if (mLastUserRegisterResult != null) {
            notifyUserRegistered(mLastUserRegisterResult);
        }
        if (mLastCardRegisterResult != null) {
            notifyCardRegistered(mLastCardRegisterResult);
        }
        if (mLastEulaAcceptResult != null) {
            notifyEulaAccepted(mLastEulaAcceptResult);
        }
        if (mLastUserNameChangeResult != null) {
            notifyUserNameChanged(mLastUserNameChangeResult);
        }
        if (mLastPasswordChangeResult != null) {
            notifyPasswordChanged(mLastPasswordChangeResult);
        }
        if (mLastPasswordResetResult != null) {
            notifyPasswordResetSend(mLastPasswordResetResult);
        }
        if (mLastKeyPairGenerateResult != null) {
            notifyKeyPairGenerated(mLastKeyPairGenerateResult);
        }
        if (mLastKeyPairCheckResult != null) {
            notifyKeyPairChecked(mLastKeyPairCheckResult);
        }
    }

    /**
     * Registers a new user account.
     * The <code>Callback.onUserRegistered</code> method is called when the operation is finished.
     *
     * @param firstName
     *      The first name of the user
     * @param lastName
     *      The last name of the user
     * @param gender
     *      The gender of the user
     * @param eMail
     *      The email address of the user
     * @param activationCode
     *      The activation code the user got on one of his activated cards
     */
    public void registerUser(String firstName, String lastName, String gender, String eMail, String activationCode)
    {
        // The five arguments travel through execute as a varargs array and doInBackground reads
        // them by position. The order here must therefore match the execute call: first name, last
        // name, gender, email, activation code.
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... params)
            {
                // Index 4 is the activation code, the last argument passed to execute.
                final String activationCode = params[4];
                UserRegistrationRequest request = new UserRegistrationRequest();
                request.firstName = params[0];
                request.lastName = params[1];
                request.gender = params[2];
                request.email = params[3];

                // The activation code is passed to the call separately from the request body that
                // holds the personal data.
                Call<Void> call = mService.registerCB2GoUser(activationCode, request);
                Response<Void> httpResponse;
                try {
                    // A thrown IOException ends the task with NETWORK_COMMUNICATION_ERROR;
                    // otherwise the HTTP status decides the result below.
                    httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
                } catch(IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                SdsResponse response;
                // A status outside the 2xx range is mapped to a response code by the
                // registration-specific parser.
                if (!httpResponse.isSuccessful()) {
                    // the request was not successful
                    SdsResponseCode errorCode = ErrorResponseParser.parseRegisterUserError(httpResponse);
                    response = new SdsResponse(errorCode);
                } else {
                    // the account creation request did succeed

                    // create new auth data with the email address as user name
                    AuthData authData = new AuthData(params[3], null, null, null);
                    // The AuthData carries only the email (params[3]) as user name. Its three
                    // other fields are null, so no password or language is stored at this point.
                    response = new SdsResponse(SdsResponseCode.SUCCESS, authData);
                }

                return response;
            }

            @Override
            protected void onPostExecute(SdsResponse response)
            {
                // onPostExecute runs on the UI thread, after the background request has finished,
                // so the application object is updated there.
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Registration was successful.");

                    // get auth data from response data
                    AuthData authData = (AuthData)response.getData();
                    // store it in the application object
                    mApplication.storeAuthData(authData);

                    // Auth data is stored before notifying, so a callback that reads the
                    // application object already sees the new user name.
                    notifyUserRegistered(SdsResponseCode.SUCCESS);
                } else {
                    Log.d(LOG_TAG, "Registration failed: Error " + response.getCode().name() + ".");
                    notifyUserRegistered(response.getCode());
                }
            }
        }.execute(firstName, lastName, gender, eMail, activationCode);
    }

    /**
     * Adds/activates a card to/for an already existing user account.
     *
     * @param activationCode
     *      The activation code of the card
     */
    public void registerCard(String activationCode)
    {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... params)
            {
                // The token is read from the application when the task runs, so the card is added
                // for the account that the current auth token identifies.
                String authToken = mApplication.getCurrentAuthToken();
                final String activationCode = params[0];

                Call<Void> call = mService.addCB2GoCard(authToken, activationCode);
                Response<Void> httpResponse;
                try {
                    httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
                } catch(IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                SdsResponse response;
                // Failures go through the card-specific parser. Success carries no data, so
                // nothing is stored locally for this operation.
                if (!httpResponse.isSuccessful()) {
                    // the request was not successful
                    SdsResponseCode errorCode = ErrorResponseParser.parseRegisterCardError(httpResponse);
                    response = new SdsResponse(errorCode);
                } else {
                    // the card activation request did succeed
                    response = new SdsResponse(SdsResponseCode.SUCCESS);
                }

                return response;
            }

            @Override
            protected void onPostExecute(SdsResponse response)
            {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Card activation successful.");
                    notifyCardRegistered(SdsResponseCode.SUCCESS);
                } else {
                    Log.d(LOG_TAG, "Card activation failed: Error " + response.getCode().name() + ".");
                    notifyCardRegistered(response.getCode());
                }
            }
        }.execute(activationCode);
    }

    /**
     * Accepts the end user licence agreement (EULA) for the current user.
     */
    public void acceptEula()
    {
        new AsyncTask<Void, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(Void... params)
            {
                String authToken = mApplication.getCurrentAuthToken();

                UpdateUserAccountRequest request = new UpdateUserAccountRequest();
                // Only acceptEULA is set on the update request; the response body is the updated
                // UserAccount, which is kept below.
                request.acceptEULA = true;

                Call<UserAccount> call = mService.updateUserAccount(authToken, request);
                Response<UserAccount> httpResponse;
                try {
                    httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
                } catch(IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                SdsResponse response;
                if (!httpResponse.isSuccessful()) {
                    // the request was not successful
                    SdsResponseCode errorCode = ErrorResponseParser.parseUserAccountError(httpResponse);
                    response = new SdsResponse(errorCode);
                } else {
                    // the account update request did succeed
                    UserAccount userAccount = httpResponse.body();
                    // The returned account is passed along as response data so onPostExecute can
                    // rebuild the local UserData from it.
                    response = new SdsResponse(SdsResponseCode.SUCCESS, userAccount);
                }

                return response;
            }

            @Override
            protected void onPostExecute(SdsResponse response)
            {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "EULA approval was successful.");

                    UserAccount userAccount = (UserAccount)response.getData();

                    // create new user account object and store it
                    UserData userData = new UserData(userAccount.id, userAccount.firstName, userAccount.lastName,
                            userAccount.email,
                            userAccount.needsToAcceptEULA != null ? userAccount.needsToAcceptEULA : false,
                            userAccount.needsToChangeUserName != null ? userAccount.needsToChangeUserName : false,
                            userAccount.needsToChangePassword != null ? userAccount.needsToChangePassword : false,
                            userAccount.isEncryptionEnabled != null ? userAccount.isEncryptionEnabled : false);
                    // The stored UserData is replaced wholesale with the server's values. Each
                    // nullable Boolean flag becomes false when the server sent none, so a missing
                    // needsToAcceptEULA is stored as false.
                    mApplication.storeUserData(userData);

                    notifyEulaAccepted(SdsResponseCode.SUCCESS);
                } else {
                    Log.d(LOG_TAG, "Eula approval failed: Error " + response.getCode().name() + ".");
                    notifyEulaAccepted(response.getCode());
                }
            }
        }.execute();
    }

    /**
     * Changes the user name of the current user.
     *
     * @param userName
     *      The new user name for the current user
     */
    public void changeUserName(String userName)
    {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... params)
            {
                String authToken = mApplication.getCurrentAuthToken();

                UpdateUserAccountRequest request = new UpdateUserAccountRequest();
                // Only login is set on the update request, which carries the new user name; the
                // other fields stay unset.
                request.login = params[0];

                Call<UserAccount> call = mService.updateUserAccount(authToken, request);
                Response<UserAccount> httpResponse;
                try {
                    httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
                } catch(IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                SdsResponse response;
                if (!httpResponse.isSuccessful()) {
                    // the request was not successful
                    SdsResponseCode errorCode = ErrorResponseParser.parseUserAccountError(httpResponse);
                    response = new SdsResponse(errorCode);
                } else {
                    // the account update request did succeed
                    UserAccount userAccount = httpResponse.body();
                    response = new SdsResponse(SdsResponseCode.SUCCESS, userAccount);
                }

                return response;
            }

            @Override
            protected void onPostExecute(SdsResponse response)
            {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "User name change was successful.");

                    // The account returned by the server is the source of the new name: the auth
                    // data below uses userAccount.login, not the string passed to changeUserName.
                    UserAccount userAccount = (UserAccount)response.getData();
                    // create new user account object and store it
                    UserData userData = new UserData(userAccount.id, userAccount.firstName, userAccount.lastName,
                            userAccount.email,
                            userAccount.needsToAcceptEULA != null ? userAccount.needsToAcceptEULA : false,
                            userAccount.needsToChangeUserName != null ? userAccount.needsToChangeUserName : false,
                            userAccount.needsToChangePassword != null ? userAccount.needsToChangePassword : false,
                            userAccount.isEncryptionEnabled != null ? userAccount.isEncryptionEnabled : false);
                    mApplication.storeUserData(userData);

                    // create new auth data from existing one and new user name and store it
                    AuthData oldAuthData = mApplication.getAuthData();
                    // The new auth data keeps the stored password and language, takes the login
                    // from the server response, and sets its third field to the fixed value "sql".
                    AuthData newAuthData = new AuthData(userAccount.login, oldAuthData.getPassword(),
                            "sql", oldAuthData.getLanguage());
                    // Both user data and auth data are stored before the callback runs, so
                    // listeners see the updated name.
                    mApplication.storeAuthData(newAuthData);

                    notifyUserNameChanged(SdsResponseCode.SUCCESS);
                } else {
                    Log.d(LOG_TAG, "User name change failed: Error " + response.getCode().name() + ".");
                    notifyUserNameChanged(response.getCode());
                }
            }
        }.execute(userName);
    }

    /**
     * Changes the password of the current user.
     *
     * @param password
     *      The new password for the current user
     */
    public void changePassword(String password)
    {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... params)
            {
                String authToken = mApplication.getCurrentAuthToken();
                // The old password sent to the server is read from the stored auth data, not
                // supplied by the caller.
                String oldPassword = mApplication.getAuthData().getPassword();
                String newPassword = params[0];

                ChangePasswordRequest request = new ChangePasswordRequest();
                request.oldPassword = oldPassword;
                request.newPassword = newPassword;

                Call<Void> call = mService.changePassword(authToken, request);
                Response<Void> httpResponse;
                try {
                    httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
                } catch(IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                SdsResponse response;
                // On success the new password is carried as response data, because onPostExecute
                // needs it to update the stored auth data.
                if (!httpResponse.isSuccessful()) {
                    // the request was not successful
                    SdsResponseCode errorCode = ErrorResponseParser.parseUserAccountError(httpResponse);
                    response = new SdsResponse(errorCode);
                } else {
                    // the password change request did succeed
                    response = new SdsResponse(SdsResponseCode.SUCCESS, newPassword);
                }

                return response;
            }

            @Override
            protected void onPostExecute(SdsResponse response)
            {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Password change was successful.");

                    // The data is the new password string set in doInBackground.
                    String newPassword = (String)response.getData();

                    // get existing user account object and modify it
                    UserData oldUserData = mApplication.getUserData();
                    // UserData is rebuilt from the stored copy with needsToChangePassword forced
                    // to false; every other field is carried over unchanged.
                    UserData newUserData = new UserData(oldUserData.getId(), oldUserData.getFirstName(),
                            oldUserData.getLastName(), oldUserData.getEMail(),
                            oldUserData.needsToAcceptEula(),
                            oldUserData.needsToChangeUserName(),
                            false,
                            oldUserData.hasEncryptionEnabled());
                    mApplication.storeUserData(newUserData);

                    // create new auth data from existing one and new password and store it
                    AuthData oldAuthData = mApplication.getAuthData();
                    // The user name and language are kept, the password is replaced, and the third
                    // field is set to "sql", as in changeUserName.
                    AuthData newAuthData = new AuthData(oldAuthData.getUserName(), newPassword,
                            "sql", oldAuthData.getLanguage());
                    mApplication.storeAuthData(newAuthData);

                    notifyPasswordChanged(SdsResponseCode.SUCCESS);
                } else {
                    Log.d(LOG_TAG, "Password change failed: Error " + response.getCode().name() + ".");
                    notifyPasswordChanged(response.getCode());
                }
            }
        }.execute(password);
    }

    /**
     * Sends a password reset request for the user account with the given user name.
     *
     * @param userName
     *      The user name for which to send the request
     */
    public void resetPassword(String userName)
    {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... params)
            {
                // No auth token is read here; the reset is requested by login name alone, so it
                // does not depend on a stored session.
                ResetPasswordRequest request = new ResetPasswordRequest();
                request.login = params[0];

                Call<Void> call = mService.resetPassword(request);
                Response<Void> httpResponse;
                try {
                    httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
                } catch(IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                SdsResponse response;
                // Failures go through the reset-specific parser. Success carries no data and
                // changes nothing stored locally.
                if (!httpResponse.isSuccessful()) {
                    // the request was not successful
                    SdsResponseCode errorCode = ErrorResponseParser.parseResetPasswordError(httpResponse);
                    response = new SdsResponse(errorCode);
                } else {
                    // the password reset request did succeed
                    response = new SdsResponse(SdsResponseCode.SUCCESS);
                }

                return response;
            }

            @Override
            protected void onPostExecute(SdsResponse response)
            {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Password reset was successful.");
                    notifyPasswordResetSend(SdsResponseCode.SUCCESS);
                } else {
                    Log.d(LOG_TAG, "Password reset failed: Error " + response.getCode().name() + ".");
                    notifyPasswordResetSend(response.getCode());
                }
            }
        }.execute(userName);
    }

    /**
     * Generates a new user key pair and sends it to the server.
     *
     * @param password
     *      The password for the key pair
     */
    public void generateKeyPair(String password)
    {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... params)
            {
                // generate new user key pair
                String password = params[0];
                CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
                UserKeyPair userKeyPair;
                // The pair is generated locally from the password and the fixed second argument
                // "A" before any network call. A CryptoException ends the task with
                // CRYPTO_KEY_PAIR_GENERATION_FAILED, and nothing is sent.
                try {
                    userKeyPair = cryptoWrapper.generateUserKeyPair(password, "A");
                } catch (CryptoException e) {
                    Log.e(LOG_TAG, String.format("The key pair generation failed! (%s)", e.getMessage()));
                    return new SdsResponse(SdsResponseCode.CRYPTO_KEY_PAIR_GENERATION_FAILED);
                }

                // convert to REST model
                UserKeyPairContainer keyPairContainer = new UserKeyPairContainer();
                // The crypto model is copied field by field into the REST containers: the version
                // and private key go into the private container, and the version and public key go
                // into the public one. checkKeyPair performs the reverse mapping, so both must
                // change together.
                keyPairContainer.privateKeyContainer = new UserPrivateKeyContainer();
                keyPairContainer.privateKeyContainer.version
                        = userKeyPair.getUserPrivateKey().getVersion();
                keyPairContainer.privateKeyContainer.privateKey
                        = userKeyPair.getUserPrivateKey().getPrivateKey();
                keyPairContainer.publicKeyContainer = new UserPublicKeyContainer();
                keyPairContainer.publicKeyContainer.version
                        = userKeyPair.getUserPublicKey().getVersion();
                keyPairContainer.publicKeyContainer.publicKey
                        = userKeyPair.getUserPublicKey().getPublicKey();

                // send to server
                String authToken = mApplication.getCurrentAuthToken();
                // The whole pair, both its private and public parts, is uploaded with the current
                // auth token.
                Call<Void> call = mService.setUserKeyPair(authToken, keyPairContainer);
                Response<Void> httpResponse;
                try {
                    httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
                } catch(IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                SdsResponse response;
                // Local state changes only after the upload succeeds; on any failure the
                // encryption password and user data stay as they were.
                if (!httpResponse.isSuccessful()) {
                    // the request was not successful
                    SdsResponseCode errorCode = ErrorResponseParser.parseCreateUserKeyPairError(httpResponse);
                    response = new SdsResponse(errorCode);
                } else {
                    // the key pair creation request did succeed

                    // store password in application object
                    mApplication.storeEncryptionPassword(password);

                    // get existing user account object and modify it
                    UserData oldUserData = mApplication.getUserData();
                    // The encryption password was stored just above, and UserData is copied here
                    // with only the encryption flag forced to true. Both stores happen on the
                    // background thread, before onPostExecute notifies the callback.
                    UserData newUserData = new UserData(oldUserData.getId(), oldUserData.getFirstName(),
                            oldUserData.getLastName(), oldUserData.getEMail(),
                            oldUserData.needsToAcceptEula(),
                            oldUserData.needsToChangeUserName(),
                            oldUserData.needsToChangePassword(),
                            true);
                    mApplication.storeUserData(newUserData);

                    response = new SdsResponse(SdsResponseCode.SUCCESS);
                }

                return response;
            }

            @Override
            protected void onPostExecute(SdsResponse response)
            {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Key pair generation was successful.");
                    notifyKeyPairGenerated(SdsResponseCode.SUCCESS);
                } else {
                    Log.d(LOG_TAG, "Key pair generation failed: Error " + response.getCode().name() + ".");
                    notifyKeyPairGenerated(response.getCode());
                }
            }
        }.execute(password);
    }

    /**
     * Gets the user key pair of the current user from the server and checks if it can be decrypted
     * with the given password.
     *
     * @param password
     *      The password with which to decrypt the key pair
     */
    public void checkKeyPair(String password)
    {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... params)
            {
                // get key pair from server
                String password = params[0];
                String authToken = mApplication.getCurrentAuthToken();
                // The stored key pair is fetched with the current auth token; the password itself
                // is not sent.
                Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);
                Response<UserKeyPairContainer> httpResponse;
                try {
                    httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
                } catch(IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                SdsResponse response;
                // Query failures are mapped by parseUserKeyPairQueryError, while a wrong password
                // is reported separately below as CRYPTO_PASSWORD_INVALID.
                if (!httpResponse.isSuccessful()) {
                    // the request was not successful
                    SdsResponseCode errorCode = ErrorResponseParser.parseUserKeyPairQueryError(httpResponse);
                    response = new SdsResponse(errorCode);
                } else {
                    // the key pair query did succeed

                    // convert from REST model
                    UserKeyPairContainer keyPairContainer = httpResponse.body();
                    // Rebuilds the crypto model from the REST containers, the reverse of the
                    // mapping in generateKeyPair.
                    UserPrivateKey privateKey = new UserPrivateKey();
                    privateKey.setVersion(keyPairContainer.privateKeyContainer.version);
                    privateKey.setPrivateKey(keyPairContainer.privateKeyContainer.privateKey);
                    UserPublicKey publicKey = new UserPublicKey();
                    publicKey.setVersion(keyPairContainer.publicKeyContainer.version);
                    publicKey.setPublicKey(keyPairContainer.publicKeyContainer.publicKey);
                    UserKeyPair userKeyPair = new UserKeyPair();
                    userKeyPair.setUserPrivateKey(privateKey);
                    userKeyPair.setUserPublicKey(publicKey);

                    // check if the key pair can be decrypted with the given password
                    CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
                    // Only a password that checkUserKeyPair accepts is stored in the application.
                    // A rejected password leaves the stored encryption password unchanged and
                    // yields CRYPTO_PASSWORD_INVALID.
                    if (cryptoWrapper.checkUserKeyPair(userKeyPair, password)) {
                        mApplication.storeEncryptionPassword(password);
                        response = new SdsResponse(SdsResponseCode.SUCCESS);
                    } else {
                        response = new SdsResponse(SdsResponseCode.CRYPTO_PASSWORD_INVALID);
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(SdsResponse response)
            {
                // Nothing is stored here, because the password was already stored in
                // doInBackground when the check passed.
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Key pair check was successful.");
                    notifyKeyPairChecked(SdsResponseCode.SUCCESS);
                } else {
                    Log.d(LOG_TAG, "Key pair check failed: Error " + response.getCode().name() + ".");
                    notifyKeyPairChecked(response.getCode());
                }
            }
        }.execute(password);
    }

    /**
     * Each notify method follows the same rule: with a callback set, it delivers the code and
     * clears the pending field; without one, it remembers the code so setCallback can replay it.
     * Example: a registration that fails while no listener is bound stores its error code here,
     * and the next setCallback delivers it once.
     */
    private void notifyUserRegistered(SdsResponseCode responseCode)
    {
        if (mCallback != null) {
            mCallback.onUserRegistered(responseCode);
            // Clearing after delivery keeps a later setCallback from replaying a result that was
            // already delivered.
            mLastUserRegisterResult = null;
        } else {
            // This overwrites any earlier undelivered registration result, so only the newest one
            // reaches the next callback.
            mLastUserRegisterResult = responseCode;
        }
    }

    /**
     * Uses the same deliver-or-park rule for card activation results.
     */
    private void notifyCardRegistered(SdsResponseCode responseCode)
    {
        if (mCallback != null) {
            mCallback.onCardRegistered(responseCode);
            mLastCardRegisterResult = null;
        } else {
            mLastCardRegisterResult = responseCode;
        }
    }

    /**
     * Uses the same deliver-or-park rule for EULA acceptance results.
     */
    private void notifyEulaAccepted(SdsResponseCode responseCode)
    {
        if (mCallback != null) {
            mCallback.onEulaAccepted(responseCode);
            mLastEulaAcceptResult = null;
        } else {
            mLastEulaAcceptResult = responseCode;
        }
    }

    private void notifyUserNameChanged(SdsResponseCode responseCode)
    {
        if (mCallback != null) {
            mCallback.onUserNameChanged(responseCode);
            mLastUserNameChangeResult = null;
        } else {
            mLastUserNameChangeResult = responseCode;
        }
    }

    /**
     * Uses the same deliver-or-park rule for password change results; the stored auth data was
     * already updated before this runs.
     */
    private void notifyPasswordChanged(SdsResponseCode responseCode)
    {
        if (mCallback != null) {
            mCallback.onPasswordChanged(responseCode);
            mLastPasswordChangeResult = null;
        } else {
            mLastPasswordChangeResult = responseCode;
        }
    }

    private void notifyPasswordResetSend(SdsResponseCode responseCode)
    {
        if (mCallback != null) {
            mCallback.onPasswordResetSend(responseCode);
            mLastPasswordResetResult = null;
        } else {
            mLastPasswordResetResult = responseCode;
        }
    }

    /**
     * Parks or delivers key pair generation results. By the time this runs, a successful
     * generation has already stored the password and user data.
     */
    private void notifyKeyPairGenerated(SdsResponseCode responseCode)
    {
        if (mCallback != null) {
            mCallback.onKeyPairGenerated(responseCode);
            mLastKeyPairGenerateResult = null;
        } else {
            mLastKeyPairGenerateResult = responseCode;
        }
    }

    /**
     * Parks or delivers key pair check results; a parked CRYPTO_PASSWORD_INVALID is replayed in
     * the same way as a success.
     */
    private void notifyKeyPairChecked(SdsResponseCode responseCode)
    {
        if (mCallback != null) {
            mCallback.onKeyPairChecked(responseCode);
            mLastKeyPairCheckResult = null;
        } else {
            mLastKeyPairCheckResult = responseCode;
        }
    }
}
