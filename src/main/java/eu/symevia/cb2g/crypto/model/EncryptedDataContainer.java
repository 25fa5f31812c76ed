package eu.symevia.cb2g.crypto.model;

/**
 * A block of encrypted data with the GCM tag of the whole stream (null until the last block is
 * encrypted).
 */
public class EncryptedDataContainer implements DataContainer {

    private final byte[] mContent;
    private final byte[] mTag;

    public EncryptedDataContainer(byte[] content, byte[] tag) {
        mContent = content;
        mTag = tag;
    }

    public byte[] getContent() {
        return mContent;
    }

    public byte[] getTag() {
        return mTag;
    }
}
