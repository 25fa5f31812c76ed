/*
 * Body of setUserKeyPair and response of getUserKeyPair, holding the private and public key
 * containers.
 */
package eu.symevia.cb2g.rest.model;

public class UserKeyPairContainer {

    public UserPrivateKeyContainer privateKeyContainer;
    public UserPublicKeyContainer publicKeyContainer;
}
