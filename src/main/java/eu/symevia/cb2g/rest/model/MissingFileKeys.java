/*
 * Response of getMissingFileKeys, listing files with their keys and users with their public keys.
 */
package eu.symevia.cb2g.rest.model;

public class MissingFileKeys {

    public FileFileKeyContainer[] files;
    public UserUserPublicKeyContainer[] users;
}
