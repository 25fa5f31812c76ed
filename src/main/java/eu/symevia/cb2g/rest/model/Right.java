/*
 * A right with a numeric id and a name, as listed in Role.items.
 */
package eu.symevia.cb2g.rest.model;

public class Right {

    public Integer id;
    public String name;

}
