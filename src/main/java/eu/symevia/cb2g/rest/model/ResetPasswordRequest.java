/*
 * Body of resetPassword, which carries only the login name.
 */
package eu.symevia.cb2g.rest.model;

public class ResetPasswordRequest {

    public String login;

}
