/*
 * Immutable snapshot of what the app knows about the server: its version, the log-in methods it
 * offers and two policy flags, all set once in the constructor.
 */
package eu.symevia.cb2g.client.model;

/**
 * What the app knows of the server (one row of DbContract.ServerDataEntry).
 */
public class ServerData {

    private final String mVersion;
    private final String[] mAuthMethods;
    private final boolean mAllowWeakPasswords;
    private final boolean mEulaActive;

    public ServerData(String version, String[] authMethods, boolean allowWeakPasswords, boolean eulaActive) {
        mVersion = version;
        // Null becomes an empty array so getAuthMethods never returns null; a non-null array is
        // stored as given, so later changes the caller makes to it show through.
        mAuthMethods = authMethods != null ? authMethods : new String[0];
        mAllowWeakPasswords = allowWeakPasswords;
        mEulaActive = eulaActive;
    }

    public String getVersion() {
        return mVersion;
    }

    public String[] getAuthMethods() {
        return mAuthMethods;
    }

    public boolean isAllowWeakPasswords() {
        return mAllowWeakPasswords;
    }

    public boolean isEulaActive() {
        return mEulaActive;
    }
}
