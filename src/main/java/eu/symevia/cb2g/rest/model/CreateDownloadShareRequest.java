/*
 * Body of createDownloadShare, with download and expiry limits, an optional password, notes and
 * mail settings. All fields are object types, so any that are left unset stay null rather than
 * zero or false.
 */
package eu.symevia.cb2g.rest.model;

public class CreateDownloadShareRequest {

    public Expiration expiration;
    public Long fileId;
    public String mailBody;
    public String mailRecipients;
    public String mailSubject;
    public Integer maxDownloads;
    public String name;
    public Long nodeId;
    public String notes;
    public Boolean notifyCreator;
    public String password;
    public Boolean sendMail;
    public Boolean showCreatorName;
    public Boolean showCreatorUsername;
}
