/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer.upstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Base of the stand-in's data sources that read an InputStream. */
abstract class StreamDataSource implements UriDataSource {

    private final TransferListener listener;
    private InputStream stream;
    private String uri;
    private long remaining;

    StreamDataSource(TransferListener listener) {
        this.listener = listener;
    }

    /** Opens the stream of the whole data; gives its length via the returned stream's available or -1. */
    abstract InputStream openStream(DataSpec dataSpec) throws IOException;

    abstract long length(DataSpec dataSpec) throws IOException;

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri.toString();
        // Failures while opening or skipping surface here as a plain IOException or EOFException,
        // whereas ExoPlayer's own FileDataSource and AssetDataSource wrap them in their
        // FileDataSourceException and AssetDataSourceException.
        stream = openStream(dataSpec);
        if (stream.skip(dataSpec.position) < dataSpec.position) {
            throw new EOFException();
        }
        long length = length(dataSpec);
        remaining = dataSpec.length >= 0 ? dataSpec.length : length >= 0 ? length - dataSpec.position : -1;
        if (listener != null) {
            listener.onTransferStart();
        }
        return remaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (remaining == 0) {
            return -1;
        }
        int read = stream.read(buffer, offset, remaining > 0 ? (int) Math.min(readLength, remaining) : readLength);
        if (read > 0) {
            if (remaining > 0) {
                remaining -= read;
            }
            if (listener != null) {
                listener.onBytesTransferred(read);
            }
        }
        return read;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            try {
                stream.close();
            } finally {
                stream = null;
                if (listener != null) {
                    listener.onTransferEnd();
                }
            }
        }
    }
}
