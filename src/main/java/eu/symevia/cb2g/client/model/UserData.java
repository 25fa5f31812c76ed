/*
 * Immutable account record of the logged-in user: the constructor sets every field once and the
 * getters only read them. Besides identity and contact fields it carries flags for whether the
 * user still has to accept the EULA, change the user name or change the password, and whether
 * encryption is enabled.
 */
package eu.symevia.cb2g.client.model;

/**
 * The logged-in user's account (one row of DbContract.UserEntry).
 */
public class UserData {

    private final long mId;
    private final String mFirstName;
    private final String mLastName;
    private final String mEMail;
    private final boolean mNeedsToAcceptEula;
    private final boolean mNeedsToChangeUserName;
    private final boolean mNeedsToChangePassword;
    private final boolean mHasEncryptionEnabled;

    /**
     * The four booleans are positional, so swapping two of them compiles without error but
     * silently mixes up the flags.
     */
    public UserData(long id, String firstName, String lastName, String eMail, boolean needsToAcceptEula,
                    boolean needsToChangeUserName, boolean needsToChangePassword,
                    boolean hasEncryptionEnabled) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mEMail = eMail;
        mNeedsToAcceptEula = needsToAcceptEula;
        mNeedsToChangeUserName = needsToChangeUserName;
        mNeedsToChangePassword = needsToChangePassword;
        mHasEncryptionEnabled = hasEncryptionEnabled;
    }

    public long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEMail() {
        return mEMail;
    }

    public boolean needsToAcceptEula() {
        return mNeedsToAcceptEula;
    }

    public boolean needsToChangeUserName() {
        return mNeedsToChangeUserName;
    }

    public boolean needsToChangePassword() {
        return mNeedsToChangePassword;
    }

    public boolean hasEncryptionEnabled() {
        return mHasEncryptionEnabled;
    }
}
