/*
 * Response of createDownloadShare, describing the share with its access key, download count and
 * limit, expiry, creator as a UserInfo, and display flags. Its dates are kept as strings, unlike
 * Expiration.expireAt, which is a Date.
 */
package eu.symevia.cb2g.rest.model;

public class DownloadShare {

    public String accessKey;
    public Integer classification;
    public Integer cntDownloads;
    public String createdAt;
    public UserInfo createdBy;
    public String expireAt;
    public Long id;
    public Boolean isEncrypted;
    public Boolean isProtected;
    public Integer maxDownloads;
    public String name;
    public Long nodeId;
    public String nodePath;
    public String notes;
    public Boolean notifyCreator;
    public String recipients;
    public Boolean showCreatorName;
    public Boolean showCreatorUsername;
}
