/*
 * Response of getAuthResources, an array of AuthType key/value pairs.
 */
package eu.symevia.cb2g.rest.model;

public class AuthResources {

    public AuthType[] authTypes;
}
