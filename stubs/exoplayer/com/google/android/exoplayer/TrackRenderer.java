/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer;

/**
 * Renders the samples of one track. The stand-in renders nothing: the player only pulls the
 * source's bytes through (see ExoPlayer.Factory).
 */
public abstract class TrackRenderer {

    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }
}
