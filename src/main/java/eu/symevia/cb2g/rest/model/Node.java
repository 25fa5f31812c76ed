package eu.symevia.cb2g.rest.model;

/**
 * A room, folder or file as the server describes it. Timestamps stay strings
 * ("yyyy-MM-dd'T'HH:mm:ss..."), as they are stored as text.
 */
public class Node {

    public Long id;
    public String type;
    public String name;
    public Long parentId;
    public String parentPath;
    public String createdAt;
    public UserInfo createdBy;
    public String updatedAt;
    public UserInfo updatedBy;
    public NodePermissions permissions;
    public Integer classification;
    public String notes;
    public String hash;
    public String fileType;
    public Long size;
    public Long branchVersion;
    public Integer cntChildren;
    public Integer cntDownloadShares;
    public Integer cntUploadShares;
    public Boolean isEncrypted;
    public Boolean isFavorite;
}
