/*
 * Body of deleteNodes, listing the ids of the nodes to delete.
 */
package eu.symevia.cb2g.rest.model;

public class DeleteNodeRequest {

    public Long[] nodeIds;
}
