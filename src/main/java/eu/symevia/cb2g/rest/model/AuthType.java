/*
 * One string key/value pair inside the AuthResources.authTypes array.
 */
package eu.symevia.cb2g.rest.model;

public class AuthType {

    public String key;
    public String value;
}
