/*
 * Stand-in for the file-storage REST server that the app talks to (it can't be had here): a small
 * working replacement that keeps its state in memory, starting from stubs/server/stubserver/data.json.
 * It serves only the calls the app makes (rest.SdsService), with the JSON shapes of the app's
 * rest.model classes and the errors that rest.parser.ErrorResponseParser reads.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer -Dexec.args=8080
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.symevia.cb2g.rest.model.AuthResources;
import eu.symevia.cb2g.rest.model.AuthToken;
import eu.symevia.cb2g.rest.model.AuthType;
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
import eu.symevia.cb2g.rest.model.ErrorResponse;
import eu.symevia.cb2g.rest.model.FileFileKeyContainer;
import eu.symevia.cb2g.rest.model.FileKeyContainer;
import eu.symevia.cb2g.rest.model.FileUpload;
import eu.symevia.cb2g.rest.model.KeyValueEntry;
import eu.symevia.cb2g.rest.model.LoginRequest;
import eu.symevia.cb2g.rest.model.MissingFileKeys;
import eu.symevia.cb2g.rest.model.MoveNodesRequest;
import eu.symevia.cb2g.rest.model.Node;
import eu.symevia.cb2g.rest.model.NodeList;
import eu.symevia.cb2g.rest.model.NodePermissions;
import eu.symevia.cb2g.rest.model.Range;
import eu.symevia.cb2g.rest.model.ResetPasswordRequest;
import eu.symevia.cb2g.rest.model.SetFileKeysRequest;
import eu.symevia.cb2g.rest.model.SetFileKeysRequestItem;
import eu.symevia.cb2g.rest.model.SoftwareVersionData;
import eu.symevia.cb2g.rest.model.SystemConfigList;
import eu.symevia.cb2g.rest.model.UpdateUserAccountRequest;
import eu.symevia.cb2g.rest.model.UserAccount;
import eu.symevia.cb2g.rest.model.UserInfo;
import eu.symevia.cb2g.rest.model.UserKeyPairContainer;
import eu.symevia.cb2g.rest.model.UserRegistrationRequest;
import eu.symevia.cb2g.rest.model.UserUserPublicKeyContainer;

public class StubServer {

    private static final String API = "/api-cb2go/v4/";
    private static final Gson GSON = new Gson();

    /** A user account. */
    public static class User {
        public long id;
        public String login;
        public String password;
        public String firstName;
        public String lastName;
        public String email;
        public boolean needsToAcceptEula;
        public boolean needsToChangeUserName;
        public boolean needsToChangePassword;
        public UserKeyPairContainer keyPair;
        public final Set<Long> roomIds = new HashSet<>();
    }

    /** A room, folder or file; a file holds its bytes and the file keys of its users. */
    public static class Item {
        public long id;
        public String type;
        public String name;
        public Item parent;
        public String notes;
        public boolean encrypted;
        public byte[] content = new byte[0];
        public long version = 1;
        public String createdAt;
        public String updatedAt;
        public User createdBy;
        public User updatedBy;
        public int downloadShares;
        public int downloads;
        public final Map<Long, FileKeyContainer> fileKeys = new HashMap<>();
        public final List<Item> children = new ArrayList<>();
    }

    private static class Upload {
        long parentId;
        User user;
        String name;
        byte[] content;
    }

    private static class HttpError extends Exception {
        final int status;
        final int errorCode;

        HttpError(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    private final Map<Long, Item> mItems = new LinkedHashMap<>();
    private final List<Item> mRootRooms = new ArrayList<>();
    private final Map<String, Long> mCodes = new HashMap<>();
    private final Set<String> mUsedCodes = new HashSet<>();
    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final Map<String, Long> mDownloadTokens = new HashMap<>();
    private final JsonObject mData;
    private long mNextId = 1;

    public StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
            mData = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        Map<String, Long> roomsByName = new HashMap<>();
        for (JsonElement node : mData.getAsJsonArray("nodes")) {
            mRootRooms.add(readItem(node.getAsJsonObject(), null, roomsByName));
        }
        for (JsonElement element : mData.getAsJsonArray("users")) {
            JsonObject u = element.getAsJsonObject();
            User user = GSON.fromJson(u, User.class);
            user.id = mNextId++;
            for (JsonElement room : u.getAsJsonArray("rooms")) {
                user.roomIds.add(roomsByName.get(room.getAsString()));
            }
            mUsers.put(user.id, user);
        }
        for (JsonElement element : mData.getAsJsonArray("codes")) {
            JsonObject c = element.getAsJsonObject();
            mCodes.put(c.get("code").getAsString(), roomsByName.get(c.get("room").getAsString()));
        }
        // The server listens only on the loopback address, and handle is synchronized, so only
        // clients on the same machine reach it and their calls run one at a time, unlike a
        // networked deployment of the real server.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    private Item readItem(JsonObject json, Item parent, Map<String, Long> roomsByName) {
        Item item = newItem(json.get("type").getAsString(), json.get("name").getAsString(), parent, null);
        item.notes = json.has("notes") ? json.get("notes").getAsString() : null;
        item.encrypted = json.has("encrypted") ? json.get("encrypted").getAsBoolean() : parent != null && parent.encrypted;
        if (json.has("content")) {
            int repeat = json.has("repeat") ? json.get("repeat").getAsInt() : 1;
            item.content = new String(new char[repeat]).replace("\0", json.get("content").getAsString())
                    .getBytes(StandardCharsets.UTF_8);
        } else if (json.has("base64")) {
            item.content = Base64.getDecoder().decode(json.get("base64").getAsString());
        }
        if ("room".equals(item.type)) {
            roomsByName.put(item.name, item.id);
        }
        if (json.has("children")) {
            for (JsonElement child : json.getAsJsonArray("children")) {
                item.children.add(readItem(child.getAsJsonObject(), item, roomsByName));
            }
        }
        return item;
    }

    private Item newItem(String type, String name, Item parent, User user) {
        Item item = new Item();
        item.id = mNextId++;
        item.type = type;
        item.name = name;
        item.parent = parent;
        item.encrypted = parent != null && parent.encrypted;
        item.createdAt = now();
        item.updatedAt = item.createdAt;
        item.createdBy = user;
        item.updatedBy = user;
        mItems.put(item.id, item);
        return item;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
    }

    // --- State access for the tests' checks ---

    public synchronized Item findItem(String name) {
        for (Item item : mItems.values()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    public synchronized User findUser(String login) {
        for (User user : mUsers.values()) {
            if (user.login.equals(login)) {
                return user;
            }
        }
        return null;
    }

    // --- HTTP ---

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(API)) {
                throw new HttpError(404, -40000, "Not found");
            }
            Object result = route(exchange, exchange.getRequestMethod(), path.substring(API.length()));
            if (result instanceof byte[]) {
                return;
            }
            if (result == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                send(exchange, 200, GSON.toJson(result));
            }
        } catch (HttpError e) {
            ErrorResponse error = new ErrorResponse();
            error.code = e.status;
            error.message = e.getMessage();
            error.errorCode = e.errorCode;
            send(exchange, e.status, GSON.toJson(error));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "{\"code\":500,\"message\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private Object route(HttpExchange ex, String method, String path) throws IOException, HttpError {
        String[] p = path.split("/");
        String route = method + " " + path.replaceAll("/\\d+(?=/|$)", "/#").replaceAll("uploads/[^/]+$", "uploads/*")
                .replaceAll("^downloads/[^/]+$", "downloads/*");
        switch (route) {
            case "GET public/software/version":
                return version();
            case "GET auth/resources":
                return authResources();
            case "POST auth/login":
                return login(read(ex, LoginRequest.class));
            case "POST auth/reset_password":
                return resetPassword(read(ex, ResetPasswordRequest.class));
            case "POST cb2go/account":
                return register(ex.getRequestHeaders().getFirst("X-Cb2go-Code"), read(ex, UserRegistrationRequest.class));
            case "GET downloads/*":
                return download(ex, byDownloadToken(p[1]));
            default:
                break;
        }
        // A token stays valid until logout or expireTokens removes it; nothing here times a
        // session out on its own, unlike the real server's sessions, so tests call expireTokens to
        // force a new log-in.
        User user = mTokens.get(ex.getRequestHeaders().getFirst("X-Sds-Auth-Token"));
        if (user == null) {
            throw new HttpError(401, -10006, "Unauthorized");
        }
        switch (route) {
            case "GET user/ping":
                return null;
            case "POST user/logout":
                mTokens.values().remove(user);
                return null;
            case "GET user/account":
                return account(user);
            case "PUT user/account":
                return updateAccount(user, read(ex, UpdateUserAccountRequest.class));
            case "PUT user/account/password":
                return changePassword(user, read(ex, ChangePasswordRequest.class));
            case "GET config/settings":
                return settings();
            case "POST cb2go/account/code":
                return addCard(user, ex.getRequestHeaders().getFirst("X-Cb2go-Code"));
            case "GET user/account/keypair":
                if (user.keyPair == null) {
                    throw new HttpError(404, -70020, "No key pair");
                }
                return user.keyPair;
            case "POST user/account/keypair":
                if (user.keyPair != null) {
                    throw new HttpError(409, -70021, "Key pair already set");
                }
                user.keyPair = read(ex, UserKeyPairContainer.class);
                return null;
            case "GET nodes":
                return nodes(user, query(ex));
            case "GET nodes/#":
                return toNode(item(user, Long.parseLong(p[1])), user);
            case "DELETE nodes":
                return delete(user, read(ex, DeleteNodeRequest.class));
            case "POST nodes/rooms":
                return createRoom(user, read(ex, CreateRoomRequest.class));
            case "POST nodes/folders":
                return createFolder(user, read(ex, CreateFolderRequest.class));
            case "PUT nodes/rooms/#":
            case "PUT nodes/folders/#":
            case "PUT nodes/files/#":
                return rename(user, Long.parseLong(p[2]), p[1], read(ex, JsonObject.class).get("name").getAsString());
            case "POST nodes/#/copy_to":
                CopyNodesRequest copy = read(ex, CopyNodesRequest.class);
                return copyOrMove(user, Long.parseLong(p[1]), copy.nodeIds, copy.resolutionStrategy, true);
            case "POST nodes/#/move_to":
                MoveNodesRequest move = read(ex, MoveNodesRequest.class);
                return copyOrMove(user, Long.parseLong(p[1]), move.nodeIds, move.resolutionStrategy, false);
            case "POST shares/downloads":
                return share(user, read(ex, CreateDownloadShareRequest.class));
            case "POST nodes/files/uploads":
                return createUpload(user, read(ex, CreateFileUploadRequest.class));
            case "POST nodes/files/uploads/*":
                return upload(ex, user, p[3]);
            case "PUT nodes/files/uploads/*":
                return completeUpload(user, p[3], read(ex, CompleteFileUploadRequest.class));
            case "GET nodes/files/#/downloads":
                return download(ex, file(user, Long.parseLong(p[2])));
            case "POST nodes/files/#/downloads":
                return downloadToken(file(user, Long.parseLong(p[2])));
            case "GET nodes/files/#/user_file_key":
                return fileKey(user, file(user, Long.parseLong(p[2])));
            case "GET nodes/missingFileKeys":
                return missingFileKeys(user, file(user, Long.parseLong(query(ex).get("file_id"))));
            case "POST nodes/files/keys":
                return setFileKeys(user, read(ex, SetFileKeysRequest.class));
            default:
                throw new HttpError(404, -40000, "Unknown call " + route);
        }
    }

    private static <T> T read(HttpExchange ex, Class<T> type) throws IOException {
        return GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), type);
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    // --- Public and account calls ---

    private SoftwareVersionData version() {
        SoftwareVersionData data = new SoftwareVersionData();
        data.restApiVersion = mData.get("version").getAsString();
        data.sdsServerVersion = data.restApiVersion;
        // The build date is a fixed value, not the build date of a running server.
        data.buildDate = "2026-12-01";
        return data;
    }

    private AuthResources authResources() {
        JsonArray methods = mData.getAsJsonArray("authMethods");
        AuthResources resources = new AuthResources();
        resources.authTypes = new AuthType[methods.size()];
        for (int i = 0; i < methods.size(); i++) {
            resources.authTypes[i] = new AuthType();
            resources.authTypes[i].key = methods.get(i).getAsString();
            resources.authTypes[i].value = methods.get(i).getAsString();
        }
        return resources;
    }

    private SystemConfigList settings() {
        List<KeyValueEntry> items = new ArrayList<>();
        for (Map.Entry<String, JsonElement> setting : mData.getAsJsonObject("settings").entrySet()) {
            KeyValueEntry entry = new KeyValueEntry();
            entry.key = setting.getKey();
            entry.value = setting.getValue().getAsString();
            items.add(entry);
        }
        SystemConfigList list = new SystemConfigList();
        list.items = items.toArray(new KeyValueEntry[0]);
        return list;
    }

    private AuthToken login(LoginRequest request) throws HttpError {
        if (!authResourcesContain(request.authType)) {
            throw new HttpError(400, -10100, "Invalid authentication method");
        }
        User user = findUser(request.login);
        if (user == null || !user.password.equals(request.password)) {
            throw new HttpError(401, -10006, "Wrong user name or password");
        }
        AuthToken token = new AuthToken();
        token.token = newToken();
        mTokens.put(token.token, user);
        return token;
    }

    private boolean authResourcesContain(String method) {
        for (JsonElement element : mData.getAsJsonArray("authMethods")) {
            if (element.getAsString().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user has an open session. */
    public synchronized boolean hasSession(String login) {
        return mTokens.containsValue(findUser(login));
    }

    /** Expires every session, so that the next call needs a new log-in. */
    public synchronized void expireTokens() {
        mTokens.clear();
    }

    private Object resetPassword(ResetPasswordRequest request) throws HttpError {
        User user = findUser(request.login);
        if (user == null) {
            throw new HttpError(404, -70501, "User not found");
        }
        user.password = newToken().substring(0, 10);
        user.needsToChangePassword = true;
        System.out.println("Mail to " + user.email + ": your new password is " + user.password);
        return null;
    }

    private Object register(String code, UserRegistrationRequest request) throws HttpError {
        long roomId = useCode(code);
        if (findUser(request.email) != null) {
            throw new HttpError(409, -70560, "User already exists");
        }
        User user = new User();
        user.id = mNextId++;
        user.login = request.email;
        user.email = request.email;
        user.firstName = request.firstName;
        user.lastName = request.lastName;
        user.password = newToken().substring(0, 10);
        user.needsToAcceptEula = mData.getAsJsonObject("settings").get("eula_active").getAsBoolean();
        user.needsToChangePassword = true;
        user.roomIds.add(roomId);
        mUsers.put(user.id, user);
        mUsedCodes.add(code);
        // As with a password reset, the initial password is printed rather than mailed, so a new
        // account can only log in with what appears on the console.
        System.out.println("Mail to " + user.email + ": your initial password is " + user.password);
        return null;
    }

    private Object addCard(User user, String code) throws HttpError {
        long roomId = useCode(code);
        if (user.roomIds.contains(roomId)) {
            throw new HttpError(409, -200002, "Card already assigned");
        }
        user.roomIds.add(roomId);
        mUsedCodes.add(code);
        return null;
    }

    private long useCode(String code) throws HttpError {
        if (code == null || !mCodes.containsKey(code)) {
            throw new HttpError(401, -100000, "Invalid activation code");
        }
        if (mUsedCodes.contains(code)) {
            throw new HttpError(403, -100001, "Activation code already used");
        }
        return mCodes.get(code);
    }

    private UserAccount account(User user) {
        UserAccount account = new UserAccount();
        account.id = user.id;
        account.login = user.login;
        account.firstName = user.firstName;
        account.lastName = user.lastName;
        account.email = user.email;
        account.needsToAcceptEULA = user.needsToAcceptEula;
        account.needsToChangeUserName = user.needsToChangeUserName;
        account.needsToChangePassword = user.needsToChangePassword;
        account.isEncryptionEnabled = user.keyPair != null;
        return account;
    }

    private UserAccount updateAccount(User user, UpdateUserAccountRequest request) throws HttpError {
        if (request.acceptEULA != null && request.acceptEULA) {
            user.needsToAcceptEula = false;
        }
        if (request.login != null && !request.login.equals(user.login)) {
            if (findUser(request.login) != null) {
                throw new HttpError(409, -70560, "User already exists");
            }
            user.login = request.login;
            user.email = request.login;
            user.needsToChangeUserName = false;
        }
        return account(user);
    }

    private Object changePassword(User user, ChangePasswordRequest request) throws HttpError {
        if (!user.password.equals(request.oldPassword)) {
            throw new HttpError(400, -10200, "Wrong password");
        }
        user.password = request.newPassword;
        user.needsToChangePassword = false;
        return null;
    }

    // --- Nodes ---

    private boolean canRead(User user, Item item) {
        for (Item i = item; i != null; i = i.parent) {
            if (user.roomIds.contains(i.id)) {
                return true;
            }
        }
        return false;
    }

    private Item item(User user, long id) throws HttpError {
        Item item = mItems.get(id);
        if (item == null) {
            throw new HttpError(404, -40000, "Node not found");
        }
        if (!canRead(user, item)) {
            throw new HttpError(403, -40000, "No permission");
        }
        return item;
    }

    private Item file(User user, long id) throws HttpError {
        Item item = item(user, id);
        if (!"file".equals(item.type)) {
            throw new HttpError(404, -40751, "File not found");
        }
        return item;
    }

    private Item container(User user, long id, int notFoundStatus) throws HttpError {
        Item item = mItems.get(id);
        if (item == null || "file".equals(item.type)) {
            throw new HttpError(notFoundStatus, -40000, "Target not found");
        }
        if (!canRead(user, item)) {
            throw new HttpError(403, -40000, "No permission");
        }
        return item;
    }

    private NodeList nodes(User user, Map<String, String> query) throws HttpError {
        long parentId = Long.parseLong(query.getOrDefault("parent_id", "0"));
        List<Item> children = new ArrayList<>();
        if (parentId == 0) {
            for (Item room : mItems.values()) {
                if ("room".equals(room.type) && canRead(user, room) && (room.parent == null || !canRead(user, room.parent))) {
                    children.add(room);
                }
            }
        } else {
            children.addAll(container(user, parentId, 404).children);
        }
        String filter = query.get("filter");
        if (filter != null) {
            Matcher matcher = Pattern.compile("type:eq:(\\w+)").matcher(filter);
            if (matcher.matches()) {
                children.removeIf(child -> !child.type.equals(matcher.group(1)));
            }
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "500"));
        NodeList list = new NodeList();
        List<Item> page = children.subList(Math.min(offset, children.size()), Math.min(offset + limit, children.size()));
        list.items = new Node[page.size()];
        for (int i = 0; i < page.size(); i++) {
            list.items[i] = toNode(page.get(i), user);
        }
        list.range = new Range();
        list.range.offset = offset;
        list.range.limit = limit;
        list.range.total = (long) children.size();
        return list;
    }

    private Node toNode(Item item, User user) {
        Node node = new Node();
        node.id = item.id;
        node.type = item.type;
        node.name = item.name;
        node.parentId = item.parent != null ? item.parent.id : null;
        StringBuilder path = new StringBuilder("/");
        for (Item i = item.parent; i != null; i = i.parent) {
            path.insert(0, "/" + i.name);
        }
        node.parentPath = path.toString();
        node.createdAt = item.createdAt;
        node.updatedAt = item.updatedAt;
        node.createdBy = userInfo(item.createdBy);
        node.updatedBy = userInfo(item.updatedBy);
        node.permissions = new NodePermissions();
        // Every permission flag copies plain read access, so any user who can see a node may also
        // change, delete, manage or share it here, while the real server grants these rights
        // separately, as the separate flags of NodePermissions allow.
        boolean write = canRead(user, item);
        node.permissions.read = write;
        node.permissions.create = write;
        node.permissions.change = write;
        node.permissions.delete = write;
        node.permissions.manage = write;
        node.permissions.manageDownloadShare = write;
        node.permissions.manageUploadShare = write;
        node.permissions.readRecycleBin = false;
        node.permissions.restoreRecycleBin = false;
        node.permissions.deleteRecycleBin = false;
        node.notes = item.notes;
        node.size = size(item);
        node.branchVersion = item.version;
        node.cntChildren = item.children.size();
        node.cntDownloadShares = item.downloadShares;
        // The upload-share count, the favorite flag and the classification are fixed values here,
        // not stored for each node.
        node.cntUploadShares = 0;
        node.isEncrypted = item.encrypted;
        node.isFavorite = false;
        if ("file".equals(item.type)) {
            int dot = item.name.lastIndexOf('.');
            node.fileType = dot > 0 ? item.name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
            node.hash = md5(item.content);
            node.classification = 1;
        }
        return node;
    }

    private static UserInfo userInfo(User user) {
        UserInfo info = new UserInfo();
        info.id = user != null ? user.id : 0L;
        info.displayName = user != null ? user.firstName + " " + user.lastName : "System";
        return info;
    }

    private static long size(Item item) {
        long size = item.content.length;
        for (Item child : item.children) {
            size += size(child);
        }
        return size;
    }

    private void touch(Item item, User user) {
        item.updatedAt = now();
        item.updatedBy = user;
        for (Item i = item; i != null; i = i.parent) {
            i.version++;
        }
    }

    private Item childNamed(Item parent, String name) {
        List<Item> siblings = parent != null ? parent.children : mRootRooms;
        for (Item child : siblings) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    private Node createRoom(User user, CreateRoomRequest request) throws HttpError {
        Item parent = request.parentId != null ? container(user, request.parentId, 404) : null;
        if (parent != null && !"room".equals(parent.type)) {
            throw new HttpError(400, -40000, "Parent is no room");
        }
        checkName(request.name);
        if (childNamed(parent, request.name) != null) {
            throw new HttpError(409, -40011, "Room already exists");
        }
        Item room = newItem("room", request.name, parent, user);
        if (parent != null) {
            parent.children.add(room);
            touch(parent, user);
        } else {
            mRootRooms.add(room);
            user.roomIds.add(room.id);
        }
        return toNode(room, user);
    }

    private Node createFolder(User user, CreateFolderRequest request) throws HttpError {
        Item parent = container(user, request.parentId, 400);
        checkName(request.name);
        if (childNamed(parent, request.name) != null) {
            throw new HttpError(409, -41009, "Folder already exists");
        }
        Item folder = newItem("folder", request.name, parent, user);
        parent.children.add(folder);
        touch(parent, user);
        return toNode(folder, user);
    }

    private static void checkName(String name) throws HttpError {
        if (name == null || name.trim().isEmpty() || name.matches(".*[\\\\<>:\"|?*/].*")) {
            throw new HttpError(400, -40755, "Bad name");
        }
    }

    private Node rename(User user, long id, String kind, String name) throws HttpError {
        Item item = item(user, id);
        if (!kind.equals(item.type + "s")) {
            throw new HttpError(404, "files".equals(kind) ? -40751 : -40000, "Not a " + kind);
        }
        checkName(name);
        Item other = childNamed(item.parent, name);
        if (other != null && other != item) {
            throw new HttpError(409, "rooms".equals(kind) ? -40011 : "folders".equals(kind) ? -41009 : -40700,
                    "Name already exists");
        }
        item.name = name;
        touch(item, user);
        return toNode(item, user);
    }

    private Node copyOrMove(User user, long targetId, Long[] nodeIds, String strategy, boolean copy) throws HttpError {
        Item target = mItems.get(targetId);
        if (target == null || "file".equals(target.type) || !canRead(user, target)) {
            throw new HttpError(404, -41051, "Target not found");
        }
        List<Item> sources = new ArrayList<>();
        for (Long id : nodeIds) {
            Item source = mItems.get(id);
            if (source == null || !canRead(user, source)) {
                throw new HttpError(404, -41050, "Node not found");
            }
            if (source.encrypted != target.encrypted) {
                throw new HttpError(400, source.encrypted ? -40002 : -40001, "Encryption differs");
            }
            for (Item i = target; i != null; i = i.parent) {
                if (i == source) {
                    throw new HttpError(400, -40000, "Target inside source");
                }
            }
            sources.add(source);
        }
        for (Item source : sources) {
            String name = freeName(target, source.name, strategy);
            if (copy) {
                target.children.add(copyItem(source, target, name, user));
            } else {
                Item old = childNamed(target, name);
                if (old != null && old != source) {
                    remove(old);
                }
                (source.parent != null ? source.parent.children : mRootRooms).remove(source);
                touch(source.parent, user);
                source.parent = target;
                source.name = name;
                target.children.add(source);
            }
        }
        touch(target, user);
        return toNode(target, user);
    }

    /** The name a new node gets in parent: the given one, a free one ("autorename") or a conflict. */
    private String freeName(Item parent, String name, String strategy) throws HttpError {
        if (childNamed(parent, name) == null || "overwrite".equals(strategy)) {
            return name;
        }
        if (!"autorename".equals(strategy)) {
            throw new HttpError(409, -40017, "Name already exists");
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + ext;
            if (childNamed(parent, candidate) == null) {
                return candidate;
            }
        }
    }

    private Item copyItem(Item source, Item parent, String name, User user) {
        Item copy = newItem(source.type, name, parent, user);
        copy.notes = source.notes;
        copy.content = source.content;
        copy.fileKeys.putAll(source.fileKeys);
        for (Item child : source.children) {
            copy.children.add(copyItem(child, copy, child.name, user));
        }
        return copy;
    }

    /**
     * Deletion is final: remove drops the whole subtree from mItems at once, and there is no
     * recycle bin to restore from, unlike the real server, whose recycle bin the readRecycleBin
     * and restoreRecycleBin flags refer to (here always false).
     */
    private Object delete(User user, DeleteNodeRequest request) throws HttpError {
        List<Item> items = new ArrayList<>();
        for (Long id : request.nodeIds) {
            items.add(item(user, id));
        }
        for (Item item : items) {
            if (item.parent != null) {
                touch(item.parent, user);
            }
            remove(item);
        }
        return null;
    }

    private void remove(Item item) {
        (item.parent != null ? item.parent.children : mRootRooms).remove(item);
        removeTree(item);
    }

    private void removeTree(Item item) {
        mItems.remove(item.id);
        for (Item child : item.children) {
            removeTree(child);
        }
    }

    private DownloadShare share(User user, CreateDownloadShareRequest request) throws HttpError {
        Item item = item(user, request.nodeId != null ? request.nodeId : request.fileId);
        if (item.encrypted) {
            throw new HttpError(400, -40001, "Encrypted nodes can't be shared");
        }
        item.downloadShares++;
        DownloadShare share = new DownloadShare();
        share.id = mNextId++;
        share.accessKey = newToken().substring(0, 16);
        share.nodeId = item.id;
        share.name = item.name;
        share.createdAt = now();
        share.createdBy = userInfo(user);
        return share;
    }

    // --- Files ---

    private FileUpload createUpload(User user, CreateFileUploadRequest request) throws HttpError {
        Item parent = container(user, request.parentId, 404);
        checkName(request.name);
        Upload upload = new Upload();
        upload.parentId = parent.id;
        upload.user = user;
        upload.name = request.name;
        FileUpload fileUpload = new FileUpload();
        fileUpload.uploadId = newToken();
        fileUpload.token = fileUpload.uploadId;
        mUploads.put(fileUpload.uploadId, upload);
        return fileUpload;
    }

    /**
     * Only the bytes of the first multipart part are kept, and a second POST to the same upload
     * replaces them instead of adding to them; no Content-Range or chunk position is read.
     */
    private Object upload(HttpExchange ex, User user, String uploadId) throws IOException, HttpError {
        Upload upload = mUploads.get(uploadId);
        if (upload == null || upload.user != user) {
            throw new HttpError(404, -80021, "Upload not found");
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new HttpError(400, -80021, "No multipart body");
        }
        byte[] body = readAll(ex.getRequestBody());
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), indexOf(body, delimiter, 0)) + 4;
        int end = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
        if (start < 4 || end < 0) {
            throw new HttpError(400, -80021, "Bad multipart body");
        }
        upload.content = java.util.Arrays.copyOfRange(body, start, end);
        return null;
    }

    private Node completeUpload(User user, String uploadId, CompleteFileUploadRequest request) throws HttpError {
        Upload upload = mUploads.get(uploadId);
        if (upload == null || upload.user != user || upload.content == null) {
            throw new HttpError(404, -80021, "Upload not found");
        }
        Item parent = container(user, upload.parentId, 404);
        if (parent.encrypted && request.fileKey == null) {
            throw new HttpError(400, -40763, "File key missing");
        }
        String name = freeName(parent, request.fileName != null ? request.fileName : upload.name,
                request.resolutionStrategy != null ? request.resolutionStrategy : "autorename");
        Item old = childNamed(parent, name);
        if (old != null) {
            remove(old);
        }
        Item file = newItem("file", name, parent, user);
        file.content = upload.content;
        if (request.fileKey != null) {
            file.fileKeys.put(user.id, request.fileKey);
        }
        parent.children.add(file);
        touch(parent, user);
        mUploads.remove(uploadId);
        return toNode(file, user);
    }

    private DownloadToken downloadToken(Item file) {
        DownloadToken token = new DownloadToken();
        token.token = newToken();
        mDownloadTokens.put(token.token, file.id);
        return token;
    }

    private Item byDownloadToken(String token) throws HttpError {
        Long id = mDownloadTokens.get(token);
        if (id == null || mItems.get(id) == null) {
            throw new HttpError(404, -40751, "File not found");
        }
        return mItems.get(id);
    }

    /** Sends the file's bytes, or the part a "bytes=a-b" range asks for. */
    private byte[] download(HttpExchange ex, Item file) throws IOException, HttpError {
        byte[] content = file.content;
        file.downloads++;
        int from = 0;
        int to = content.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only one "bytes=a-b" or "bytes=a-" range matches. A suffix range such as bytes=-500, or
        // a list of ranges, fails the pattern and the whole file comes back with 200, whereas HTTP
        // range rules would serve the last 500 bytes or the listed parts.
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        boolean partial = matcher.matches();
        if (partial) {
            from = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(matcher.group(2)));
            }
            if (from > to && content.length > 0) {
                throw new HttpError(416, -40000, "Range not satisfiable");
            }
        }
        int length = Math.max(0, to - from + 1);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (partial) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        }
        ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        OutputStream out = ex.getResponseBody();
        out.write(content, from, length);
        return content;
    }

    /** Deletes a node, as another user of the room would. */
    public synchronized void delete(Item item) {
        remove(item);
    }

    /** Replaces the stored bytes of a file, e.g. to tamper with them. */
    public synchronized void setContent(Item file, byte[] content) {
        file.content = content;
    }

    // --- File keys ---

    private FileKeyContainer fileKey(User user, Item file) throws HttpError {
        FileKeyContainer key = file.fileKeys.get(user.id);
        if (key == null) {
            throw new HttpError(404, -40761, "File key not found");
        }
        return key;
    }

    private MissingFileKeys missingFileKeys(User user, Item file) {
        MissingFileKeys missing = new MissingFileKeys();
        List<UserUserPublicKeyContainer> users = new ArrayList<>();
        if (file.fileKeys.containsKey(user.id)) {
            for (User other : mUsers.values()) {
                if (other.keyPair != null && canRead(other, file) && !file.fileKeys.containsKey(other.id)) {
                    UserUserPublicKeyContainer container = new UserUserPublicKeyContainer();
                    container.id = other.id;
                    container.publicKeyContainer = other.keyPair.publicKeyContainer;
                    users.add(container);
                }
            }
        }
        missing.users = users.toArray(new UserUserPublicKeyContainer[0]);
        if (users.isEmpty()) {
            missing.files = new FileFileKeyContainer[0];
        } else {
            FileFileKeyContainer own = new FileFileKeyContainer();
            own.id = file.id;
            own.fileKeyContainer = file.fileKeys.get(user.id);
            missing.files = new FileFileKeyContainer[]{own};
        }
        return missing;
    }

    private Object setFileKeys(User user, SetFileKeysRequest request) throws HttpError {
        for (SetFileKeysRequestItem item : request.items) {
            Item file = file(user, item.fileId);
            User other = mUsers.get(item.userId);
            if (other == null) {
                throw new HttpError(404, -70501, "User not found");
            }
            file.fileKeys.put(other.id, item.fileKey);
        }
        return null;
    }

    // --- Helpers ---

    private String newToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
