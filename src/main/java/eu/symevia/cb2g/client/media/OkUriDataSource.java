package eu.symevia.cb2g.client.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer.upstream.AssetDataSource;
import com.google.android.exoplayer.upstream.ContentDataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.Assertions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

/**
 * A {@link UriDataSource} supporting multiple URI schemes. The supported schemes are http(s),
 * file, asset, and content.
 */

/**
 * This is used to open media files. it caches the file if it is smaller than MAX_FILE_SIZE
 */
public final class OkUriDataSource implements UriDataSource {

    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_ASSET = "asset";
    private static final String SCHEME_CONTENT = "content";
    private final UriDataSource httpDataSource;
    private final UriDataSource fileDataSource;
    private final UriDataSource assetDataSource;
    private final UriDataSource contentDataSource;
    /**
     * Shared by all instances; only the first call to getDefaultOkHttpClient builds it, so that
     * call's redirect flag applies to every later instance.
     */
    private static OkHttpClient sOkHttpClient = null;
    private static final String TAG = "OkUriDataSource";
    private long targetLength;

    private byte[] storage;
    private boolean storeCache = false;
    private Context mContext;
    /**
     * Largest length, in bytes, that open will buffer in memory for the cache (20,000,000, about
     * 20 MB).
     */
    private static final long MAX_FILE_SIZE = 20000000;
    private long totalRead = 0;
    private long nodeId;

    private UriDataSource dataSource;
    /**
     * Constructs a new instance, optionally configured to follow cross-protocol redirects.
     *
     * @param context                      A context.
     * @param transferListener             An optional listener to whom raw bytes transferred from
     *                                     the requested URI are reported.
     * @param userAgent                    The User-Agent string that should be used when requesting remote data.
     * @param allowCrossProtocolRedirects  Whether cross-protocol redirects (i.e. redirects from HTTP
     *                                     to HTTPS and vice versa) are enabled when fetching remote data.
     */
    public OkUriDataSource(Context context, TransferListener transferListener, String userAgent, boolean allowCrossProtocolRedirects, long nodeId) {

        // The HTTP source accepts cached responses up to 60 seconds old, or stale ones up to 365
        // days old.
        this(context,
                transferListener,
                new OkHttpDataSource(getDefaultOkHttpClient(allowCrossProtocolRedirects), userAgent, null, transferListener, new CacheControl.Builder().maxAge(60, TimeUnit.SECONDS).maxStale(365, TimeUnit.DAYS).build() ), nodeId
        );
    }

    /**
     * Constructs a new instance.
     *
     * @param context          A context.
     * @param userAgent        The User-Agent string that should be used.
     */
    public OkUriDataSource(Context context, String userAgent, long nodeId) {
        this(context, null, userAgent, true, nodeId);
    }

    /**
     * Constructs a new instance, optionally configured to follow cross-protocol redirects.
     *
     * @param context          A context.
     * @param transferListener An optional listener to whom raw bytes transferred from the requested
     *                         URI are reported.
     * @param userAgent        The User-Agent string that should be used.
     */
    public OkUriDataSource(Context context, TransferListener transferListener, String userAgent, long nodeId) {
        this(context, transferListener, userAgent, true, nodeId);
        Log.i("OkUri", "call constructor");
    }

    /**
     * @param context          A context.
     * @param transferListener An optional listener to whom raw bytes transferred from the requested URI
     *                         are reported.
     * @param httpDataSource   UriDataSource to read data with the {@code http(s)} scheme.
     */
    public OkUriDataSource(Context context, TransferListener transferListener, UriDataSource httpDataSource, long nodeId) {
        this.mContext = context;
        this.nodeId = nodeId;
        // The node ids -1 and -2 turn caching off for the whole life of this instance.
        storeCache = (nodeId != -1 && nodeId != -2);
        // Other arguments.
        this.httpDataSource = Assertions.checkNotNull(httpDataSource);
        // Classes for accessing all other supported schemes.
        this.fileDataSource = new FileDataSource(transferListener);
        this.assetDataSource = new AssetDataSource(context, transferListener);
        this.contentDataSource = new ContentDataSource(context, transferListener);
    }

    private void initialise(long fileLength) {
        targetLength = fileLength;

        // A Java array holds at most Integer.MAX_VALUE bytes. Otherwise storage stays null, and
        // read and close skip caching.
        if(fileLength < Integer.MAX_VALUE ){
            int length = (int) fileLength;
            storage = new byte[length];
            Log.i(TAG, "initialised with length " + length);
        }else{
            Log.e(TAG, "initialise failed");
        }
    }






    /**
     * Returns the existing client if there is one, so allowCrossProtocolRedirects only takes
     * effect on the first build. Connect and read timeouts are 8 seconds each.
     */
    private static OkHttpClient getDefaultOkHttpClient(boolean allowCrossProtocolRedirects) {

        Log.i(TAG, "call get default client");
        if(sOkHttpClient != null){
            return sOkHttpClient;
        }

        OkHttpClient c =  new OkHttpClient.Builder()
                .connectTimeout(8000, TimeUnit.MILLISECONDS)
                .readTimeout(8000, TimeUnit.MILLISECONDS)
                .followSslRedirects(allowCrossProtocolRedirects)
                .build();

        sOkHttpClient = c;

        return c;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // open may only be called again after close has cleared dataSource.
        Assertions.checkState(dataSource == null);
        // Select the dataSource for the scheme.
        String scheme = dataSpec.uri.getScheme();

        // A URI with no scheme is treated as a file path. Paths under /android_asset/ go to the
        // asset source.
        if(SCHEME_FILE.equals(scheme) || TextUtils.isEmpty(scheme) ) {
                    // Asset resource.
            String path = dataSpec.uri.getPath();
            if(path.startsWith("/android_asset/")){
                dataSource = assetDataSource;
            }else {
                dataSource = fileDataSource;
            }

        } else if(SCHEME_ASSET.equals(scheme)) {
            // Asset resource.
            dataSource = assetDataSource;
        } else if(SCHEME_CONTENT.equals(scheme)) {
            // Content resource.
            dataSource = contentDataSource;
        } else {
            dataSource = httpDataSource;
        }

        // Open the source and return.
        long bytesToRead = dataSource.open(dataSpec);

        // Zero, negative (unknown) or over-cap lengths are not cached, nor is a read that starts
        // past the beginning (it would not hold the whole file). storeCache is never set back to
        // true, so later opens of this instance are not cached either.
        if(bytesToRead <= 0 || bytesToRead > MAX_FILE_SIZE || dataSpec.position != 0){
            storeCache = false;
            storage = null;
        }

        // read copies each chunk into storage at this offset, and close compares the final count
        // with targetLength.
        totalRead = dataSpec.position;
        if(storeCache) {
            Log.d(TAG, "bytesToRead " + bytesToRead);
            initialise(bytesToRead);
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int result = dataSource.read(buffer, offset, readLength);

        if(result > 0 && storage != null) {

            // storage is only non-null when open allocated it for a length within MAX_FILE_SIZE.
            System.arraycopy(buffer, offset, storage, (int)totalRead, result);
            totalRead += result;

        }

        return result;
    }

    @Override
    public String getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        Log.d(TAG, "total Read" +  " " + totalRead);
        // Writes only when the count matches the length open reported. Clearing storage stops a
        // second close from writing again.
        if(totalRead == targetLength && storage != null ){
            Log.d(TAG, "write output to cache");
            CacheWriter c = new CacheWriter(mContext);
            c.writeToCache(nodeId, storage);
            storage = null;
        }
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }
}
