package eu.symevia.cb2g.client.media;

/**
 * A track of the play list: node id and name.
 */
public class PlayListItem {

    private final long mNodeId;
    private final String mName;

    public PlayListItem(long nodeId, String name) {
        mNodeId = nodeId;
        mName = name;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public String getName() {
        return mName;
    }
}
