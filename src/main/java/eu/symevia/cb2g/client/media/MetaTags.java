package eu.symevia.cb2g.client.media;

/** simple POJO to hold Audio/Video data */
public class MetaTags {
    /**
     * Set from whether the retriever reports the key at all.
     */
    public boolean hasAudio;
    public boolean hasVideo;
    public String title;
    public String artist;
    public String album;
    /**
     * The embedded artwork bytes. This and the text fields are null when the file lacks them.
     */
    public byte[] picture;
}
