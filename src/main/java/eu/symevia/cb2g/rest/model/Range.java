/*
 * Paging data of a NodeList, with limit and offset as Integer and total as Long.
 */
package eu.symevia.cb2g.rest.model;

public class Range {

    public Integer limit;
    public Integer offset;
    public Long total;
}
