/*
 * Body of updateFolder, which carries only the new folder name.
 */
package eu.symevia.cb2g.rest.model;

public class UpdateFolderRequest {

    public String name;
}
