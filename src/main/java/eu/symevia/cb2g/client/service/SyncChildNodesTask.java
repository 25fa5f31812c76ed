/*
 * Brings the stored children of one parent node in line with the server. syncWithResult collects
 * every page of children through the paged getNodes overload, which drops nodes whose notes are
 * banner or coupon. updateNodes then builds one batch of deletes, inserts and updates and applies
 * it to the content provider. If the first page reports the parent as not found, the parent row is
 * deleted locally and null is returned. Network, API and database failures all surface as
 * SyncException tagged with the parent id.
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
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.HttpStatus;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.model.Node;
import eu.symevia.cb2g.rest.model.NodeList;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SyncChildNodesTask extends SyncTask {
    private static final String LOG_TAG = SyncChildNodesTask.class.getSimpleName();

    /**
     * Items requested per server call; a parent with more children than this needs several calls.
     */
    private static final int NODES_PAGE_SIZE = 250;

    public SyncChildNodesTask(SdsApplication application, long nodeId) {
        super(application, nodeId);
    }

    @Override
    public void sync() throws SyncException {
        syncWithResult();
    }

    /**
     * Returns the filtered children, an empty list for a parent with none, or null when the first
     * page came back 404.
     */
    public List<Node> syncWithResult() throws SyncException {
        List<Node> nodes = getNodes(mNodeId);

        if (nodes != null) {
            updateNodes(mNodeId, nodes);
        } else {
            deleteNode(mNodeId);
        }

        return nodes;
    }

    /**
     * Pages until a 404 or offset reaching range.total. With 600 children, filtered out or not,
     * requests go at offsets 0, 250 and 500.
     */
    private List<Node> getNodes(long nodeId) throws SyncException {
        // Stays null until a page arrives, which is how a 404 on the first page becomes a null
        // result. A 404 on a later page ends the loop and keeps the pages already collected.
        List<Node> children = null;
        NodeList sdsResponse;
        int offset = 0;

        do {
            sdsResponse = getNodes(nodeId, offset, NODES_PAGE_SIZE);

            if (sdsResponse != null) {
                if (children == null) {
                    children = new ArrayList<>();
                }

                Collections.addAll(children, sdsResponse.items);

                // The server's pages count the filtered-out nodes too, so the next page starts
                // after the whole page the server gave.
                offset = sdsResponse.range.offset + sdsResponse.range.limit;
            }
        } while (sdsResponse != null
                && offset < sdsResponse.range.total);

        return children;
    }

    /**
     * Fetches one page and removes banner and coupon nodes from its items. Returns null for a 404.
     * Throws SyncException for an I/O failure or any other unsuccessful status, with the code
     * ErrorResponseParser derives from the response.
     */
    private NodeList getNodes(long nodeId, int offset, int limit) throws SyncException {
        NodeList sdsResponse;
        String authToken = mApplication.getAuthToken();
        Call<NodeList> nodeCall = mService.getNodes(authToken, nodeId, 0, null, offset, limit);
        Response<NodeList> nodeResponse;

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

            ArrayList<Node> preFilteredNodes = new ArrayList<>();
            for (Node node : sdsResponse.items) {
                if (!SdsUtils.equals(node.notes, "banner") && !SdsUtils.equals(node.notes, "coupon")) {
                    preFilteredNodes.add(node);
                }
            }

            // Only items is replaced; range stays as the server sent it, so a page of 250 with 3
            // banners yields 247 items and the paging arithmetic is unchanged.
            sdsResponse.items = preFilteredNodes.toArray(new Node[preFilteredNodes.size()]);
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
     * Diffs the server list against the rows whose parent_id is parentId. Example: local children
     * 1, 2 and 3 against a server list of readable folder 2 and unreadable room 4. This deletes 1
     * and 3, updates 2 and inserts 4.
     */
    private void updateNodes(long parentId, List<Node> nodes) throws SyncException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Only ids are needed here; column 0 of PROJECTION_BASIC is read as the id.
        Cursor localNodeCursor = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_BASIC,
                "parent_id=?",
                new String[] { Long.toString(parentId) },
                null);

        ArrayList<Long> localNodeIds = new ArrayList<>();

        while (localNodeCursor != null && localNodeCursor.moveToNext()) {
            localNodeIds.add(localNodeCursor.getLong(0));
        }

        if (localNodeCursor != null) {
            localNodeCursor.close();
        }

        // Delete local nodes that no longer exist or are no longer readable
        for (Long id : localNodeIds) {
            // A local id is kept only when the server still lists it and it is a room or readable.
            // A listed id that is neither is deleted just like one that vanished.
            boolean delete = true;

            for (Node node : nodes) {
                if (SdsUtils.equals(node.id, id)) {
                    if (SdsUtils.equals(node.type, "room") || node.permissions.read) {
                        delete = false;
                    }
                    // The first server node with a matching id decides the outcome.
                    break;
                }
            }

            if (delete) {
                operations.add(ContentProviderOperation
                        .newDelete(SdsProviderContract.Nodes.buildUri(id))
                        .build());
            }
        }

        // One timestamp is shared by every row written in this batch.
        long clientVersion = System.currentTimeMillis();

        for (Node node : nodes) {
            // A node already stored locally gets an update, any other an insert keyed by the
            // server id. Like the deletes above, a node that is neither a room nor readable is
            // not stored.
            if (!SdsUtils.equals(node.type, "room") && !node.permissions.read) {
                continue;
            }
            // Insert or update is chosen from the ids read before the batch, so only a row
            // returned by the query above is updated.
            boolean newNode = !localNodeIds.contains(node.id);

            // Each stored node gets two operations, its node row and its permission row, both of
            // the same insert or update kind.
            operations.add(createNodeOperation(newNode, node, clientVersion));
            operations.add(createNodePermissionOperation(newNode, node.id, node.permissions));
        }

        try {
            // All deletes, inserts and updates go to the provider in a single applyBatch call.
            mApplication.getContentResolver().
                    applyBatch(SdsProviderContract.CONTENT_AUTHORITY, operations);
        } catch (OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!",
                    parentId), e);
            throw new SyncException("Database error!",
                    parentId, SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Database constraint violation at node sync of node '%d'!",
                    parentId), e);
            throw new SyncException("Database error!",
                    parentId, SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }
}
