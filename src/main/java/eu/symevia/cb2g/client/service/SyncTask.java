/*
 * Base for the node sync tasks. It holds the application, the REST service taken from it and the
 * target node id. It also builds the content provider operations that both subclasses put into
 * their batches. createNodeOperation maps a server Node onto a nodes row, and
 * createNodePermissionOperation maps its permissions onto a separate row keyed by the same id.
 * Both choose insert or update from the newNode flag. Failures travel up through the nested
 * SyncException, which carries a node id and an SdsResponseCode to NodeSyncService.
 */
package eu.symevia.cb2g.client.service;

import android.content.ContentProviderOperation;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.util.FileUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.Node;
import eu.symevia.cb2g.rest.model.NodePermissions;

public abstract class SyncTask {
    protected SdsApplication mApplication;
    protected SdsService mService;

    /**
     * The node the task works on: the node itself for a single-node sync, the parent for a child
     * sync.
     */
    protected long mNodeId;

    public SyncTask(SdsApplication application, long nodeId) {
        mApplication = application;
        // The service is looked up once per task and reused for every request the task makes.
        mService = application.getSdsService();
        mNodeId = nodeId;
    }

    protected ContentProviderOperation createNodeOperation(
            boolean newNode,
            Node sdsNode,
            long clientVersion) {

        ContentProviderOperation.Builder builder;
        // Inserts set _id explicitly so the local row shares the server id; updates address the
        // row by its URI and leave _id alone.
        if (newNode) {
            builder = ContentProviderOperation
                    .newInsert(SdsProviderContract.Nodes.CONTENT_URI)
                    .withValue("_id", sdsNode.id);
        } else {
            builder = ContentProviderOperation
                    .newUpdate(SdsProviderContract.Nodes.buildUri(sdsNode.id));
        }

        // The server name is stored split into a name part and an extension part.
        String[] parts = FileUtils.getNameAndExtension(sdsNode.name);
        // A node with no parent is stored with parent_id 0.
        long parentId = sdsNode.parentId != null ? sdsNode.parentId : 0;

        builder.withValue("type", sdsNode.type);
        builder.withValue("name", parts[0]);
        builder.withValue("extension", parts[1]);
        builder.withValue("size", sdsNode.size);
        // client_version is the time of this write; server_version is the branchVersion the server
        // reported.
        builder.withValue("client_version", clientVersion);
        builder.withValue("server_version", sdsNode.branchVersion);
        builder.withValue("count_children", sdsNode.cntChildren);
        builder.withValue("parent_id", parentId);
        builder.withValue("parent_path", sdsNode.parentPath);
        builder.withValue("hash", sdsNode.hash);
        builder.withValue("created_at", sdsNode.createdAt);
        builder.withValue("created_by", sdsNode.createdBy.displayName);
        builder.withValue("changed_at", sdsNode.updatedAt);
        builder.withValue("changed_by", sdsNode.updatedBy.displayName);
        builder.withValue("classification", sdsNode.classification);
        builder.withValue("notes", sdsNode.notes);
        // Missing share counts are stored as 0 rather than null.
        builder.withValue("count_upload_shares",
                sdsNode.cntUploadShares != null ? sdsNode.cntUploadShares : 0);
        builder.withValue("count_download_shares",
                sdsNode.cntDownloadShares != null ? sdsNode.cntDownloadShares : 0);
        // Booleans are stored as 1 or 0.
        builder.withValue("is_encrypted", sdsNode.isEncrypted ? 1 : 0);
        builder.withValue("is_favorite", sdsNode.isFavorite ? 1 : 0);
        // is_campaign is 1 only when notes equals campaign.
        builder.withValue("is_campaign", SdsUtils.equals(sdsNode.notes, "campaign") ? 1 : 0);

        return builder.build();
    }

    /**
     * Same pattern as createNodeOperation, with one column per permission flag on the row keyed by
     * nodeId.
     */
    protected ContentProviderOperation createNodePermissionOperation(
            boolean newNode,
            long nodeId,
            NodePermissions nodePermissions) {

        ContentProviderOperation.Builder builder;
        if (newNode) {
            builder = ContentProviderOperation
                    .newInsert(SdsProviderContract.NodePermissions.CONTENT_URI)
                    .withValue("_id", nodeId);
        } else {
            builder = ContentProviderOperation
                    .newUpdate(SdsProviderContract.NodePermissions.buildUri(nodeId));
        }

        builder.withValue("manage", nodePermissions.manage);
        builder.withValue("read_node", nodePermissions.read);
        builder.withValue("create_node", nodePermissions.create);
        builder.withValue("change_node", nodePermissions.change);
        builder.withValue("delete_node", nodePermissions.delete);
        builder.withValue("manage_dl_share", nodePermissions.manageDownloadShare);
        builder.withValue("manage_ul_share", nodePermissions.manageUploadShare);
        builder.withValue("read_recycle_bin", nodePermissions.readRecycleBin);
        builder.withValue("restore_recycle_bin", nodePermissions.restoreRecycleBin);
        builder.withValue("delete_recycle_bin", nodePermissions.deleteRecycleBin);

        return builder.build();
    }

    /**
     * Deletes the node's row through its URI; id 0 is skipped, and a delete that removes no row is
     * not treated as an error.
     */
    protected void deleteNode(long nodeId) throws SyncException {
        if (nodeId != 0) {
            mApplication.getContentResolver().delete(
                    SdsProviderContract.Nodes.buildUri(nodeId),
                    null,
                    null);
        }
    }

    /**
     * Runs the task without returning its result.
     */
    public abstract void sync() throws SyncException;

    /**
     * Carries the id of the node whose sync failed and the code that NodeSyncService forwards in
     * its failure broadcast.
     */
    public static class SyncException extends Exception {
        private final long mNodeId;
        private final SdsResponseCode mCode;

        public SyncException(String message, long nodeId, SdsResponseCode code) {
            super(message);
            mNodeId = nodeId;
            mCode = code;
        }

        public long getNodeId() {
            return mNodeId;
        }

        public SdsResponseCode getCode() {
            return mCode;
        }
    }
}
