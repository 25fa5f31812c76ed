/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer;

/** A source of media samples. */
public interface SampleSource {
}
