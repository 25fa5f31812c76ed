/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ContentDataSource extends StreamDataSource {

    private final Context context;

    public ContentDataSource(Context context, TransferListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    InputStream openStream(DataSpec dataSpec) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(dataSpec.uri);
        if (stream == null) {
            throw new FileNotFoundException(dataSpec.uri.toString());
        }
        return stream;
    }

    @Override
    long length(DataSpec dataSpec) {
        // Always unknown here; ExoPlayer instead takes the stream's available bytes as the length.
        return -1;
    }
}
