/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class AssetDataSource extends StreamDataSource {

    private final Context context;

    public AssetDataSource(Context context, TransferListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    InputStream openStream(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        return context.getAssets().open(path.startsWith("/android_asset/") ? path.substring(15) : path.substring(1));
    }

    @Override
    long length(DataSpec dataSpec) {
        return -1;
    }
}
