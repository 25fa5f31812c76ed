/*
 * A user group with an id, a name and a flag for whether the user is a member.
 */
package eu.symevia.cb2g.rest.model;

public class UserGroup {

    public Long id;
    public Boolean isMember;
    public String name;
}
