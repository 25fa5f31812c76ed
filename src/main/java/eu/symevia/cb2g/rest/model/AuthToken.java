/*
 * Response of login, whose token string the other calls send as authToken.
 */
package eu.symevia.cb2g.rest.model;

public class AuthToken {

    public String token;
}
