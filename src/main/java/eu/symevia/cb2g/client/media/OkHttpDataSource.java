/*
 * Implements ExoPlayer's HttpDataSource with OkHttp: open builds a GET for the DataSpec's URI with
 * the user agent, optional cache control and a Range header, executes it synchronously and checks
 * status and content type. read then pulls from the body stream, counting down the expected
 * length, and close releases the body. A TransferListener, when given, hears of the start, of each
 * chunk read and of the end of every opened transfer.
 */
package eu.symevia.cb2g.client.media;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An HTTP data source over OkHttp: GET with the user agent and a Range from the DataSpec.
 */
public class OkHttpDataSource implements HttpDataSource {

    /**
     * Decides whether a content type is accepted.
     */
    public interface Predicate<T> {
        boolean evaluate(T t);
    }

    /**
     * May be null; a null predicate accepts any content type and a null listener hears nothing.
     */
    private final OkHttpClient mClient;
    private final String mUserAgent;
    private final Predicate<String> mContentTypePredicate;
    private final TransferListener mListener;
    private final CacheControl mCacheControl;
    private DataSpec mDataSpec;
    private Response mResponse;
    private InputStream mStream;
    /**
     * Bytes still expected; 0 means end of data, a negative value means the length is unknown.
     */
    private long mBytesRemaining;

    public OkHttpDataSource(OkHttpClient client, String userAgent, Predicate<String> contentTypePredicate,
                            TransferListener listener, CacheControl cacheControl) {
        mClient = client;
        mUserAgent = userAgent;
        mContentTypePredicate = contentTypePredicate;
        mListener = listener;
        mCacheControl = cacheControl;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mDataSpec = dataSpec;
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString())
                .header("User-Agent", mUserAgent);
        if (mCacheControl != null) {
            builder.cacheControl(mCacheControl);
        }
        // A Range is sent only for a part of the resource: position 100 and length 50 give
        // "bytes=100-149", position 100 with unknown (negative) length gives "bytes=100-", and
        // position 0 with unknown length sends none.
        if (dataSpec.position != 0 || dataSpec.length >= 0) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length >= 0) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            builder.header("Range", range);
        }
        try {
            mResponse = mClient.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
        if (!mResponse.isSuccessful()) {
            // Code and headers are read before closeResponse, which clears mResponse.
            int code = mResponse.code();
            Map<String, List<String>> headers = mResponse.headers().toMultimap();
            closeResponse();
            throw new InvalidResponseCodeException(code, headers, dataSpec);
        }
        // A response with no content type passes null to the predicate.
        String contentType = mResponse.body().contentType() != null ? mResponse.body().contentType().toString() : null;
        if (mContentTypePredicate != null && !mContentTypePredicate.evaluate(contentType)) {
            closeResponse();
            throw new HttpDataSourceException("Invalid content type: " + contentType, dataSpec);
        }
        long contentLength = mResponse.body().contentLength();
        // The requested length wins over the server's length; OkHttp reports -1 for an unknown
        // content length, which read treats as unbounded.
        mBytesRemaining = dataSpec.length >= 0 ? dataSpec.length : contentLength;
        mStream = mResponse.body().byteStream();
        if (mListener != null) {
            mListener.onTransferStart();
        }
        return mBytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Returns end of input once the expected bytes are all read, without touching the stream.
        if (mBytesRemaining == 0) {
            return -1;
        }
        // Never reads past the expected length: with 3000 bytes left and a request for 8192, only
        // 3000 are asked for; the cast is safe because the result is at most readLength.
        int length = mBytesRemaining > 0 ? (int) Math.min(readLength, mBytesRemaining) : readLength;
        int read;
        try {
            read = mStream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, mDataSpec);
        }
        // A stream result of -1 or 0 is passed through without changing the count or informing the
        // listener.
        if (read > 0) {
            if (mBytesRemaining > 0) {
                mBytesRemaining -= read;
            }
            if (mListener != null) {
                mListener.onBytesTransferred(read);
            }
        }
        return read;
    }

    @Override
    public String getUri() {
        // Taken from the request the response answered, so it is the URL after any redirects.
        return mResponse == null ? null : mResponse.request().url().toString();
    }

    @Override
    public void close() throws IOException {
        // Only an open response is closed and reported, so a second close or a close after a
        // failed open does nothing.
        if (mResponse != null) {
            closeResponse();
            if (mListener != null) {
                mListener.onTransferEnd();
            }
        }
    }

    private void closeResponse() {
        mResponse.body().close();
        mResponse = null;
        mStream = null;
    }
}
