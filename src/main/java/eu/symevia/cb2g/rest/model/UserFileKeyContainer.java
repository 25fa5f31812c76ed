/*
 * Binds a FileKeyContainer to the id of the user it belongs to.
 */
package eu.symevia.cb2g.rest.model;

public class UserFileKeyContainer {

    public FileKeyContainer fileKey;
    public Long userId;
}
