/*
 * A public key string together with its version string.
 */
package eu.symevia.cb2g.rest.model;

public class UserPublicKeyContainer {

    public String publicKey;
    public String version;
}
