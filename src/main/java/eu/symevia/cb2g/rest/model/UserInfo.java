/*
 * Short user reference with an id and a display name, used as DownloadShare.createdBy.
 */
package eu.symevia.cb2g.rest.model;

public class UserInfo {

    public String displayName;
    public Long id;
}
