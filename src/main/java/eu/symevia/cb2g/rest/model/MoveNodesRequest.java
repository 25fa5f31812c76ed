/*
 * Body of moveNodes, with the ids of the nodes to move and a resolution strategy string.
 */
package eu.symevia.cb2g.rest.model;

public class MoveNodesRequest {

    public Long[] nodeIds;
    public String resolutionStrategy;
}
