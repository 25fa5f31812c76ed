/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads file, asset, content and http(s) URIs. */
public final class DefaultUriDataSource implements UriDataSource {

    private final UriDataSource fileDataSource;
    private final UriDataSource assetDataSource;
    private final UriDataSource contentDataSource;
    private final UriDataSource httpDataSource;
    private UriDataSource dataSource;

    public DefaultUriDataSource(Context context, TransferListener listener, final String userAgent) {
        fileDataSource = new FileDataSource(listener);
        assetDataSource = new AssetDataSource(context, listener);
        contentDataSource = new ContentDataSource(context, listener);
        httpDataSource = new StreamDataSource(listener) {
            private long length;

            @Override
            InputStream openStream(DataSpec dataSpec) throws IOException {
                // Fetches the whole resource and lets the base class skip to the position, while
                // ExoPlayer's HTTP source sends a Range header instead.
                HttpURLConnection connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new HttpDataSource.InvalidResponseCodeException(code, connection.getHeaderFields(), dataSpec);
                }
                length = connection.getContentLengthLong();
                return connection.getInputStream();
            }

            @Override
            long length(DataSpec dataSpec) {
                return length;
            }
        };
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Opening again without close just replaces the source here, while ExoPlayer's checkState
        // throws unless the previous source was closed.
        String scheme = dataSpec.uri.getScheme();
        String path = dataSpec.uri.getPath();
        if (scheme == null || "file".equals(scheme)) {
            dataSource = path.startsWith("/android_asset/") ? assetDataSource : fileDataSource;
        } else if ("asset".equals(scheme)) {
            dataSource = assetDataSource;
        } else if ("content".equals(scheme)) {
            dataSource = contentDataSource;
        } else {
            dataSource = httpDataSource;
        }
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public String getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }
}
