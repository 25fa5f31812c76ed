/*
 * A private key string together with its version string.
 */
package eu.symevia.cb2g.rest.model;

public class UserPrivateKeyContainer {

    public String privateKey;
    public String version;
}
