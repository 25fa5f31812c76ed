/*
 * Runs a Retrofit call synchronously, retrying it when the transport throws an IOException, and
 * returns the first response it gets. There are four attempts in all, with waits of 0, 1 and 2
 * seconds between them, and the last failure is rethrown.
 */
package eu.symevia.cb2g.client.util;

import android.util.Log;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A helper class for various tasks which aid handling HTTP connections.
 *
 */
public class HttpUtils {
    public static <T> Response<T> executeHttpRequest(String tag, Call<T> call) throws IOException {
        Response<T> response = null;
        int retry = 0;

        do {
            try {
                response = call.execute();
                break;
            } catch (IOException e) {
                Log.d(tag, String.format("Server communication failed! (Retry=%d)", retry));
                // Retry counts 0 to 3, so the check after the fourth failure gives up.
                if (retry > 2) {
                    throw e;
                }

                Log.d(tag, String.format("Next retry in %d seconds.", retry));
                try {
                    Thread.sleep(retry * 1000);
                } catch (InterruptedException e1) {
                    // Keeps the interrupt for the caller and gives up the retries.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                // A Retrofit call can be executed only once, so each retry needs a fresh clone.
                call = call.clone();
                ++retry;
            }
        } while (true);

        return response;
    }
}
