/*
 * Holds a version string and the Base64 public key text that encryptFileKey decodes to encrypt
 * file keys for this user.
 */
package eu.symevia.cb2g.crypto.model;

/**
 * A user's public key.
 */
public class UserPublicKey {

    private String mVersion;
    private String mPublicKey;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }
}
