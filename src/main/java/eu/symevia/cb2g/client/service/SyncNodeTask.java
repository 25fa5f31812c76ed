/*
 * Syncs the stored row of a single node with the server. syncWithResult reads the local row and
 * the remote node, then inserts, updates or deletes so the database matches, and returns the
 * remote node or null. A node whose notes are banner or coupon is treated as absent on the server,
 * so any local copy of it is deleted. Server and database failures are raised as SyncException for
 * the node id.
 */
package eu.symevia.cb2g.client.service;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.model.NodeData;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.HttpStatus;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.model.Node;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class SyncNodeTask extends SyncTask {
    private static final String LOG_TAG = SyncNodeTask.class.getSimpleName();

    public SyncNodeTask(SdsApplication application, long nodeId) {
        super(application, nodeId);
    }

    @Override
    public void sync() throws SyncException {
        syncWithResult();
    }

    /**
     * Local missing and remote present inserts; both present updates; local present and remote
     * missing deletes; both missing changes nothing. The returned node lets the caller decide
     * whether to descend.
     */
    public Node syncWithResult() throws SyncException {
        NodeData localNode = getLocalNode(mNodeId);
        Node sdsResponse = getRemoteNode(mNodeId);

        if (localNode == null && sdsResponse != null) {
            insertNode(mNodeId, sdsResponse);
        } else if (localNode != null && sdsResponse != null) {
            updateNode(mNodeId, sdsResponse);
        } else if (localNode != null && sdsResponse == null) {
            deleteNode(mNodeId);
        }

        return sdsResponse;
    }

    /**
     * Returns a NodeData holding the id and version from columns 0 and 6 of PROJECTION_BASIC, or
     * null when no row exists. syncWithResult uses it only to check whether a row is present.
     */
    private NodeData getLocalNode(long nodeId) {
        NodeData localNode = null;
        Cursor localNodeCursor = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC,
                null,
                null,
                null);

        // On a freshly returned cursor, moveToNext moves to the first row.
        if (localNodeCursor != null && localNodeCursor.moveToNext()) {
            localNode = new NodeData();
            localNode.setId(localNodeCursor.getLong(0));
            localNode.setVersion(localNodeCursor.getLong(6));
        }

        if (localNodeCursor != null) {
            localNodeCursor.close();
        }

        return localNode;
    }

    /**
     * Returns null for a 404 or a filtered node, and throws SyncException for an I/O failure or
     * any other error status.
     */
    private Node getRemoteNode(long nodeId) throws SyncException {
        Node sdsResponse;
        String authToken = mApplication.getAuthToken();
        Call<Node> nodeCall = mService.getNode(authToken, nodeId);
        Response<Node> nodeResponse;

        try {
            nodeResponse = HttpUtils.executeHttpRequest(LOG_TAG, nodeCall);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!",
                    nodeId));
            throw new SyncException("Server communication error!",
                    nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (nodeResponse.isSuccessful()) {
            sdsResponse = nodeResponse.body();

            // Banner and coupon nodes become null just like a 404, the same rule the child sync
            // applies to list items.
            if (SdsUtils.equalsAny(sdsResponse.notes, "banner", "coupon")) {
                sdsResponse = null;
            }
        } else if (nodeResponse.code() == HttpStatus.NOT_FOUND.value()) {
            sdsResponse = null;
        } else {
            SdsResponseCode uiCode = ErrorResponseParser.parseNodesQueryError(nodeResponse);

            Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!",
                    nodeId, uiCode.getNumber()));

            throw new SyncException("API error " + nodeResponse.code() + "!",
                    nodeId, uiCode);
        }

        return sdsResponse;
    }

    /**
     * Writes the node row and its permission row in one batch, both as inserts keyed by the server
     * id.
     */
    private void insertNode(long nodeId, Node sdsResponse) throws SyncException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Milliseconds since the epoch at the time of this write, stored as client_version.
        long clientVersion = System.currentTimeMillis();

        operations.add(createNodeOperation(true, sdsResponse, clientVersion));
        operations.add(createNodePermissionOperation(true, sdsResponse.id, sdsResponse.permissions));

        try {
            mApplication.getContentResolver().
                    applyBatch(SdsProviderContract.CONTENT_AUTHORITY, operations);
        } catch (OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!",
                    nodeId));
            throw new SyncException("Database error!",
                    nodeId, SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Same two operations as insertNode, but as updates on the node's URIs, with a fresh client
     * version stamped each time.
     */
    private void updateNode(long nodeId, Node sdsResponse) throws SyncException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        long clientVersion = System.currentTimeMillis();

        operations.add(createNodeOperation(false, sdsResponse, clientVersion));
        operations.add(createNodePermissionOperation(false, sdsResponse.id, sdsResponse.permissions));

        try {
            mApplication.getContentResolver()
                    .applyBatch(SdsProviderContract.CONTENT_AUTHORITY, operations);
        } catch (OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!",
                    nodeId));
            throw new SyncException("Database error!",
                    nodeId, SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }
}
