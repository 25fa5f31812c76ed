/*
 * A role with an id, a name and its array of Right entries.
 */
package eu.symevia.cb2g.rest.model;

public class Role {

    public Integer id;
    public Right[] items;
    public String name;

}
