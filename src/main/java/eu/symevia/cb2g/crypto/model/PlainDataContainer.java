/*
 * Holds one block of unencrypted bytes, passed to or returned by the GCM block methods.
 */
package eu.symevia.cb2g.crypto.model;

/**
 * A block of plain data.
 */
public class PlainDataContainer implements DataContainer {

    private final byte[] mContent;

    public PlainDataContainer(byte[] content) {
        mContent = content;
    }

    public byte[] getContent() {
        return mContent;
    }
}
