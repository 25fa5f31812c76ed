/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {

    String getUri();
}
