/*
 * Body of updateFile, with a new name, notes, classification and expiration.
 */
package eu.symevia.cb2g.rest.model;

public class UpdateFileRequest {

    public Integer classification;
    public Expiration expiration;
    public String name;
    public String notes;
}
