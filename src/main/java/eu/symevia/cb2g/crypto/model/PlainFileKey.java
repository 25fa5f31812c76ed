package eu.symevia.cb2g.crypto.model;

/**
 * A file key in the clear: Base64 AES key and GCM IV, the GCM tag of the file, the version.
 */
public class PlainFileKey {

    private String mKey;
    private String mIv;
    private String mTag;
    private String mVersion;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getIv() {
        return mIv;
    }

    public void setIv(String iv) {
        mIv = iv;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
