/* Stand-in for ExoPlayer r1 (served by no registry here): only the members this app calls. */
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
    }

    public static class DecoderInitializationException extends Exception {

        public final String decoderName;
        public final boolean secureDecoderRequired;

        public DecoderInitializationException(String decoderName, boolean secureDecoderRequired, Throwable cause) {
            super(cause);
            this.decoderName = decoderName;
            this.secureDecoderRequired = secureDecoderRequired;
        }
    }

    protected MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
