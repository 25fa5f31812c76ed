/*
 * Body of createFileUpload, describing the file with its parent id, size, name and expiration.
 */
package eu.symevia.cb2g.rest.model;

public class CreateFileUploadRequest {

    public Integer classification;
    public Expiration expiration;
    public String name;
    public String notes;
    public Long parentId;
    public Long size;
}
