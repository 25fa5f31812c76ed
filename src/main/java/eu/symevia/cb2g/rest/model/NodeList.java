/*
 * Response of getNodes, holding one page of Node items and the Range that describes it.
 */
package eu.symevia.cb2g.rest.model;

public class NodeList {

    public Node[] items;
    public Range range;
}
