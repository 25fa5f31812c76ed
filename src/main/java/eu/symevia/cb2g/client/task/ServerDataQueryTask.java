/*
 * Queries a server, given by URL as the first execute parameter, for its REST API version and then
 * its supported authentication methods, on a background thread. If both requests succeed, it
 * builds a ServerData from the two bodies and stores it before returning SUCCESS. Otherwise it
 * returns a network or parsed error code and stores nothing. The weak-password and EULA flags are
 * always stored as false here; LoginTask replaces them after a login while keeping this version
 * and these methods. The optional callback receives the outcome on the main thread.
 */
package eu.symevia.cb2g.client.task;

import android.os.AsyncTask;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.model.ServerData;
import eu.symevia.cb2g.rest.SdsResponse;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.AuthResources;
import eu.symevia.cb2g.rest.model.SoftwareVersionData;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class ServerDataQueryTask extends AsyncTask<String, Void, SdsResponse> {

    private static final String LOG_TAG = ServerDataQueryTask.class.getSimpleName();

    private final SdsApplication mApplication;

    private Callback mCallback;

    public ServerDataQueryTask(SdsApplication application) {
        mApplication = application;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected SdsResponse doInBackground(String... params) {
        // Only the first parameter is read; executing without an argument throws
        // ArrayIndexOutOfBoundsException.
        String serverUrl = params[0];

        // The service is obtained for the given URL rather than through the no-argument
        // getSdsService, so a server can be queried before it is in use.
        SdsService service = mApplication.getSdsService(serverUrl);

        // send request
        Call<SoftwareVersionData> versionCall = service.getVersion();
        Response<SoftwareVersionData> versionResponse;
        try {
            // Calls are run directly with execute rather than through HttpUtils. An IOException
            // message is logged at debug level and reported as NETWORK_COMMUNICATION_ERROR.
            versionResponse = versionCall.execute();
        } catch (IOException e) {
            Log.d(LOG_TAG, String.format("Error at retrieval of version data! (%s)", e.getMessage()));
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (!versionResponse.isSuccessful()) {
            return new SdsResponse(ErrorResponseParser.parseStandardError(versionResponse));
        }

        SoftwareVersionData versionData = versionResponse.body();

        // send request
        Call<AuthResources> authResourcesCall = service.getAuthResources();
        Response<AuthResources> authResourcesResponse;
        try {
            authResourcesResponse = authResourcesCall.execute();
        } catch (IOException e) {
            Log.d(LOG_TAG, String.format("Error at retrieval of authentication resources! (%s)", e.getMessage()));
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (!authResourcesResponse.isSuccessful()) {
            return new SdsResponse(ErrorResponseParser.parseStandardError(authResourcesResponse));
        }

        AuthResources authResources = authResourcesResponse.body();

        // store server data
        ServerData serverData = createServerData(versionData, authResources);
        // Stored on the background thread before onPostExecute runs, so the data is in place when
        // onSuccess is called.
        mApplication.storeServerData(serverData);

        return new SdsResponse(SdsResponseCode.SUCCESS);
    }

    @Override
    protected void onPostExecute(SdsResponse response) {
        // Without a callback, the result is discarded, although the server data is already stored.
        if (mCallback != null) {
            if (response.wasSuccessful()) {
                mCallback.onSuccess();
            } else {
                mCallback.onFailure(response.getCode());
            }
        }
    }

    private ServerData createServerData(SoftwareVersionData versionData, AuthResources authResources) {
        // extract supported authentication methods
        String[] authMethods;
        // A null authTypes yields an empty array, never null. For example, two entries give a
        // two-element array of their value strings in the same order.
        if (authResources.authTypes != null) {
            authMethods = new String[authResources.authTypes.length];

            for (int i = 0; i < authResources.authTypes.length; i++) {
                authMethods[i] = authResources.authTypes[i].value;
            }
        } else {
            authMethods = new String[0];
        }

        // create server data
        return new ServerData(versionData.restApiVersion, authMethods, false, false);
    }

    public interface Callback {
        void onSuccess();
        void onFailure(SdsResponseCode code);
    }
}
