/*
 * Body of createRoom, with name, parent, quota, admin ids and recycle-bin settings.
 */
package eu.symevia.cb2g.rest.model;

public class CreateRoomRequest {

    public Long[] adminIds;
    public Boolean hasRecycleBin;
    public String name;
    public Long parentId;
    public Long quota;
    public Integer recycleBinRetentionPeriod;
}
