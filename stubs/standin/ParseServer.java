/*
 * Stand-in for the app's Parse backend (the product's Parse server, its data and its cloud
 * functions, which can't be had). A small working server on this machine, built on the JDK HTTP
 * server (com.sun.net.httpserver), mounted at /parse. It serves the REST paths that the app
 * (ParseDotComApi, ParseDotComApi2, the account screens) and the Parse Android SDK 1.17.3 call:
 *
 *   GET|POST /login                          log in (username, password) -> user + sessionToken
 *   POST     /users                          sign up (or the SDK's authData log-in)
 *   PUT      /users/{id}                     update own user (session token of that user)
 *   DELETE   /users/{id}                     delete own user
 *   POST     /requestPasswordReset           {email}
 *   POST     /classes/{class}                create (the tracker class "Tracker", _Installation)
 *   GET      /classes/{class}                query (where, order, skip, limit, count)
 *   GET|PUT|DELETE /classes/{class}/{id}     get, update, delete
 *   POST     /installations, GET|PUT|DELETE /installations/{id}
 *   POST     /events/{name}                  analytics (the SDK's events/AppOpened)
 *   POST     /functions/{name}               sendPushToPeer, getGeneralInformation,
 *                                            getInitialData, checkDuplicateUsers, countByCondition
 *
 * and, for the push transport stand-in (PushDelivery), not a Parse path:
 *   GET|POST /standin/pushes?installation={objectId}&installationId={id}
 *            hands over (and removes) the pushes kept for that installation.
 *
 * Every answer is computed from what the server holds: users with their password hashes and
 * session tokens, installations, objects of each class (with their ACL), the pushes kept per
 * installation, analytics events, password-reset requests, and an optional "config" section
 * (latestVersionCode, and plain gpplkLastPart, gmeak in place of the placeholders) that only
 * the state file can fill.
 * The SDK's method override (POST with "_method") is understood. Errors are Parse errors:
 * {"code":..,"error":..} with Parse's status codes.
 *
 * Start:  java stubs/standin/ParseServer.java [port=1337] [state.json]
 *         (or, compiled: java -cp <classes> standin.ParseServer [port] [state.json])
 * In-process (tests): ParseServer s = ParseServer.start(port); ... s.stop();
 *
 * Plain JVM code (no Android classes, no libraries): JSON is read and written by the small
 * Json class below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class ParseServer {

    public static final int DEFAULT_PORT = 1337;
    public static final String MOUNT = "/parse";

    /** Class of the tracker objects (config.COMMON_STATIC_VALUES.TRACKER_CLASS_URL ends in it). */
    static final String TRACKER_CLASS = "Tracker";
    /** countByCondition names the tracker class by its table name. */
    static final String TRACKER_TABLE = "trackers";

    static final String USER_CLASS = "_User";
    static final String INSTALLATION_CLASS = "_Installation";

    private final HttpServer http;
    private final ExecutorService pool;
    private final File stateFile;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();

    /** All state: classes, sessions, pushes, events, passwordResets, config. */
    private final Map<String, Object> state;

    /**
     * Binds only the loopback address and keeps all data in one in-memory map and at most one JSON
     * file, where Parse Server uses a database and a schema; no field types are checked or
     * recorded here.
     */
    private ParseServer(int port, File stateFile) throws IOException {
        this.stateFile = stateFile;
        this.state = loadState(stateFile);
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "parse-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext(MOUNT, this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port), state in memory only. */
    public static ParseServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts a server on 127.0.0.1:port; state is read from and written to stateFile if given. */
    public static ParseServer start(int port, File stateFile) throws IOException {
        ParseServer server = new ParseServer(port, stateFile);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Base URL of the Parse API, e.g. http://127.0.0.1:1337/parse */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + MOUNT;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File file = args.length > 1 ? new File(args[1]) : null;
        ParseServer server = start(port, file);
        System.out.println("Parse stand-in listening on " + server.getUrl()
                + (file != null ? " (state: " + file.getAbsolutePath() + ")" : ""));
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    /** A Parse error, sent as {"code":code,"error":message} with the HTTP status. */
    static final class ParseError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        ParseError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One answer: status and JSON body. */
    static final class Reply {
        final int status;
        final Object body;
        String location;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** What a handler gets: method, path segments, parameters, the caller's user. */
    static final class Call {
        String method;
        List<String> path;
        Map<String, Object> body;
        Map<String, Object> query;
        String sessionToken;
        Map<String, Object> user;
        String installationId;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (ParseError e) {
            Map<String, Object> err = new LinkedHashMap<>();
            if (e.code != 0) err.put("code", (long) e.code);
            err.put("error", e.getMessage());
            reply = new Reply(e.status, err);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("code", 1L);
            err.put("error", "Internal server error: " + e);
            reply = new Reply(500, err);
        }
        byte[] out = Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply dispatch(HttpExchange ex) throws IOException, ParseError {
        Call call = new Call();
        call.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);

        String raw = ex.getRequestURI().getRawPath();
        String rest = raw.length() > MOUNT.length() ? raw.substring(MOUNT.length()) : "";
        call.path = new ArrayList<>();
        for (String seg : rest.split("/")) {
            if (!seg.isEmpty()) call.path.add(URLDecoder.decode(seg, "UTF-8"));
        }
        call.query = parseQuery(ex.getRequestURI().getRawQuery());

        String text = readAll(ex.getRequestBody());
        call.body = new LinkedHashMap<>();
        if (!text.trim().isEmpty()) {
            Object parsed;
            try {
                parsed = Json.parse(text);
            } catch (IllegalArgumentException e) {
                throw new ParseError(400, 107, "Invalid JSON");
            }
            if (parsed instanceof Map) {
                call.body = asMap(parsed);
            } else {
                throw new ParseError(400, 107, "Invalid JSON");
            }
        }
        // The SDK sends GET and DELETE with parameters as POST with "_method".
        if ("POST".equals(call.method) && call.body.get("_method") instanceof String) {
            call.method = ((String) call.body.remove("_method")).toUpperCase(Locale.ROOT);
        }

        boolean transport = call.path.size() >= 1 && "standin".equals(call.path.get(0));
        // Any non-empty application id is accepted, and neither a client key nor a master key is
        // read, so nothing can bypass an ACL; Parse Server answers 403 unauthorized when the id is
        // not its own, and it also takes _ApplicationId and _SessionToken from a _method body,
        // which here are only dropped as underscored fields.
        if (!transport && isEmpty(ex.getRequestHeaders().getFirst("X-Parse-Application-Id"))) {
            throw new ParseError(403, 0, "unauthorized");
        }
        call.installationId = ex.getRequestHeaders().getFirst("X-Parse-Installation-Id");

        // All requests run one at a time under this lock, and the state file is rewritten after
        // each request that is not a GET and did not throw; Parse Server serves requests
        // concurrently.
        synchronized (lock) {
            String token = ex.getRequestHeaders().getFirst("X-Parse-Session-Token");
            if (!isEmpty(token)) {
                // Sessions are a plain map keyed by token and never expire, unlike Parse Server's
                // _Session objects, which carry an expiresAt.
                Map<String, Object> session = asMap(sessions().get(token));
                Map<String, Object> user = session == null ? null
                        : asMap(objects(USER_CLASS).get(str(session.get("user"))));
                if (user == null) throw new ParseError(400, 209, "Invalid session token");
                call.sessionToken = token;
                call.user = user;
            }
            Reply reply = route(call);
            if (!"GET".equals(call.method)) saveState();
            return reply;
        }
    }

    private Reply route(Call c) throws ParseError {
        List<String> p = c.path;
        String m = c.method;
        int n = p.size();
        String head = n > 0 ? p.get(0) : "";

        // Parse Server paths such as /logout, /users/me, GET /users, /sessions, /batch, /schemas,
        // /config and /push are not routed and answer 404 here.
        switch (head) {
            case "login":
                if (n == 1 && ("GET".equals(m) || "POST".equals(m))) return logIn(c);
                break;
            case "users":
                if (n == 1 && "POST".equals(m)) return signUp(c);
                if (n == 2 && "PUT".equals(m)) return updateUser(c, p.get(1));
                if (n == 2 && "DELETE".equals(m)) return deleteUser(c, p.get(1));
                break;
            case "requestPasswordReset":
                if (n == 1 && "POST".equals(m)) return requestPasswordReset(c);
                break;
            case "classes":
                if (n >= 2) {
                    String cls = p.get(1);
                    // Parse Server also serves _User, _Role and _Session through /classes; here
                    // only _Installation is served, and any other underscored class gets error
                    // 119.
                    if (cls.startsWith("_") && !INSTALLATION_CLASS.equals(cls)) {
                        throw new ParseError(400, 119, "This class is not served here: " + cls);
                    }
                    if (n == 2 && "POST".equals(m)) return create(c, cls);
                    if (n == 2 && "GET".equals(m)) return find(c, cls);
                    if (n == 3 && "GET".equals(m)) return get(c, cls, p.get(2));
                    if (n == 3 && "PUT".equals(m)) return update(c, cls, p.get(2));
                    if (n == 3 && "DELETE".equals(m)) return delete(c, cls, p.get(2));
                }
                break;
            case "installations":
                if (n == 1 && "POST".equals(m)) return create(c, INSTALLATION_CLASS);
                if (n == 2 && "GET".equals(m)) return get(c, INSTALLATION_CLASS, p.get(1));
                if (n == 2 && "PUT".equals(m)) return update(c, INSTALLATION_CLASS, p.get(1));
                if (n == 2 && "DELETE".equals(m)) return delete(c, INSTALLATION_CLASS, p.get(1));
                break;
            case "events":
                if (n == 2 && "POST".equals(m)) return trackEvent(c, p.get(1));
                break;
            case "functions":
                if (n == 2 && "POST".equals(m)) return function(c, p.get(1));
                break;
            case "standin":
                if (n == 2 && "pushes".equals(p.get(1)) && ("GET".equals(m) || "POST".equals(m))) {
                    return takePushes(c);
                }
                break;
            default:
                break;
        }
        throw new ParseError(404, 0, "Cannot " + m + " " + MOUNT + "/" + String.join("/", p));
    }

    // ------------------------------------------------------------------------------------------
    // Users and sessions

    private Reply logIn(Call c) throws ParseError {
        // Only the username logs in; Parse Server also accepts an email in place of the username.
        String username = str(param(c, "username"));
        String password = str(param(c, "password"));
        if (isEmpty(username)) throw new ParseError(400, 200, "username/email is required.");
        if (isEmpty(password)) throw new ParseError(400, 201, "password is required.");
        Map<String, Object> user = findUserBy("username", username);
        // Passwords are held as the SHA-256 hex digest of objectId, a colon and the password, not
        // as a bcrypt hash as in Parse Server.
        if (user == null || !hash(str(user.get("objectId")), password).equals(user.get("_hashed_password"))) {
            throw new ParseError(404, 101, "Invalid username/password.");
        }
        Map<String, Object> out = publicUser(user);
        out.put("sessionToken", newSession(user, "login", c.installationId));
        return new Reply(200, out);
    }

    private Reply signUp(Call c) throws ParseError {
        Map<String, Object> body = c.body;
        Map<String, Object> authData = asMap(body.get("authData"));
        // No auth provider validates authData, as Parse Server's adapters would for providers
        // other than anonymous; a matching provider id alone logs the user in.
        if (authData != null && body.get("username") == null && body.get("password") == null) {
            return logInWithAuthData(c, authData);
        }
        String username = str(body.get("username"));
        String password = str(body.get("password"));
        if (isEmpty(username)) throw new ParseError(400, 200, "bad or missing username");
        if (isEmpty(password)) throw new ParseError(400, 201, "password is required");
        if (findUserBy("username", username) != null) {
            throw new ParseError(400, 202, "Account already exists for this username.");
        }
        String email = str(body.get("email"));
        if (!isEmpty(email) && findUserBy("email", email) != null) {
            throw new ParseError(400, 203, "Account already exists for this email address.");
        }
        Map<String, Object> user = new LinkedHashMap<>();
        String id = newObjectId(USER_CLASS);
        user.put("objectId", id);
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            if (k.equals("password") || k.equals("objectId") || k.equals("createdAt")
                    || k.equals("updatedAt") || k.startsWith("_")) continue;
            setField(user, k, e.getValue());
        }
        user.put("ACL", userAcl(asMap(user.get("ACL")), id));
        user.put("_hashed_password", hash(id, password));
        String now = now();
        user.put("createdAt", now);
        user.put("updatedAt", now);
        objects(USER_CLASS).put(id, user);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("objectId", id);
        out.put("createdAt", now);
        out.put("sessionToken", newSession(user, "signup", c.installationId));
        Reply reply = new Reply(201, out);
        reply.location = MOUNT + "/users/" + id;
        return reply;
    }

    /** The SDK's log-in with authData (anonymous user): finds or creates the user. */
    private Reply logInWithAuthData(Call c, Map<String, Object> authData) throws ParseError {
        for (Object o : objects(USER_CLASS).values()) {
            Map<String, Object> user = asMap(o);
            Map<String, Object> held = asMap(user.get("authData"));
            if (held == null) continue;
            for (Map.Entry<String, Object> e : authData.entrySet()) {
                Map<String, Object> mine = asMap(held.get(e.getKey()));
                Map<String, Object> theirs = asMap(e.getValue());
                if (mine != null && theirs != null && mine.get("id") != null
                        && mine.get("id").equals(theirs.get("id"))) {
                    Map<String, Object> out = publicUser(user);
                    out.put("sessionToken", newSession(user, "login", c.installationId));
                    return new Reply(200, out);
                }
            }
        }
        String id = newObjectId(USER_CLASS);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("objectId", id);
        user.put("username", randomString(25));
        user.put("authData", authData);
        user.put("ACL", userAcl(null, id));
        String now = now();
        user.put("createdAt", now);
        user.put("updatedAt", now);
        objects(USER_CLASS).put(id, user);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("objectId", id);
        out.put("createdAt", now);
        out.put("username", user.get("username"));
        out.put("sessionToken", newSession(user, "signup", c.installationId));
        Reply reply = new Reply(201, out);
        reply.location = MOUNT + "/users/" + id;
        return reply;
    }

    private Reply updateUser(Call c, String id) throws ParseError {
        Map<String, Object> user = asMap(objects(USER_CLASS).get(id));
        if (user == null) throw new ParseError(404, 101, "Object not found.");
        if (c.user == null || !id.equals(c.user.get("objectId"))) {
            throw new ParseError(400, 206, "Cannot modify user " + id + ".");
        }
        Map<String, Object> body = c.body;
        String username = str(body.get("username"));
        if (username != null) {
            if (username.isEmpty()) throw new ParseError(400, 200, "bad or missing username");
            Map<String, Object> other = findUserBy("username", username);
            if (other != null && other != user) {
                throw new ParseError(400, 202, "Account already exists for this username.");
            }
        }
        String email = str(body.get("email"));
        if (!isEmpty(email)) {
            Map<String, Object> other = findUserBy("email", email);
            if (other != null && other != user) {
                throw new ParseError(400, 203, "Account already exists for this email address.");
            }
        }
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            if (k.equals("objectId") || k.equals("createdAt") || k.equals("updatedAt")
                    || k.equals("sessionToken") || k.startsWith("_")) continue;
            if (k.equals("password")) {
                String pw = str(e.getValue());
                if (isEmpty(pw)) throw new ParseError(400, 201, "password is required");
                user.put("_hashed_password", hash(id, pw));
                // A new password ends the user's other sessions.
                Iterator<Map.Entry<String, Object>> it = sessions().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> s = it.next();
                    if (id.equals(asMap(s.getValue()).get("user")) && !s.getKey().equals(c.sessionToken)) {
                        it.remove();
                    }
                }
                continue;
            }
            setField(user, k, e.getValue());
        }
        String now = now();
        user.put("updatedAt", now);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("updatedAt", now);
        return new Reply(200, out);
    }

    private Reply deleteUser(Call c, String id) throws ParseError {
        Map<String, Object> user = asMap(objects(USER_CLASS).get(id));
        if (user == null) throw new ParseError(404, 101, "Object not found.");
        if (c.user == null || !id.equals(c.user.get("objectId"))) {
            throw new ParseError(400, 206, "Cannot modify user " + id + ".");
        }
        objects(USER_CLASS).remove(id);
        sessions().values().removeIf(s -> id.equals(asMap(s).get("user")));
        return new Reply(200, new LinkedHashMap<String, Object>());
    }

    /**
     * The request is only recorded under passwordResets and no mail is sent, whereas Parse Server
     * sends one through its email adapter and fails when none is configured.
     */
    private Reply requestPasswordReset(Call c) throws ParseError {
        String email = str(c.body.get("email"));
        if (isEmpty(email)) throw new ParseError(400, 204, "you must provide an email");
        Map<String, Object> user = findUserBy("email", email);
        if (user == null) throw new ParseError(400, 205, "No user found with email " + email + ".");
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("email", email);
        entry.put("user", user.get("objectId"));
        entry.put("at", now());
        list(state, "passwordResets").add(entry);
        return new Reply(200, new LinkedHashMap<String, Object>());
    }

    private String newSession(Map<String, Object> user, String how, String installationId) {
        String token = "r:" + randomHex(32);
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("user", user.get("objectId"));
        session.put("createdWith", how);
        if (!isEmpty(installationId)) session.put("installationId", installationId);
        session.put("createdAt", now());
        sessions().put(token, session);
        return token;
    }

    private Map<String, Object> findUserBy(String field, String value) {
        for (Object o : objects(USER_CLASS).values()) {
            Map<String, Object> user = asMap(o);
            if (value.equals(user.get(field))) return user;
        }
        return null;
    }

    private static Map<String, Object> publicUser(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : user.entrySet()) {
            if (!e.getKey().startsWith("_")) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** As Parse does: public read when no ACL is given, and the user always reads and writes itself. */
    private static Map<String, Object> userAcl(Map<String, Object> given, String id) {
        Map<String, Object> acl = given != null ? given : new LinkedHashMap<>();
        if (given == null) {
            Map<String, Object> pub = new LinkedHashMap<>();
            pub.put("read", Boolean.TRUE);
            acl.put("*", pub);
        }
        Map<String, Object> self = new LinkedHashMap<>();
        self.put("read", Boolean.TRUE);
        self.put("write", Boolean.TRUE);
        acl.put(id, self);
        return acl;
    }

    // ------------------------------------------------------------------------------------------
    // Objects (tracker class, installations)

    private Reply create(Call c, String cls) throws ParseError {
        Map<String, Object> obj = new LinkedHashMap<>();
        String now = now();

        // Parse Server matches an existing installation by deviceToken as well as by
        // installationId; here only installationId is used.
        if (INSTALLATION_CLASS.equals(cls)) {
            // One installation per installationId: a second create updates the one held.
            String installationId = str(c.body.get("installationId"));
            if (isEmpty(installationId)) installationId = c.installationId;
            if (isEmpty(installationId)) {
                throw new ParseError(400, 135, "at least one ID field (deviceToken, installationId) must be specified in this operation");
            }
            for (Object o : objects(INSTALLATION_CLASS).values()) {
                if (installationId.equals(asMap(o).get("installationId"))) obj = asMap(o);
            }
            if (obj.get("objectId") != null) {
                copyFields(c.body, obj);
                registerDevice(obj);
                obj.put("updatedAt", now);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("objectId", obj.get("objectId"));
                out.put("createdAt", obj.get("createdAt"));
                out.put("updatedAt", now);
                out.put("deviceToken", obj.get("deviceToken"));
                return new Reply(200, out);
            }
            copyFields(c.body, obj);
            obj.put("installationId", installationId);
            registerDevice(obj);
        } else {
            copyFields(c.body, obj);
        }

        String id = newObjectId(cls);
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("objectId", id);
        stored.putAll(obj);
        stored.put("createdAt", now);
        stored.put("updatedAt", now);
        objects(cls).put(id, stored);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("objectId", id);
        out.put("createdAt", now);
        if (INSTALLATION_CLASS.equals(cls)) out.put("deviceToken", stored.get("deviceToken"));
        Reply reply = new Reply(201, out);
        reply.location = MOUNT + "/classes/" + cls + "/" + id;
        return reply;
    }

    /** Copies the fields of a request body; objectId, createdAt, updatedAt are the server's. */
    private static void copyFields(Map<String, Object> body, Map<String, Object> obj) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            if (k.equals("objectId") || k.equals("createdAt") || k.equals("updatedAt") || k.startsWith("_")) continue;
            setField(obj, k, e.getValue());
        }
    }

    /**
     * The push transport on this machine (PushDelivery) registers each installation: the device
     * token names the installation it reaches, as a phone's push registration would give one.
     */
    private static void registerDevice(Map<String, Object> installation) {
        // Parse Server leaves deviceToken and pushType as the client sent them; here both are
        // filled in whenever they are missing, on create and on every update.
        if (isEmpty(str(installation.get("deviceToken")))) {
            installation.put("deviceToken", "standin:" + installation.get("installationId"));
        }
        if (installation.get("pushType") == null) installation.put("pushType", "standin");
    }

    private Reply get(Call c, String cls, String id) throws ParseError {
        Map<String, Object> obj = asMap(objects(cls).get(id));
        if (obj == null || !canAccess(obj, c.user, "read")) {
            throw new ParseError(404, 101, "Object not found.");
        }
        return new Reply(200, publicUser(obj));
    }

    private Reply update(Call c, String cls, String id) throws ParseError {
        Map<String, Object> obj = asMap(objects(cls).get(id));
        if (obj == null || !canAccess(obj, c.user, "write")) {
            throw new ParseError(404, 101, "Object not found.");
        }
        Object bodyId = c.body.get("objectId");
        if (bodyId != null && !id.equals(bodyId)) {
            throw new ParseError(400, 105, "objectId is an invalid field name.");
        }
        copyFields(c.body, obj);
        if (INSTALLATION_CLASS.equals(cls)) registerDevice(obj);
        String now = now();
        obj.put("updatedAt", now);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("updatedAt", now);
        if (INSTALLATION_CLASS.equals(cls)) out.put("deviceToken", obj.get("deviceToken"));
        return new Reply(200, out);
    }

    private Reply delete(Call c, String cls, String id) throws ParseError {
        Map<String, Object> obj = asMap(objects(cls).get(id));
        if (obj == null || !canAccess(obj, c.user, "write")) {
            throw new ParseError(404, 101, "Object not found.");
        }
        objects(cls).remove(id);
        if (INSTALLATION_CLASS.equals(cls)) pushes().remove(id);
        return new Reply(200, new LinkedHashMap<String, Object>());
    }

    private Reply find(Call c, String cls) throws ParseError {
        if (INSTALLATION_CLASS.equals(cls)) {
            throw new ParseError(400, 119, "Clients aren't allowed to perform the find operation on the installation collection.");
        }
        // Only where, order, skip, limit and count are read; keys, include and excludeKeys are
        // ignored, so pointers come back unexpanded and every field is returned.
        Object whereParam = param(c, "where");
        Map<String, Object> where;
        if (whereParam instanceof String) {
            try {
                where = asMap(Json.parse((String) whereParam));
            } catch (IllegalArgumentException e) {
                throw new ParseError(400, 102, "Invalid where: " + whereParam);
            }
        } else {
            where = asMap(whereParam);
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object o : objects(cls).values()) {
            Map<String, Object> obj = asMap(o);
            if (canAccess(obj, c.user, "read") && matches(obj, where)) hits.add(obj);
        }
        String order = str(param(c, "order"));
        if (!isEmpty(order)) {
            Comparator<Map<String, Object>> cmp = null;
            for (String key : order.split(",")) {
                key = key.trim();
                boolean desc = key.startsWith("-");
                final String field = desc ? key.substring(1) : key;
                Comparator<Map<String, Object>> one = (a, b) -> compareValues(a.get(field), b.get(field));
                if (desc) one = one.reversed();
                cmp = cmp == null ? one : cmp.thenComparing(one);
            }
            if (cmp != null) hits.sort(cmp);
        }
        int skip = toInt(param(c, "skip"), 0);
        int limit = toInt(param(c, "limit"), 100);
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> results = new ArrayList<>();
        for (int i = Math.max(skip, 0); i < hits.size() && results.size() < limit; i++) {
            results.add(publicUser(hits.get(i)));
        }
        out.put("results", results);
        Object count = param(c, "count");
        if (count != null && ("1".equals(String.valueOf(count)) || Boolean.TRUE.equals(count)
                || "true".equals(String.valueOf(count)))) {
            out.put("count", (long) hits.size());
        }
        return new Reply(200, out);
    }

    /** Parse ACL: no ACL = public; else "*" or the user's objectId must grant the permission. */
    private static boolean canAccess(Map<String, Object> obj, Map<String, Object> user, String permission) {
        // Role entries (role:Name) are never consulted and there are no class-level permissions,
        // though Parse Server applies both.
        Map<String, Object> acl = asMap(obj.get("ACL"));
        if (acl == null) return true;
        Map<String, Object> pub = asMap(acl.get("*"));
        if (pub != null && Boolean.TRUE.equals(pub.get(permission))) return true;
        if (user == null) return false;
        Map<String, Object> mine = asMap(acl.get(str(user.get("objectId"))));
        return mine != null && Boolean.TRUE.equals(mine.get(permission));
    }

    /** Query constraints: equality, $ne, $in, $nin, $exists, $gt, $gte, $lt, $lte, $or, $and. */
    private static boolean matches(Map<String, Object> obj, Map<String, Object> where) {
        if (where == null) return true;
        for (Map.Entry<String, Object> e : where.entrySet()) {
            String key = e.getKey();
            Object want = e.getValue();
            if (key.equals("$or") || key.equals("$and")) {
                boolean or = key.equals("$or");
                boolean any = false;
                boolean all = true;
                for (Object sub : asList(want)) {
                    boolean m = matches(obj, asMap(sub));
                    any |= m;
                    all &= m;
                }
                if (or ? !any : !all) return false;
                continue;
            }
            Object have = obj.get(key);
            Map<String, Object> ops = asMap(want);
            if (ops != null && !ops.isEmpty() && ops.keySet().iterator().next().startsWith("$")) {
                for (Map.Entry<String, Object> op : ops.entrySet()) {
                    Object arg = op.getValue();
                    switch (op.getKey()) {
                        case "$ne": if (sameValue(have, arg)) return false; break;
                        case "$in": if (!containsValue(asList(arg), have)) return false; break;
                        case "$nin": if (containsValue(asList(arg), have)) return false; break;
                        case "$exists": if ((have != null) != Boolean.TRUE.equals(arg)) return false; break;
                        case "$gt": if (have == null || compareValues(have, arg) <= 0) return false; break;
                        case "$gte": if (have == null || compareValues(have, arg) < 0) return false; break;
                        case "$lt": if (have == null || compareValues(have, arg) >= 0) return false; break;
                        case "$lte": if (have == null || compareValues(have, arg) > 0) return false; break;
                        // An operator not listed makes the object fail to match, where Parse
                        // Server answers with an error; $regex, $all, $select, $inQuery and the
                        // geo operators end up here.
                        default: return false;
                    }
                }
            } else if (!sameValue(have, want)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsValue(List<Object> list, Object value) {
        for (Object o : list) if (sameValue(o, value)) return true;
        return false;
    }

    /** Equal values; numbers by value, pointers by objectId, arrays by any element. */
    private static boolean sameValue(Object have, Object want) {
        if (have == null || want == null) return have == want;
        if (have instanceof Number && want instanceof Number) {
            return ((Number) have).doubleValue() == ((Number) want).doubleValue();
        }
        Map<String, Object> hp = asMap(have);
        Map<String, Object> wp = asMap(want);
        if (hp != null && wp != null && "Pointer".equals(hp.get("__type")) && "Pointer".equals(wp.get("__type"))) {
            return String.valueOf(hp.get("objectId")).equals(String.valueOf(wp.get("objectId")));
        }
        if (have instanceof List && !(want instanceof List)) return containsValue(asList(have), want);
        return have.equals(want);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        Map<String, Object> am = asMap(a);
        Map<String, Object> bm = asMap(b);
        if (am != null && bm != null && "Date".equals(am.get("__type"))) {
            return String.valueOf(am.get("iso")).compareTo(String.valueOf(bm.get("iso")));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * Sets one field as Parse does: a plain value replaces the field; the SDK's field operations
     * (Delete, Increment, Add, AddUnique, Remove) are applied to the value held.
     */
    private static void setField(Map<String, Object> obj, String key, Object value) {
        Map<String, Object> op = asMap(value);
        if (op == null || !(op.get("__op") instanceof String)) {
            obj.put(key, value);
            return;
        }
        String name = (String) op.get("__op");
        Object old = obj.get(key);
        switch (name) {
            case "Delete":
                obj.remove(key);
                break;
            case "Increment":
                obj.put(key, addNumbers(old instanceof Number ? (Number) old : 0L, (Number) op.get("amount")));
                break;
            case "Add":
            case "AddUnique":
            case "Remove": {
                List<Object> result = new ArrayList<>(asList(old));
                for (Object o : asList(op.get("objects"))) {
                    if ("Remove".equals(name)) {
                        while (result.remove(o)) { /* every copy */ }
                    } else if (!"AddUnique".equals(name) || !result.contains(o)) {
                        result.add(o);
                    }
                }
                obj.put(key, result);
                break;
            }
            // Operations not listed, such as AddRelation, RemoveRelation and Batch, are stored as
            // the raw operation map instead of being applied as Parse Server does.
            default:
                obj.put(key, value);
                break;
        }
    }

    private static Number addNumbers(Number a, Number b) {
        if (b == null) return a;
        if (a instanceof Long && b instanceof Long) return a.longValue() + b.longValue();
        return a.doubleValue() + b.doubleValue();
    }

    // ------------------------------------------------------------------------------------------
    // Analytics

    private Reply trackEvent(Call c, String name) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("name", name);
        event.put("at", c.body.get("at"));
        if (c.body.get("dimensions") != null) event.put("dimensions", c.body.get("dimensions"));
        if (c.body.get("push_hash") != null) event.put("push_hash", c.body.get("push_hash"));
        if (!isEmpty(c.installationId)) event.put("installationId", c.installationId);
        event.put("receivedAt", now());
        // Events are kept in the state, whereas Parse Server's default analytics adapter drops
        // them and only answers {}.
        list(state, "events").add(event);
        return new Reply(200, new LinkedHashMap<String, Object>());
    }

    // ------------------------------------------------------------------------------------------
    // Cloud functions

    private Reply function(Call c, String name) throws ParseError {
        Object result;
        switch (name) {
            case "sendPushToPeer": result = sendPushToPeer(c); break;
            case "getGeneralInformation": result = getGeneralInformation(); break;
            case "getInitialData": result = getInitialData(c); break;
            case "checkDuplicateUsers": result = checkDuplicateUsers(c); break;
            case "countByCondition": result = countByCondition(c); break;
            default: throw new ParseError(400, 141, "Invalid function: \"" + name + "\"");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", result);
        return new Reply(200, out);
    }

    /**
     * {where:{user:{phone, operationMode}}, expiration_interval, data} -> keeps the push for every
     * installation of the matching users. Result {code, message}: 0 sent, 1 no user with that
     * phone and role, 2 the phone belongs to a user of the other role.
     */
    private Map<String, Object> sendPushToPeer(Call c) throws ParseError {
        Map<String, Object> where = asMap(c.body.get("where"));
        Map<String, Object> userCond = where == null ? null : asMap(where.get("user"));
        Map<String, Object> data = asMap(c.body.get("data"));
        if (userCond == null || data == null) throw new ParseError(400, 141, "where.user and data are required");

        List<String> userIds = new ArrayList<>();
        for (Object o : objects(USER_CLASS).values()) {
            Map<String, Object> user = asMap(o);
            if (matches(user, userCond)) userIds.add(str(user.get("objectId")));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (userIds.isEmpty()) {
            String phone = str(userCond.get("phone"));
            Map<String, Object> other = phone == null ? null : findUserBy("phone", phone);
            if (other != null) {
                result.put("code", 2L);
                result.put("message", "The user of " + phone + " has signed up as operationMode "
                        + other.get("operationMode") + ".");
            } else {
                result.put("code", 1L);
                result.put("message", "No user matches " + Json.write(userCond) + ".");
            }
            return result;
        }

        long nowMs = System.currentTimeMillis();
        Object interval = c.body.get("expiration_interval");
        long expiresAt = interval instanceof Number ? nowMs + ((Number) interval).longValue() * 1000L : 0L;
        String pushId = randomString(10);
        noteVerCode(data);
        int kept = 0;
        for (Object o : objects(INSTALLATION_CLASS).values()) {
            Map<String, Object> inst = asMap(o);
            Map<String, Object> pointer = asMap(inst.get("user"));
            if (pointer == null || !userIds.contains(str(pointer.get("objectId")))) continue;
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("pushId", pushId);
            push.put("time", now());
            if (expiresAt != 0L) push.put("expiresAt", expiresAt);
            if (c.user != null) push.put("sender", c.user.get("objectId"));
            push.put("data", data);
            // The push is queued for the installation and fetched by polling /standin/pushes,
            // instead of being sent through a push service as Parse Server does.
            List<Object> queue = asList(pushes().computeIfAbsent(str(inst.get("objectId")), k -> new ArrayList<>()));
            queue.add(push);
            kept++;
        }
        result.put("code", 0L);
        result.put("message", "Push kept for " + kept + " installation(s) of " + userIds.size() + " user(s).");
        return result;
    }

    /** {latestVersionCode}: the configured value, else the highest verCode any push carried. */
    private Map<String, Object> getGeneralInformation() {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> config = asMap(state.get("config"));
        Object configured = config == null ? null : config.get("latestVersionCode");
        if (configured != null) {
            result.put("latestVersionCode", configured);
        } else {
            Object seen = state.get("highestVerCode");
            if (seen != null) result.put("latestVersionCode", seen);
        }
        return result;
    }

    /**
     * {gpplkLastPart, gmeak}: the two values, each encrypted with the calling user's key (the
     * dnaStyle it signed up with, which the app keeps as its secret key) in the app's scheme
     * (crypto/CipherUtils). The plain values are placeholders, not the product's keys; the config
     * section of the state may replace them.
     */
    private Map<String, Object> getInitialData(Call c) throws ParseError {
        String key = c.user == null ? null : str(c.user.get("dnaStyle"));
        if (isEmpty(key)) throw new ParseError(400, 141, "getInitialData needs a signed-in user with a dnaStyle");
        Map<String, Object> config = asMap(state.get("config"));
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : new String[] {"gpplkLastPart", "gmeak"}) {
            Object plain = config == null ? null : config.get(name);
            if (plain == null) plain = "gpplkLastPart".equals(name) ? "standin-licence-key-part" : "standin-elevation-key";
            result.put(name, encrypt(key, str(plain)));
        }
        return result;
    }

    /**
     * The app's scheme (crypto/CipherUtils): AES/CBC/PKCS5Padding with a key derived from the key
     * text by PBKDF2WithHmacSHA1 (1000 rounds, 256 bits) and a random 16-byte salt; Base64 of
     * salt + IV + cipher text.
     */
    private String encrypt(String key, String plain) {
        try {
            byte[] salt = new byte[16];
            byte[] iv = new byte[16];
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] aes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(key.toCharArray(), salt, 1000, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(iv));
            byte[] text = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[32 + text.length];
            System.arraycopy(salt, 0, out, 0, 16);
            System.arraycopy(iv, 0, out, 16, 16);
            System.arraycopy(text, 0, out, 32, text.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {data:{condition:{phone, operationMode, username}}} -> {userType, username}:
     * 1 the account (username) exists with this phone and role; 3 another account has this phone
     * and role; 2 another account has this phone in the other role; 0 none of these.
     */
    private Map<String, Object> checkDuplicateUsers(Call c) throws ParseError {
        Map<String, Object> data = asMap(c.body.get("data"));
        Map<String, Object> cond = data == null ? null : asMap(data.get("condition"));
        if (cond == null) throw new ParseError(400, 141, "data.condition is required");
        String phone = str(cond.get("phone"));
        String mode = str(cond.get("operationMode"));
        String username = str(cond.get("username"));

        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> own = username == null ? null : findUserBy("username", username);
        if (own != null && eq(phone, own.get("phone")) && eq(mode, own.get("operationMode"))) {
            result.put("userType", 1L);
            result.put("username", own.get("username"));
            return result;
        }
        Map<String, Object> sameRole = null;
        Map<String, Object> otherRole = null;
        for (Object o : objects(USER_CLASS).values()) {
            Map<String, Object> user = asMap(o);
            if (user == own || phone == null || !phone.equals(user.get("phone"))) continue;
            if (eq(mode, user.get("operationMode"))) {
                if (sameRole == null) sameRole = user;
            } else if (otherRole == null) {
                otherRole = user;
            }
        }
        if (sameRole != null) {
            result.put("userType", 3L);
            result.put("username", sameRole.get("username"));
        } else if (otherRole != null) {
            result.put("userType", 2L);
            result.put("username", otherRole.get("username"));
        } else {
            result.put("userType", 0L);
            result.put("username", username);
        }
        return result;
    }

    /**
     * {data:{table, condition:{operation:"or"|"and", field: value, ...}}} -> {count} of the
     * objects of that table the caller may read whose fields match (any for "or", all for "and").
     */
    private Map<String, Object> countByCondition(Call c) throws ParseError {
        Map<String, Object> data = asMap(c.body.get("data"));
        if (data == null || !(data.get("table") instanceof String) || asMap(data.get("condition")) == null) {
            throw new ParseError(400, 141, "data.table and data.condition are required");
        }
        String table = (String) data.get("table");
        String cls = TRACKER_TABLE.equals(table) ? TRACKER_CLASS : table;
        if (cls.startsWith("_")) throw new ParseError(400, 141, "Table not allowed: " + table);
        Map<String, Object> cond = new LinkedHashMap<>(asMap(data.get("condition")));
        boolean or = !"and".equalsIgnoreCase(str(cond.remove("operation")));
        long count = 0;
        for (Object o : objects(cls).values()) {
            Map<String, Object> obj = asMap(o);
            if (!canAccess(obj, c.user, "read")) continue;
            boolean any = false;
            boolean all = true;
            for (Map.Entry<String, Object> e : cond.entrySet()) {
                boolean m = sameValue(obj.get(e.getKey()), e.getValue());
                any |= m;
                all &= m;
            }
            if (cond.isEmpty() || (or ? any : all)) count++;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("count", count);
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Push transport

    /**
     * Hands over the pushes kept for one installation (by objectId "installation", or by
     * "installationId") and forgets them; expired pushes are dropped.
     * Answer {"results":[{"pushId","time","data"}]}.
     */
    private Reply takePushes(Call c) {
        String objectId = str(param(c, "installation"));
        String installationId = str(param(c, "installationId"));
        String key = null;
        if (!isEmpty(objectId) && objects(INSTALLATION_CLASS).containsKey(objectId)) {
            key = objectId;
        } else if (!isEmpty(installationId)) {
            for (Object o : objects(INSTALLATION_CLASS).values()) {
                Map<String, Object> inst = asMap(o);
                if (installationId.equals(inst.get("installationId"))) key = str(inst.get("objectId"));
            }
        }
        List<Object> results = new ArrayList<>();
        if (key != null) {
            List<Object> queue = asList(pushes().remove(key));
            long nowMs = System.currentTimeMillis();
            for (Object o : queue) {
                Map<String, Object> push = asMap(o);
                Object exp = push.get("expiresAt");
                if (exp instanceof Number && ((Number) exp).longValue() < nowMs) continue;
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("pushId", push.get("pushId"));
                out.put("time", push.get("time"));
                out.put("data", push.get("data"));
                results.add(out);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", results);
        return new Reply(200, out);
    }

    /** Remembers the highest app version code that a push reported (item_data.verCode). */
    private void noteVerCode(Map<String, Object> data) {
        Map<String, Object> itemData = data == null ? null : asMap(data.get("item_data"));
        Object ver = itemData == null ? null : itemData.get("verCode");
        if (ver instanceof Number) {
            Object seen = state.get("highestVerCode");
            if (!(seen instanceof Number) || ((Number) seen).longValue() < ((Number) ver).longValue()) {
                state.put("highestVerCode", ((Number) ver).longValue());
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // State

    private Map<String, Object> objects(String cls) {
        Map<String, Object> classes = map(state, "classes");
        return map(classes, cls);
    }

    private Map<String, Object> sessions() {
        return map(state, "sessions");
    }

    private Map<String, Object> pushes() {
        return map(state, "pushes");
    }

    private static Map<String, Object> loadState(File file) throws IOException {
        if (file != null && file.isFile() && file.length() > 0) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Map<String, Object> loaded = asMap(Json.parse(text));
            if (loaded != null) return loaded;
        }
        return new LinkedHashMap<>();
    }

    private void saveState() {
        if (stateFile == null) return;
        try {
            File tmp = new File(stateFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), stateFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    private static Object param(Call c, String name) {
        Object v = c.body.get(name);
        return v != null ? v : c.query.get(name);
    }

    private static Map<String, Object> parseQuery(String raw) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            out.put(k, v);
        }
        return out;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private String newObjectId(String cls) {
        String id;
        do {
            id = randomString(10);
        } while (objects(cls).containsKey(id));
        return id;
    }

    private String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private String randomHex(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append("0123456789abcdef".charAt(random.nextInt(16)));
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parse's date format: ISO 8601, UTC, milliseconds. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String str(Object o) {
        return o == null ? null : (o instanceof String ? (String) o : String.valueOf(o));
    }

    private static int toInt(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String && !((String) o).isEmpty()) {
            try {
                return Integer.parseInt((String) o);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    private static Map<String, Object> map(Map<String, Object> parent, String key) {
        Map<String, Object> m = asMap(parent.get(key));
        if (m == null) {
            m = new LinkedHashMap<>();
            parent.put(key, m);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> parent, String key) {
        Object o = parent.get(key);
        if (!(o instanceof List)) {
            o = new ArrayList<>();
            parent.put(key, o);
        }
        return (List<Object>) o;
    }

    // ------------------------------------------------------------------------------------------
    // JSON

    /** Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, other numbers -> Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.fail("trailing text");
            return v;
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            if (i >= s.length()) throw fail("end of text");
            char ch = s.charAt(i);
            switch (ch) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return word("true", Boolean.TRUE);
                case 'f': return word("false", Boolean.FALSE);
                case 'n': return word("null", null);
                default: return number();
            }
        }

        private Object word(String w, Object v) {
            if (!s.startsWith(w, i)) throw fail("unexpected word");
            i += w.length();
            return v;
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (i < s.length() && s.charAt(i) == '}') {
                i++;
                return m;
            }
            while (true) {
                ws();
                if (i >= s.length() || s.charAt(i) != '"') throw fail("expected key");
                String k = string();
                ws();
                if (i >= s.length() || s.charAt(i) != ':') throw fail("expected ':'");
                i++;
                ws();
                m.put(k, value());
                ws();
                if (i >= s.length()) throw fail("end of object");
                char ch = s.charAt(i++);
                if (ch == '}') return m;
                if (ch != ',') throw fail("expected ','");
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (i < s.length() && s.charAt(i) == ']') {
                i++;
                return l;
            }
            while (true) {
                ws();
                l.add(value());
                ws();
                if (i >= s.length()) throw fail("end of array");
                char ch = s.charAt(i++);
                if (ch == ']') return l;
                if (ch != ',') throw fail("expected ','");
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw fail("end of string");
                char ch = s.charAt(i++);
                if (ch == '"') return sb.toString();
                if (ch != '\\') {
                    sb.append(ch);
                    continue;
                }
                if (i >= s.length()) throw fail("end of string");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw fail("bad escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw fail("bad escape");
                }
            }
        }

        private Object number() {
            int start = i;
            if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
            boolean integral = true;
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    i++;
                } else if (ch == '.' || ch == 'e' || ch == 'E' || ch == '-' || ch == '+') {
                    integral = false;
                    i++;
                } else {
                    break;
                }
            }
            String t = s.substring(start, i);
            if (t.isEmpty() || t.equals("-")) throw fail("unexpected character");
            try {
                if (integral) {
                    try {
                        return Long.parseLong(t);
                    } catch (NumberFormatException big) {
                        return Double.parseDouble(t);
                    }
                }
                return Double.parseDouble(t);
            } catch (NumberFormatException e) {
                throw fail("bad number");
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                quote(sb, (String) v);
            } else if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
                else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d).append(".0");
                else sb.append(d);
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else {
                quote(sb, String.valueOf(v));
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int k = 0; k < s.length(); k++) {
                char ch = s.charAt(k);
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                }
            }
            sb.append('"');
        }
    }
}
