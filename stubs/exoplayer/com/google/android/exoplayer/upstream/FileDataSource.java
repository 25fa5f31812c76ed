/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer.upstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileDataSource extends StreamDataSource {

    public FileDataSource(TransferListener listener) {
        super(listener);
    }

    @Override
    InputStream openStream(DataSpec dataSpec) throws IOException {
        return new FileInputStream(dataSpec.uri.getPath());
    }

    @Override
    long length(DataSpec dataSpec) {
        return new File(dataSpec.uri.getPath()).length();
    }
}
