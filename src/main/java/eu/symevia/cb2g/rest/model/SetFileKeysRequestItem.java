/*
 * One entry of SetFileKeysRequest, holding the file key for one file id and one user id.
 */
package eu.symevia.cb2g.rest.model;

public class SetFileKeysRequestItem {

    public Long fileId;
    public FileKeyContainer fileKey;
    public Long userId;
}
