/*
 * Declares the v4 REST endpoints as a Retrofit interface. Retrofit builds the implementation, and
 * each method returns a Call that sends nothing until the caller runs execute() or enqueue().
 * getAuthResources, getVersion, login, resetPassword and registerCB2GoUser send no session token.
 * Every other method sends a token, such as the one login returns in AuthToken, in the
 * X-Sds-Auth-Token header. Uploads run through createFileUpload, whose FileUpload carries the ids
 * that uploadFile and completeFileUpload both place in /nodes/files/uploads/{upload_id}. Downloads
 * pair getDownloadToken and downloadFile on one path with different verbs.
 */
package eu.symevia.cb2g.rest;

import eu.symevia.cb2g.rest.model.AuthResources;
import eu.symevia.cb2g.rest.model.AuthToken;
import eu.symevia.cb2g.rest.model.ChangePasswordRequest;
import eu.symevia.cb2g.rest.model.CompleteFileUploadRequest;
import eu.symevia.cb2g.rest.model.CopyNodesRequest;
import eu.symevia.cb2g.rest.model.CreateDownloadShareRequest;
import eu.symevia.cb2g.rest.model.CreateFileUploadRequest;
import eu.symevia.cb2g.rest.model.CreateFolderRequest;
import eu.symevia.cb2g.rest.model.CreateRoomRequest;
import eu.symevia.cb2g.rest.model.DeleteNodeRequest;
import eu.symevia.cb2g.rest.model.DownloadShare;
import eu.symevia.cb2g.rest.model.DownloadToken;
import eu.symevia.cb2g.rest.model.FileKeyContainer;
import eu.symevia.cb2g.rest.model.FileUpload;
import eu.symevia.cb2g.rest.model.LoginRequest;
import eu.symevia.cb2g.rest.model.MissingFileKeys;
import eu.symevia.cb2g.rest.model.MoveNodesRequest;
import eu.symevia.cb2g.rest.model.Node;
import eu.symevia.cb2g.rest.model.NodeList;
import eu.symevia.cb2g.rest.model.ResetPasswordRequest;
import eu.symevia.cb2g.rest.model.SetFileKeysRequest;
import eu.symevia.cb2g.rest.model.SoftwareVersionData;
import eu.symevia.cb2g.rest.model.SystemConfigList;
import eu.symevia.cb2g.rest.model.UpdateFileRequest;
import eu.symevia.cb2g.rest.model.UpdateFolderRequest;
import eu.symevia.cb2g.rest.model.UpdateRoomRequest;
import eu.symevia.cb2g.rest.model.UpdateUserAccountRequest;
import eu.symevia.cb2g.rest.model.UserAccount;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.model.UserRegistrationRequest;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface SdsService {

    /**
     * Prefix of every endpoint path. As a compile-time constant it can be joined inside the
     * annotations, so changing it moves all endpoints at once.
     */
    public static final String API_PATH = "/api-cb2go/v4";
    /**
     * Header through which registerCB2GoUser and addCB2GoCard pass the activation code.
     */
    public static final String CB2G_ACTIVATION_CODE_HEADER = "X-Cb2go-Code";
    /**
     * Header carrying the session token. Retrofit leaves out a header whose argument is null, so a
     * null token sends the request without it.
     */
    public static final String SDS_AUTH_TOKEN_HEADER = "X-Sds-Auth-Token";

    /**
     * Sends both the session token and an activation code with no body. The Void result reports
     * success only through the HTTP status.
     */
    @POST(API_PATH + "/cb2go/account/code")
    Call<Void> addCB2GoCard(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Header(CB2G_ACTIVATION_CODE_HEADER) String code);

    /**
     * Returns the updated Node. removeFavorite uses DELETE on the same path and returns nothing.
     */
    @POST(API_PATH + "/nodes/{node_id}/favorite")
    Call<Node> addFavorite(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("node_id") Long nodeId);

    @PUT(API_PATH + "/user/account/password")
    Call<Void> changePassword(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body ChangePasswordRequest changePasswordRequest);

    /**
     * Checks a token without returning data, so the caller reads its validity from the response
     * status alone.
     */
    @GET(API_PATH + "/user/ping")
    Call<Void> checkLogin(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken);

    /**
     * Uses PUT on the same path that uploadFile POSTs to, so the verb alone tells the two apart.
     * The upload id is a String here, unlike the Long node ids elsewhere.
     */
    @PUT(API_PATH + "/nodes/files/uploads/{upload_id}")
    Call<Node> completeFileUpload(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("upload_id") String uploadId,
            @Body CompleteFileUploadRequest completeFileUploadRequest);

    /**
     * The path id is the destination folder, while the body lists the nodes to copy and a
     * resolution strategy. moveNodes takes the same shape.
     */
    @POST(API_PATH + "/nodes/{node_id}/copy_to")
    Call<Node> copyNodes(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("node_id") Long targetFolderId,
            @Body CopyNodesRequest copyNodesRequest);

    @POST(API_PATH + "/shares/downloads")
    Call<DownloadShare> createDownloadShare(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body CreateDownloadShareRequest createDownloadShareRequest);

    /**
     * Starts an upload. The returned FileUpload carries the uploadId and token strings from which
     * the later uploadFile and completeFileUpload path segments are filled.
     */
    @POST(API_PATH + "/nodes/files/uploads")
    Call<FileUpload> createFileUpload(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body CreateFileUploadRequest createFileUploadRequest);

    @POST(API_PATH + "/nodes/folders")
    Call<Node> createFolder(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body CreateFolderRequest createFolderRequest);

    @POST(API_PATH + "/nodes/rooms")
    Call<Node> createRoom(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body CreateRoomRequest createRoomRequest);

    @HTTP(method = "DELETE", path = API_PATH + "/nodes", hasBody = true)
    Call<Void> deleteNodes(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body DeleteNodeRequest deleteNodeRequest);

    @DELETE(API_PATH + "/user/account/keypair")
    Call<Void> deleteUserKeyPair(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken);

    @Streaming
    @GET(API_PATH + "/nodes/files/{file_id}/downloads")
    Call<ResponseBody> downloadFile(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Header("Range") String byteRange,
            @Path("file_id") Long fileId);

    /**
     * Sends no token, so it can be called before login.
     */
    @GET(API_PATH + "/auth/resources")
    Call<AuthResources> getAuthResources();

    /**
     * Same path as downloadFile, but it uses POST and returns a DownloadToken instead of the file
     * bytes.
     */
    @POST(API_PATH + "/nodes/files/{file_id}/downloads")
    Call<DownloadToken> getDownloadToken(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("file_id") Long fileId);

    @GET(API_PATH + "/nodes/files/{file_id}/user_file_key")
    Call<FileKeyContainer> getFileKey(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("file_id") Long fileId);

    /**
     * Retrofit drops a null query argument, so a null missingFileId sends the request without any
     * file_id parameter.
     */
    @GET(API_PATH + "/nodes/missingFileKeys")
    Call<MissingFileKeys> getMissingFileKeys(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Query("file_id") Long missingFileId);

    @GET(API_PATH + "/nodes/{node_id}")
    Call<Node> getNode(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("node_id") Long nodeId);

    /**
     * Retrofit leaves out every query argument that is null. The returned NodeList carries a Range
     * with limit, offset and total. With limit 500 and a total of 1200, a caller pages through
     * offsets 0, 500 and 1000.
     */
    @GET(API_PATH + "/nodes")
    Call<NodeList> getNodes(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Query("parent_id") Long parentId,
            @Query("depth_level") Integer depthLevel,
            @Query("filter") String filter,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit);

    @GET(API_PATH + "/config/settings")
    Call<SystemConfigList> getSystemConfig(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken);

    @GET(API_PATH + "/user/account")
    Call<UserAccount> getUserAccount(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken);

    @GET(API_PATH + "/user/account/keypair")
    Call<UserKeyPairContainer> getUserKeyPair(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken);

    /**
     * Public path that is called without any header.
     */
    @GET(API_PATH + "/public/software/version")
    Call<SoftwareVersionData> getVersion();

    /**
     * The only method here that returns an AuthToken. Its token string is what the other methods
     * take as authToken.
     */
    @POST(API_PATH + "/auth/login")
    Call<AuthToken> login(
            @Body LoginRequest loginRequest);

    @POST(API_PATH + "/user/logout")
    Call<Void> logout(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken);

    @POST(API_PATH + "/nodes/{node_id}/move_to")
    Call<Node> moveNodes(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("node_id") Long targetFolderId,
            @Body MoveNodesRequest moveNodesRequest);

    /**
     * Sends the activation code header and the registration body, and no session token.
     */
    @POST(API_PATH + "/cb2go/account")
    Call<Void> registerCB2GoUser(
            @Header(CB2G_ACTIVATION_CODE_HEADER) String code,
            @Body UserRegistrationRequest userRegistrationRequest);

    @DELETE(API_PATH + "/nodes/{node_id}/favorite")
    Call<Void> removeFavorite(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("node_id") Long nodeId);

    /**
     * Sends no token. Only the login name travels in the body.
     */
    @POST(API_PATH + "/auth/reset_password")
    Call<Void> resetPassword(
            @Body ResetPasswordRequest resetPasswordRequest);

    /**
     * Posts keys for many files and users in one request, with one SetFileKeysRequestItem for each
     * pair of file id and user id.
     */
    @POST(API_PATH + "/nodes/files/keys")
    Call<Void> setFileKeys(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body SetFileKeysRequest setFileKeysRequest);

    /**
     * Sends both halves of a UserKeyPairContainer. getUserKeyPair reads the pair from the same
     * path and deleteUserKeyPair removes it.
     */
    @POST(API_PATH + "/user/account/keypair")
    Call<Void> setUserKeyPair(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body UserKeyPairContainer userKeyPairContainer);

    /**
     * Files, folders and rooms each have their own update path and request type, though all three
     * return a Node.
     */
    @PUT(API_PATH + "/nodes/files/{file_id}")
    Call<Node> updateFile(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("file_id") Long fileId,
            @Body UpdateFileRequest updateFileRequest);

    @PUT(API_PATH + "/nodes/folders/{folder_id}")
    Call<Node> updateFolder(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("folder_id") Long folderId,
            @Body UpdateFolderRequest updateFolderRequest);

    @PUT(API_PATH + "/nodes/rooms/{room_id}")
    Call<Node> updateRoom(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("room_id") Long roomId,
            @Body UpdateRoomRequest updateRoomRequest);

    @PUT(API_PATH + "/user/account")
    Call<UserAccount> updateUserAccount(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Body UpdateUserAccountRequest updateUserAccountRequest);

    /**
     * Sends the bytes as multipart form data. Retrofit writes the part header as form-data;
     * name="<part name>". The quotes inside this part name therefore split it into the name file
     * and a fixed filename name.extension. The path variable upload_id is filled from the argument
     * named uploadToken.
     */
    @Multipart
    @POST(API_PATH + "/nodes/files/uploads/{upload_id}")
    Call<Void> uploadFile(
            @Header(SDS_AUTH_TOKEN_HEADER) String authToken,
            @Path("upload_id") String uploadToken,
            @Part("file\"; filename=\"name.extension\" ") RequestBody requestBody);
}
