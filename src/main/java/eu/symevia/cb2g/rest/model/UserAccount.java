package eu.symevia.cb2g.rest.model;

/**
 * The account of the logged-in user. The flags are boxed: an absent flag stays null.
 */
public class UserAccount {

    public Long id;
    public String login;
    public String firstName;
    public String lastName;
    public String email;
    public Boolean needsToAcceptEULA;
    public Boolean needsToChangeUserName;
    public Boolean needsToChangePassword;
    public Boolean isEncryptionEnabled;
}
