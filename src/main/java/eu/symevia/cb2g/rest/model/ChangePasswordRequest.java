/*
 * Body of changePassword, holding the old and the new password.
 */
package eu.symevia.cb2g.rest.model;

public class ChangePasswordRequest {

    public String newPassword;
    public String oldPassword;
}
