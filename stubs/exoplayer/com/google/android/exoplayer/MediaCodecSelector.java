/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
