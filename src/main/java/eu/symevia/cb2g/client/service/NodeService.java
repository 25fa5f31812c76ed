/*
 * Runs server-side node operations as background work triggered by intents: creating rooms and
 * folders, renaming rooms, folders and files, copying, moving, deleting, and creating download
 * shares. onHandleIntent uses the intent's action to pick one handler. That handler reads ids and
 * a name from extras, builds a request, and sends it through the shared REST service with the
 * application's auth token. On success it starts a NodeSyncService sync or edits the local content
 * provider, and createFolder, copyNodes, moveNodes and shareNode also broadcast a success event.
 * Each failed server call, whether it threw an IOException or returned an unsuccessful response,
 * ends in an EVENT_FAILED broadcast carrying the affected id or ids and a numeric response code.
 */
package eu.symevia.cb2g.client.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import eu.symevia.cb2g.client.SdsApplication;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.model.UserData;
import eu.symevia.cb2g.client.util.HttpUtils;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.SdsService;
import eu.symevia.cb2g.rest.model.CopyNodesRequest;
import eu.symevia.cb2g.rest.model.CreateDownloadShareRequest;
import eu.symevia.cb2g.rest.model.CreateFolderRequest;
import eu.symevia.cb2g.rest.model.CreateRoomRequest;
import eu.symevia.cb2g.rest.model.DeleteNodeRequest;
import eu.symevia.cb2g.rest.model.DownloadShare;
import eu.symevia.cb2g.rest.model.MoveNodesRequest;
import eu.symevia.cb2g.rest.model.Node;
import eu.symevia.cb2g.rest.model.UpdateFileRequest;
import eu.symevia.cb2g.rest.model.UpdateFolderRequest;
import eu.symevia.cb2g.rest.model.UpdateRoomRequest;
import eu.symevia.cb2g.rest.parser.ErrorResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class NodeService extends IntentService {
    private static final String LOG_TAG = NodeService.class.getSimpleName();

    /**
     * These values are case labels in the onHandleIntent switch, so two constants with the same
     * string would not compile, and an incoming action must match one of them exactly.
     */
    public static final String ACTION_CREATE_ROOM = "example.cb2g.action.CREATE_ROOM";
    public static final String ACTION_CREATE_FOLDER = "example.cb2g.action.CREATE_FOLDER";
    public static final String ACTION_UPDATE_ROOM = "example.cb2g.action.UPDATE_ROOM";
    public static final String ACTION_UPDATE_FOLDER = "example.cb2g.action.UPDATE_FOLDER";
    public static final String ACTION_UPDATE_FILE = "example.cb2g.action.UPDATE_FILE";
    public static final String ACTION_COPY_NODES = "example.cb2g.action.COPY_NODES";
    public static final String ACTION_MOVE_NODES = "example.cb2g.action.MOVE_NODES";
    public static final String ACTION_DELETE_NODES = "example.cb2g.action.UPDATE_NODES";
    public static final String ACTION_SHARE_NODE = "example.cb2g.action.SHARE_NODE";

    /**
     * EVENT_FAILED is shared by every operation here, so a receiver tells failures apart only by
     * EXTRA_NODE_ID or EXTRA_NODE_IDS together with EXTRA_ERROR_CODE.
     */
    public static final String EVENT_FAILED = "example.cb2g.event.UPDATE_FAILED";
    public static final String EVENT_FOLDER_CREATED = "example.cb2g.event.FOLDER_CREATED";
    public static final String EVENT_NODES_COPIED = "example.cb2g.event.NODES_COPIED";
    public static final String EVENT_NODES_MOVED = "example.cb2g.event.NODES_MOVED";
    public static final String EVENT_SHARE_CREATED = "example.cb2g.event.SHARE_CREATED";

    /**
     * EXTRA_NODE_ID is used both for reading incoming intents and for writing outgoing broadcasts,
     * so a receiver sees the same key the sender used.
     */
    public static final String EXTRA_ACCESS_KEY = "ACCESS_KEY";
    public static final String EXTRA_NAME = "NAME";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_NODE_IDS = "NODE_IDS";
    public static final String EXTRA_TARGET_NODE_ID = "TARGET_NODE_ID";
    public static final String EXTRA_SOURCE_NODE_ID = "SOURCE_NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Both fields are assigned in onCreate, which runs before any onHandleIntent call, and every
     * handler depends on them.
     */
    private SdsApplication mApplication;
    private SdsService mService;

    /**
     * IntentService uses the name passed to its superclass to label the worker thread that
     * processes queued intents one at a time.
     */
    public NodeService() {
        super(NodeService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast requires the manifest to declare SdsApplication as the application class; any
        // other class throws ClassCastException here.
        mApplication = (SdsApplication) getApplication();
        mService = mApplication.getSdsService();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();

        // An intent without an action throws on the worker thread instead of being ignored
        // silently.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Each case hands the whole intent to one handler, and any action not listed falls to the
        // default and throws.
        switch (action) {
            case ACTION_CREATE_ROOM:
                createRoom(intent);

                break;

            case ACTION_CREATE_FOLDER:
                createFolder(intent);

                break;

            case ACTION_UPDATE_ROOM:
                updateRoom(intent);

                break;

            case ACTION_UPDATE_FOLDER:
                updateFolder(intent);

                break;

            case ACTION_UPDATE_FILE:
                updateFile(intent);

                break;

            case ACTION_COPY_NODES:
                copyNodes(intent);

                break;

            case ACTION_MOVE_NODES:
                moveNodes(intent);

                break;

            case ACTION_DELETE_NODES:
                deleteNodes(intent);

                break;

            case ACTION_SHARE_NODE:
                shareNode(intent);

                break;

            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }

    /**
     * A missing or zero EXTRA_NODE_ID leaves parentId unset in the request instead of sending 0.
     * The logged-in user's id becomes the only entry in adminIds. On success a children sync of
     * the parent is started; when the parent id was 0, the sync is requested for node 0.
     */
    private void createRoom(final Intent intent) {
        final long parentNodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        final String name = intent.getStringExtra(EXTRA_NAME);

        final UserData userData = mApplication.getUserData();

        final CreateRoomRequest createRoomRequest = new CreateRoomRequest();

        if (parentNodeId != 0) createRoomRequest.parentId = parentNodeId;

        createRoomRequest.name = name;
        createRoomRequest.adminIds = new Long[] {userData.getId()};

        final String authToken = mApplication.getAuthToken();
        final Call<Node> call = mService.createRoom(authToken, createRoomRequest);

        final Response<Node> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of room '%s'!", name));

            sendErrorBroadcast(parentNodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseRoomCreationError(response);

            Log.e(LOG_TAG, String.format("Creation of room '%s' failed with '%d'!", name, code.getNumber()));

            sendErrorBroadcast(parentNodeId, code);

            return;
        }

        // Unlike createFolder, no success event is broadcast after a room is created; only the
        // children sync of the parent is started.
        executeNodeChildrenSync(parentNodeId);
    }

    /**
     * Unlike createRoom, parentId is always written to the request, even when the extra is missing
     * and the value defaults to 0.
     */
    private void createFolder(final Intent intent) {
        final long parentNodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        final String name = intent.getStringExtra(EXTRA_NAME);

        final CreateFolderRequest createFolderRequest = new CreateFolderRequest();

        createFolderRequest.parentId = parentNodeId;
        createFolderRequest.name = name;

        final String authToken = mApplication.getAuthToken();
        final Call<Node> call = mService.createFolder(authToken, createFolderRequest);

        final Response<Node> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of folder '%s'!", name));

            sendErrorBroadcast(parentNodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseFolderCreationError(response);

            Log.e(LOG_TAG, String.format("Creation of folder '%s' failed with '%d'!", name, code.getNumber()));

            sendErrorBroadcast(parentNodeId, code);

            return;
        }

        // startService only queues the sync, so the sync may still be running when receivers get
        // EVENT_FOLDER_CREATED. The event carries the folder name and parent id so a receiver can
        // match it to its own request.
        executeNodeChildrenSync(parentNodeId);

        final Intent i = new Intent(EVENT_FOLDER_CREATED);

        i.putExtra(EXTRA_NAME, name);
        i.putExtra(EXTRA_NODE_ID, parentNodeId);

        sendBroadcast(i);
    }

    /**
     * Only the name goes into the request. On success, the sync targets the parent given by the
     * returned node, not the parent of the node id sent.
     */
    private void updateRoom(final Intent intent) {
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        final String name = intent.getStringExtra(EXTRA_NAME);

        final UpdateRoomRequest request = new UpdateRoomRequest();

        request.name = name;

        final String authToken = mApplication.getAuthToken();
        final Call<Node> call = mService.updateRoom(authToken, nodeId, request);

        final Response<Node> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at update of room '%s'!", nodeId));

            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseUpdateRoomError(response);

            Log.e(LOG_TAG, String.format("Update of room '%s' failed with '%d'!", nodeId, code.getNumber()));

            sendErrorBroadcast(nodeId, code);

            return;
        }

        final Node node = response.body();

        // A null parentId in the response becomes 0, so renaming a room whose body has no parent
        // starts a children sync of node 0.
        executeNodeChildrenSync(node.parentId != null ? node.parentId : 0);
    }

    /**
     * Follows the same steps as updateRoom but calls the folder endpoint and parses errors with
     * the folder-specific parser.
     */
    private void updateFolder(final Intent intent) {
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        final String name = intent.getStringExtra(EXTRA_NAME);

        final UpdateFolderRequest request = new UpdateFolderRequest();

        request.name = name;

        final String authToken = mApplication.getAuthToken();
        final Call<Node> call = mService.updateFolder(authToken, nodeId, request);

        final Response<Node> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at renaming of folder '%s'!", nodeId));

            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseUpdateFolderError(response);

            Log.e(LOG_TAG, String.format("Renaming of folder '%s' failed with '%d'!", nodeId, code.getNumber()));

            sendErrorBroadcast(nodeId, code);

            return;
        }

        final Node node = response.body();

        // A null parentId maps to 0 here as well, and the sync covers the renamed folder's
        // siblings rather than the folder's own children.
        executeNodeChildrenSync(node.parentId != null ? node.parentId : 0);
    }

    /**
     * Only the file name is sent. On success, the children of the parent taken from the response
     * body are resynced.
     */
    private void updateFile(final Intent intent) {
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        final String name = intent.getStringExtra(EXTRA_NAME);

        final UpdateFileRequest request = new UpdateFileRequest();

        request.name = name;

        final String authToken = mApplication.getAuthToken();
        final Call<Node> call = mService.updateFile(authToken, nodeId, request);

        final Response<Node> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at metadata update of file '%s'!", nodeId));

            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseUpdateFileError(response);

            Log.e(LOG_TAG, String.format("Metadata update of file '%s' failed with '%d'!", nodeId, code.getNumber()));

            sendErrorBroadcast(nodeId, code);

            return;
        }

        final Node node = response.body();

        executeNodeChildrenSync(node.parentId != null ? node.parentId : 0);
    }

    /**
     * The primitive long[] from the intent is converted to the request's array type by
     * SdsUtils.toLongArray. On success only the target's children are resynced and
     * EVENT_NODES_COPIED is broadcast with no extras.
     */
    private void copyNodes(final Intent intent) {
        final long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        final long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        final CopyNodesRequest request = new CopyNodesRequest();

        request.nodeIds = SdsUtils.toLongArray(nodeIds);

        final String authToken = mApplication.getAuthToken();
        final Call<Node> call = mService.copyNodes(authToken, targetNodeId, request);

        final Response<Node> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            // Arrays.toString renders the ids for the log, for example "[4, 7]" when nodes 4 and 7
            // were requested.
            Log.e(LOG_TAG, String.format("Server communication failed at copy of nodes '%s'!", Arrays.toString(nodeIds)));

            // The array overload is used here, so receivers get every requested id under
            // EXTRA_NODE_IDS and not a single EXTRA_NODE_ID.
            sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseNodeCopyError(response);

            Log.e(LOG_TAG, String.format("Copy of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));

            sendErrorBroadcast(nodeIds, code);

            return;
        }

        executeNodeChildrenSync(targetNodeId);

        final Intent i = new Intent(EVENT_NODES_COPIED);

        sendBroadcast(i);
    }

    /**
     * Builds the request the same way as copyNodes, but the success path syncs each moved node
     * instead of the target's children.
     */
    private void moveNodes(final Intent intent) {
        final long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        final long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        final MoveNodesRequest request = new MoveNodesRequest();

        request.nodeIds = SdsUtils.toLongArray(nodeIds);

        final String authToken = mApplication.getAuthToken();
        final Call<Node> call = mService.moveNodes(authToken, targetNodeId, request);

        final Response<Node> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at move of nodes '%s'!", Arrays.toString(nodeIds)));

            sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseNodeMoveError(response);

            Log.e(LOG_TAG, String.format("Move of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));

            sendErrorBroadcast(nodeIds, code);

            return;
        }

        // Each moved id gets its own recursive node sync. For example, moving nodes 4 and 7 queues
        // two ACTION_SYNC_NODE requests, one for 4 and one for 7, each with RECURSIVE set to true.
        for (final long nodeId : nodeIds) {
            executeNodeSync(nodeId);
        }

        final Intent i = new Intent(EVENT_NODES_MOVED);

        sendBroadcast(i);
    }

    /**
     * No sync is started after deletion. Instead, the local rows for the deleted ids are removed
     * directly, and no success event is broadcast.
     */
    private void deleteNodes(final Intent intent) {
        final long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        final DeleteNodeRequest request = new DeleteNodeRequest();

        request.nodeIds = SdsUtils.toLongArray(nodeIds);

        final String authToken = mApplication.getAuthToken();
        final Call<Void> call = mService.deleteNodes(authToken, request);

        final Response<Void> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));

            sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseNodeDeletionError(response);

            Log.e(LOG_TAG, String.format("Deletion of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));

            sendErrorBroadcast(nodeIds, code);

            return;
        }

        // One delete operation is built per id using that node's provider URI, so an array of
        // three ids produces a batch of three deletes.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (final long nodeId : nodeIds) {
            ops.add(ContentProviderOperation.newDelete(SdsProviderContract.Nodes.buildUri(nodeId)).build());
        }

        try {
            // applyBatch sends all the deletes in one call to the content provider registered
            // under CONTENT_AUTHORITY.
            mApplication.getContentResolver().applyBatch(SdsProviderContract.CONTENT_AUTHORITY, ops);
        } catch (final OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));

            // This runs after the server has already accepted the deletion, so the failure
            // broadcast reports a local database error for nodes the server has already deleted.
            sendErrorBroadcast(nodeIds, SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * The local encryption flag is checked before any network call. Nodes flagged as encrypted
     * fail at once with CRYPTO_SHARE_LINK_NOT_SUPPORTED and never reach the server.
     */
    private void shareNode(final Intent intent) {
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        if (isNodeEncrypted(nodeId)) {
            sendErrorBroadcast(nodeId, SdsResponseCode.CRYPTO_SHARE_LINK_NOT_SUPPORTED);

            return;
        }

        final CreateDownloadShareRequest request = new CreateDownloadShareRequest();

        request.fileId = nodeId;
        // The share is requested with creator notification and mail sending both turned off.
        request.notifyCreator = false;
        request.sendMail = false;

        final String authToken = mApplication.getAuthToken();
        final Call<DownloadShare> call = mService.createDownloadShare(authToken, request);

        final Response<DownloadShare> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of download share for file '%s'!", nodeId));

            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);

            return;
        }

        if (!response.isSuccessful()) {
            final SdsResponseCode code = ErrorResponseParser.parseShareFileError(response);

            Log.e(LOG_TAG, String.format("Creation of download share for file '%s' failed with '%d'!", nodeId, code.getNumber()));

            sendErrorBroadcast(nodeId, code);

            return;
        }

        final DownloadShare downloadShare = response.body();

        final Intent i = new Intent(EVENT_SHARE_CREATED);

        // setPackage limits this broadcast, which carries the share's access key, to receivers in
        // this app's own package; the other broadcasts in this class set no package.
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_ACCESS_KEY, downloadShare.accessKey);

        sendBroadcast(i);
    }

    /**
     * Reads the node's row from the local provider with the basic projection. A null cursor or an
     * empty result both give false, so a node missing from the local database counts as
     * unencrypted and shareNode goes ahead with the server call.
     */
    private boolean isNodeEncrypted(final long nodeId) {
        final Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);

        boolean isEncrypted = false;

        if (cursor != null) {
            // Column 9 of the basic projection holds the encryption flag
            if (cursor.moveToNext()) isEncrypted = cursor.getInt(9) > 0;
        }

        // The cursor is closed on every path that received one, whether or not a row was read.
        if (cursor != null) cursor.close();

        return isEncrypted;
    }

    /**
     * Two overloads let single-node operations report one id under EXTRA_NODE_ID, while copy, move
     * and delete report the whole id array under EXTRA_NODE_IDS.
     */
    private void sendErrorBroadcast(final long nodeId, final SdsResponseCode code) {
        final Intent i = new Intent(EVENT_FAILED);

        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_ERROR_CODE, code.getNumber());

        sendBroadcast(i);
    }

    private void sendErrorBroadcast(final long[] nodeIds, final SdsResponseCode code) {
        final Intent i = new Intent(EVENT_FAILED);

        i.putExtra(EXTRA_NODE_IDS, nodeIds);
        i.putExtra(EXTRA_ERROR_CODE, code.getNumber());

        sendBroadcast(i);
    }

    /**
     * Queues a recursive sync of one node in NodeSyncService. The extras use the literal keys
     * "NODE_ID" and "RECURSIVE" rather than this class's constants; "NODE_ID" has the same value
     * as EXTRA_NODE_ID.
     */
    private void executeNodeSync(long nodeId) {
        final Intent intent = new Intent(this, NodeSyncService.class);

        intent.setAction(NodeSyncService.ACTION_SYNC_NODE);
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("RECURSIVE", true);

        startService(intent);
    }

    /**
     * Queues a sync of the given node's children in NodeSyncService. No RECURSIVE extra is set,
     * unlike in executeNodeSync.
     */
    private void executeNodeChildrenSync(long nodeId) {
        final Intent intent = new Intent(this, NodeSyncService.class);

        intent.setAction(NodeSyncService.ACTION_SYNC_CHILDREN);
        intent.putExtra("NODE_ID", nodeId);

        startService(intent);
    }
}
