/*
 * Pairs a user's password-protected private key with its public key; the crypto code fills both
 * halves when generating a pair and reads both when checking it.
 */
package eu.symevia.cb2g.crypto.model;

/**
 * A user's key pair.
 */
public class UserKeyPair {

    private UserPrivateKey mUserPrivateKey;
    private UserPublicKey mUserPublicKey;

    public UserPrivateKey getUserPrivateKey() {
        return mUserPrivateKey;
    }

    public void setUserPrivateKey(UserPrivateKey userPrivateKey) {
        mUserPrivateKey = userPrivateKey;
    }

    public UserPublicKey getUserPublicKey() {
        return mUserPublicKey;
    }

    public void setUserPublicKey(UserPublicKey userPublicKey) {
        mUserPublicKey = userPublicKey;
    }
}
