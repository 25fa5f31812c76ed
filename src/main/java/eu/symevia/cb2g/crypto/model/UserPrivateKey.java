package eu.symevia.cb2g.crypto.model;

/**
 * A user's private key, protected by the user's encryption password.
 */
public class UserPrivateKey {

    private String mVersion;
    private String mPrivateKey;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        mPrivateKey = privateKey;
    }
}
