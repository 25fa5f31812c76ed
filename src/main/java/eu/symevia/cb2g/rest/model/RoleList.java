/*
 * Wraps an array of Role objects in its items field.
 */
package eu.symevia.cb2g.rest.model;

public class RoleList {

    public Role[] items;
}
