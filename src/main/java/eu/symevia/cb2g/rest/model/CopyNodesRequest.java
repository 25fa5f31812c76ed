/*
 * Body of copyNodes, with the ids of the nodes to copy and a resolution strategy string.
 */
package eu.symevia.cb2g.rest.model;

public class CopyNodesRequest {

    public Long[] nodeIds;
    public String resolutionStrategy;
}
