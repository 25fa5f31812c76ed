/*
 * Ten Boolean permission flags for a node. Because they are wrappers, any flag may be null, and
 * unboxing a null flag throws NullPointerException.
 */
package eu.symevia.cb2g.rest.model;

public class NodePermissions {

    public Boolean change;
    public Boolean create;
    public Boolean delete;
    public Boolean deleteRecycleBin;
    public Boolean manage;
    public Boolean manageDownloadShare;
    public Boolean manageUploadShare;
    public Boolean read;
    public Boolean readRecycleBin;
    public Boolean restoreRecycleBin;
}
