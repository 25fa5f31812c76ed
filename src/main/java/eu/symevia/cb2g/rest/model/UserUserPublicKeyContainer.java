/*
 * Pairs a user id with its public key container in the way MissingFileKeys.users lists them.
 */
package eu.symevia.cb2g.rest.model;

public class UserUserPublicKeyContainer {

    public Long id;
    public UserPublicKeyContainer publicKeyContainer;
}
