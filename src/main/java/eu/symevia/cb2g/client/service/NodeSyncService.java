/*
 * Runs node sync requests on the IntentService worker thread, one intent at a time. onHandleIntent
 * reads the action and extras and takes one of two paths. It either syncs one node, and optionally
 * its subtree, through syncNode, or syncs only its children through syncChildren. Both hand the
 * server fetch and the local database writes to SyncNodeTask and SyncChildNodesTask. A request
 * that succeeds ends with a completed broadcast for the requested node id. A SyncException from
 * any level of the recursion ends the request with a failed broadcast carrying that exception's
 * node id and response code.
 */
package eu.symevia.cb2g.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.model.Node;

import java.util.List;

public class NodeSyncService extends IntentService {
    private static final String LOG_TAG = NodeSyncService.class.getSimpleName();

    /**
     * Actions accepted by onHandleIntent; any other action raises UnsupportedOperationException.
     */
    public static final String ACTION_SYNC_NODE = "ch.exampleclient.cb2g.action.SYNC_NODE";
    public static final String ACTION_SYNC_CHILDREN = "ch.exampleclient.cb2g.action.SYNC_CHILDREN";

    /**
     * Extras read from incoming intents; EXTRA_NODE_ID is also put on both outgoing broadcasts.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_RECURSIVE = "RECURSIVE";
    public static final String EXTRA_CREATE_THUMBNAILS = "CREATE_THUMBNAILS";

    /**
     * Broadcast actions sent when a request ends; the failed one also carries EXTRA_ERROR_CODE as
     * the number of an SdsResponseCode.
     */
    public static final String EVENT_NODE_SYNC_COMPLETED = "ch.exampleclient.cb2g.event.NODE_SYNC_COMPLETED";
    public static final String EVENT_NODE_SYNC_FAILED = "ch.exampleclient.cb2g.event.NODE_SYNC_FAILED";

    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the sync methods can pass
     * it to every task they create.
     */
    private SdsApplication mApplication;

    public NodeSyncService() {
        super(NodeSyncService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // A missing action or node id throws instead of broadcasting a failure, because only
        // SyncException is turned into a broadcast below.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        if (!intent.hasExtra(EXTRA_NODE_ID)) {
            throw new IllegalStateException("Extra 'node_id' must be provided!");
        }

        // The 0 default is not reached, since the extra's presence was checked above.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        boolean recursive = intent.getBooleanExtra(EXTRA_RECURSIVE, false);
        boolean createThumbnails = intent.getBooleanExtra(EXTRA_CREATE_THUMBNAILS, false);

        try {
            switch (action) {
                case ACTION_SYNC_NODE:
                    Log.d(LOG_TAG, String.format("Started node sync for '%d'", nodeId));
                    syncNode(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed node sync for '%d'", nodeId));
                    sendCompletedBroadcast(nodeId);
                    break;
                case ACTION_SYNC_CHILDREN:
                    Log.d(LOG_TAG, String.format("Started child nodes sync for '%d'", nodeId));
                    syncChildren(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed child nodes sync for '%d'", nodeId));
                    sendCompletedBroadcast(nodeId);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        } catch (SyncTask.SyncException e) {
            sendErrorBroadcast(e.getNodeId(), e.getCode());
        }
    }

    /**
     * A null result means the node was not found on the server or was filtered out, so nothing is
     * descended into. With recursive set, a folder, or a room the user can read, has its whole
     * subtree synced through syncChildren.
     */
    private void syncNode(long nodeId, boolean recursive, boolean createThumbnails) throws SyncTask.SyncException {
        Node syncedNode = new SyncNodeTask(mApplication, nodeId).syncWithResult();

        if (syncedNode != null && recursive) {
            boolean isRoom = SdsUtils.equals(syncedNode.type, "room") && syncedNode.permissions.read;
            boolean isFolder = SdsUtils.equals(syncedNode.type, "folder");

            if (isRoom || isFolder) {
                syncChildren(nodeId, true, createThumbnails);
            }
        }
    }

    /**
     * Replaces the stored children of nodeId with the server's list, then optionally starts
     * thumbnail creation for that parent and recurses depth-first into each child folder or
     * readable room. Example: folder 5 holding folder 7, which holds only a file, makes two child
     * syncs, for 5 then for 7. With createThumbnails set, it also makes two ThumbnailService
     * starts.
     */
    private void syncChildren(long nodeId, boolean recursive, boolean createThumbnails) throws SyncTask.SyncException {
        List<Node> syncedChildren = new SyncChildNodesTask(mApplication, nodeId).syncWithResult();

        // Null means the parent itself was not found; the task has already deleted it locally, so
        // there is nothing to descend into.
        if (syncedChildren != null) {
            if (createThumbnails) {
                executeThumbnailService(nodeId);
            }
            if (recursive) {
                for (Node child : syncedChildren) {
                    // As in syncNode, a room is descended into only if it is readable.
                    boolean isRoom = SdsUtils.equals(child.type, "room") && child.permissions.read;
                    boolean isFolder = SdsUtils.equals(child.type, "folder");

                    if (isRoom || isFolder) {
                        syncChildren(child.id, true, createThumbnails);
                    }
                }
            }
        }
    }

    /**
     * Starts ThumbnailService and returns without waiting for it to finish.
     */
    private void executeThumbnailService(long nodeId) {
        Intent intent = new Intent(this, ThumbnailService.class);
        intent.setAction(ThumbnailService.ACTION_CREATE_FROM_DOWNLOAD);
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void sendErrorBroadcast(long nodeId, SdsResponseCode code) {
        Intent intent = new Intent(EVENT_NODE_SYNC_FAILED);
        intent.putExtra(NodeSyncService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeSyncService.EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);
    }

    private void sendCompletedBroadcast(long nodeId) {
        Intent intent = new Intent(EVENT_NODE_SYNC_COMPLETED);
        intent.putExtra(NodeSyncService.EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }
}
