/*
 * Holds one user's stored log-in values as an immutable value object: the constructor sets all
 * four fields once and the getters return them unchanged, with no checks, so null arguments come
 * back as null.
 */
package eu.symevia.cb2g.client.model;

/**
 * The stored log-in data of the user (one row of DbContract.AuthDataEntry).
 */
public class AuthData {

    private final String mUserName;
    private final String mPassword;
    private final String mAuthMethod;
    private final String mLanguage;

    public AuthData(String userName, String password, String authMethod, String language) {
        mUserName = userName;
        mPassword = password;
        mAuthMethod = authMethod;
        mLanguage = language;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAuthMethod() {
        return mAuthMethod;
    }

    public String getLanguage() {
        return mLanguage;
    }
}
