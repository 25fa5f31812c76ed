/*
 * Body of createFolder. parentId is a primitive long, so an unset value is 0 rather than null.
 */
package eu.symevia.cb2g.rest.model;

public class CreateFolderRequest {

    public String name;
    public long parentId;
}
