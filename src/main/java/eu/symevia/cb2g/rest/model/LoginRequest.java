/*
 * Body of login, with the login name, password, auth type and language.
 */
package eu.symevia.cb2g.rest.model;

public class LoginRequest {

    public String authType;
    public String language;
    public String login;
    public String password;
}
