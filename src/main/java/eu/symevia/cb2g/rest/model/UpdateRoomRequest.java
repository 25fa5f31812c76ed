/*
 * Body of updateRoom, with the new room name and quota.
 */
package eu.symevia.cb2g.rest.model;

public class UpdateRoomRequest {

    public String name;
    public Long quota;
}
