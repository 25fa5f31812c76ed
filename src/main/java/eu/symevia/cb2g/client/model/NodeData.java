package eu.symevia.cb2g.client.model;

/**
 * The local copy of a node, as far as a sync compares it with the server: id and version.
 */
public class NodeData {

    private long mId;
    private long mVersion;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getVersion() {
        return mVersion;
    }

    public void setVersion(long version) {
        mVersion = version;
    }
}
