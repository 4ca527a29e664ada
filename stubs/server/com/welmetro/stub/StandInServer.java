/*
 * Stand-in for the app's own server (main, inspect and crash paths), its image files, and the
 * Weibo and QQ share APIs that DirectShare calls: one small HTTP server on 127.0.0.1:18080, its
 * state in memory, seeded from seed.json and img/ (stubs/data). The https share hosts are routed
 * to it in runs here. Answers follow the contract the app's code reads: JSON with err 0 or err_msg.
 */
package com.welmetro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Keeps all server state in maps on one instance and answers each HTTP request from them. handle
 * serves /img/ paths straight from the images map and hands every other path, under the instance
 * lock, to route. route switches on the first path segment and returns a JSON object, or null for
 * a 404. Logins put session tokens in mSessions, and later requests name one in the Xqbtoken
 * header, so contribute and review need a login first. One counter, mNextId, numbers new comments,
 * articles, users and share posts alike, so their ids interleave.
 */
public class StandInServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /**
     * Set by the first start; later calls get the same instance, so the port is bound once per
     * JVM.
     */
    private static StandInServer smServer = null;

    /**
     * Seeded users plus one per first provider login, keyed by id.
     */
    public final Map<Integer, JSONObject> users = new HashMap<>();
    /** All articles by id; "user" holds the user id, or is absent for none. */
    public final TreeMap<Integer, JSONObject> articles = new TreeMap<>();
    /**
     * Each article's comments in posting order; a comment's floor is its 1-based place in its
     * list.
     */
    public final Map<Integer, List<JSONObject>> comments = new HashMap<>();
    /**
     * Keyed by the full request path, "/img/" plus the file name, which is what handle looks up.
     */
    public final Map<String, byte[]> images = new HashMap<>();
    /**
     * Provider tokens that login and the share paths turn away.
     */
    public final Set<String> revokedTokens = new HashSet<>();
    public final Set<Integer> reportedComments = new HashSet<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    public final List<String> crashReports = new ArrayList<>();
    /**
     * Each accepted share post's form fields plus its request path.
     */
    public final List<Map<String, String>> sharePosts = new ArrayList<>();
    /** How often each image was asked for. */
    public final Map<String, Integer> imageHits = new ConcurrentHashMap<>();
    /** Images whose answers wait until their latch opens, as on a slow network. */
    public final Map<String, CountDownLatch> heldImages = new ConcurrentHashMap<>();
    /**
     * Maps "type:token" of a provider login to the user id that login created.
     */
    private final Map<String, Integer> mAccounts = new HashMap<>();
    /**
     * Session token to user id; every login adds one and only reset removes them.
     */
    private final Map<String, Integer> mSessions = new HashMap<>();
    /** The last score of each "Uuid header:article id". */
    private final Map<String, Integer> mLastVotes = new HashMap<>();
    private JSONObject mUpdateOffer = null;
    /**
     * Next id for anything created at run time; reset starts it at 1000.
     */
    private int mNextId;
    /**
     * The article push last reported as top, and the second it became top.
     */
    private int mBestId = 0;
    private long mBestAt = 0;

    /** Starts the one server of this JVM (once) and routes the share hosts to it. */
    public static synchronized StandInServer start() throws Exception {
        if (smServer == null) {
            StandInServer server = new StandInServer();
            // Seeding before the server starts means the first request already sees the seeded
            // state.
            server.reset();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", server::handle);
            // Four threads can run handle at once, which is why route and the image lookup take
            // the instance lock.
            http.setExecutor(Executors.newFixedThreadPool(4));
            http.start();
            routeShareHosts();
            smServer = server;
        }
        return smServer;
    }

    /** Every https address (only the share APIs use https) goes to this server, path kept. */
    private static void routeShareHosts() {
        try {
            // The factory can be set only once per JVM; a second call throws an Error, caught
            // below. Returning null for every other protocol leaves their default handlers in
            // place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // getFile keeps path and query and drops the host, so an https request for
                    // /t/add_t?x=1 on any host becomes a plain http request for the same path and
                    // query on BASE.
                    return new URL(BASE + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier class loader of this JVM
        }
    }

    /** Back to the seeded state. */
    public synchronized void reset() throws Exception {
        users.clear(); articles.clear(); comments.clear(); images.clear(); revokedTokens.clear();
        reportedComments.clear(); feedback.clear(); crashReports.clear(); sharePosts.clear();
        imageHits.clear(); heldImages.clear();
        mAccounts.clear(); mSessions.clear(); mLastVotes.clear();
        mUpdateOffer = null;
        // Run-time ids count up from 1000; seeded ids are taken as given from seed.json.
        mNextId = 1000;
        JSONObject seed = new JSONObject(new String(readAll(resource("/seed.json")), StandardCharsets.UTF_8));
        JSONArray arr = seed.getJSONArray("users");
        for (int i = 0; i < arr.length(); i++) {
            users.put(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i));
        }
        arr = seed.getJSONArray("articles");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.getJSONObject(i);
            // The i-th of n seeded articles is n - i hours old: with 3 articles they are 3, 2 and
            // 1 hours old, so later entries are newer.
            a.put("created_at", now - 3600 * (arr.length() - i));
            // Zeroed here and recounted by addComment for each seeded comment.
            a.put("comment", 0);
            articles.put(a.getInt("id"), a);
        }
        // Comments load after articles because addComment updates the article's count; a seeded
        // comment on an unknown article stops reset with an exception.
        arr = seed.getJSONArray("comments");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            // optInt gives 0 when "user" is absent, which userJson shows as the placeholder user
            // unless a user 0 exists.
            addComment(c.getInt("article"), c.optInt("user"), c.getString("content"));
        }
        arr = seed.getJSONArray("images");
        for (int i = 0; i < arr.length(); i++) {
            images.put("/img/" + arr.getString(i), readAll(resource("/img/" + arr.getString(i))));
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream is = StandInServer.class.getResourceAsStream(name);
        // A missing classpath resource fails reset with its name rather than a
        // NullPointerException later.
        if (is == null) {
            throw new IOException("missing " + name);
        }
        return is;
    }

    /**
     * /config offers this version from now on. Config shows the notice where fromVersion is at
     * least the installed versionCode.
     */
    public synchronized void offerUpdate(int newVersion, int fromVersion, String msg, String url) {
        mUpdateOffer = new JSONObject();
        try {
            // Values go out as strings, and route copies every key into the /config answer.
            mUpdateOffer.put("new_version", String.valueOf(newVersion)).put("from_version", String.valueOf(fromVersion))
                    .put("update_msg", msg).put("update_url", url).put("update_msg_btn", "下载新版本");
        } catch (Exception e) {
            // org.json's put declares a checked exception; it is rethrown unchecked so callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The id of the user a login with this provider token gets (a new user the first time). */
    public synchronized int accountOf(String type, String token) {
        // Only looks up: it answers 0 until a login with this type and token has run.
        Integer uid = mAccounts.get(type + ":" + token);
        return uid == null ? 0 : uid;
    }

    /**
     * Not synchronized itself; its callers here, reset and route, hold the instance lock. The
     * article aid must exist, since its count is updated after the comment is stored.
     */
    public JSONObject addComment(int aid, int uid, String content) throws Exception {
        List<JSONObject> list = comments.computeIfAbsent(aid, k -> new ArrayList<>());
        // The floor is the list size before adding plus one, so the third comment on an article
        // gets floor 3.
        JSONObject c = new JSONObject().put("id", mNextId++).put("floor", list.size() + 1)
                .put("content", content).put("user", uid);
        list.add(c);
        articles.get(aid).put("comment", list.size());
        return c;
    }

    private JSONObject userJson(int uid) throws Exception {
        JSONObject u = users.get(uid);
        // An unknown id, including 0 for anonymous comments, gets a placeholder with that id
        // instead of failing.
        if (u == null) {
            u = new JSONObject().put("id", uid).put("name", "匿名用户").put("avatar", "/img/avatar3.png");
        }
        // Avatars are stored as paths and sent with BASE in front, so clients fetch them from this
        // server.
        return new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                .put("avatar", BASE + u.getString("avatar"));
    }

    private JSONObject articleJson(JSONObject a) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[] {"id", "content", "created_at", "pos", "neg", "comment", "status"}) {
            // opt gives null for a missing key, and org.json's put with null removes the key, so
            // absent fields stay absent in the answer.
            out.put(key, a.opt(key));
        }
        out.put("tags", a.optString("tags"));
        // Absolute addresses, or the empty string when the article has no image.
        out.put("picture", a.has("picture") ? BASE + a.getString("picture") : "");
        out.put("thumbnail", a.has("thumbnail") ? BASE + a.getString("thumbnail") : "");
        if (a.has("user")) {
            out.put("user", userJson(a.getInt("user")));
        }
        return out;
    }

    private JSONObject commentJson(JSONObject c) throws Exception {
        return new JSONObject().put("id", c.get("id")).put("floor", c.get("floor"))
                .put("content", c.get("content")).put("user", userJson(c.getInt("user")));
    }

    private List<JSONObject> withStatus(String status) {
        List<JSONObject> list = new ArrayList<>();
        // Walking the map backwards lists the highest ids first.
        for (JSONObject a : articles.descendingMap().values()) {
            if (status.equals(a.optString("status"))) {
                list.add(a);
            }
        }
        return list;
    }

    /** Adds times votes of this score to the article: pos counts up, neg counts down from 0. */
    private static void count(JSONObject a, int score, int times) throws Exception {
        // Any score of 0 or below counts as neg. Example: score -1 with times 1 takes neg from 0
        // to -1; the same call with times -1 takes it back to 0.
        String key = score > 0 ? "pos" : "neg";
        a.put(key, a.optInt(key) + (score > 0 ? times : -times));
    }

    private static JSONObject error(int err, String msg) throws Exception {
        return new JSONObject().put("err", err).put("err_msg", msg);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("err", 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        // A missing header gives the string "null", which no session has since every session
        // begins with "s", so uid is null.
        Integer uid = mSessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Xqbtoken")));
        try {
            if (path.startsWith("/img/")) {
                byte[] img;
                // The lock covers only the lookup and the count, so a held image waits without
                // blocking other requests.
                synchronized (this) {
                    img = images.get(path);
                    imageHits.merge(path, 1, Integer::sum);
                }
                CountDownLatch held = heldImages.get(path);
                if (held != null) {
                    held.await();
                }
                // A missing image answers 404 with no body; any path not ending in .gif is
                // labelled PNG, uploaded .jpg files included.
                send(ex, img == null ? 404 : 200, path.endsWith(".gif") ? "image/gif" : "image/png", img);
                return;
            }
            Object answer;
            // One request at a time reads or changes the state.
            synchronized (this) {
                answer = route(path, query, body, uid, ex.getRequestHeaders().getFirst("Content-Type"),
                        ex.getRequestHeaders().getFirst("Uuid"));
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any exception, such as bad JSON or a path with too few segments, becomes a 500 with
            // its text.
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Map<String, String> query, byte[] body, Integer uid, String contentType,
            String uuid) throws Exception {
        // "/comments/12" gives ["comments", "12"]; "/" gives [""], which falls to the default 404.
        String[] p = path.substring(1).split("/");
        String text = new String(body, StandardCharsets.UTF_8);
        switch (p[0]) {
        case "config": {
            JSONObject out = ok().put("debug_mode", "false");
            if (mUpdateOffer != null) {
                for (java.util.Iterator<String> keys = mUpdateOffer.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    out.put(key, mUpdateOffer.get(key));
                }
            }
            return out;
        }
        case "list": {
            List<JSONObject> list = withStatus("publish");
            // Non-numbers fall back to the defaults and values below 1 become 1.
            int count = Math.max(1, intOf(query.get("count"), 20));
            int page = Math.max(1, intOf(query.get("page"), 1));
            JSONArray arr = new JSONArray();
            // Example: 45 published articles, count 20, page 3 gives indices 40 to 44 and total
            // (45 + 19) / 20 = 3; a page past the end gives an empty array, and an empty list
            // still reports total 1.
            for (int i = (page - 1) * count; i < Math.min(list.size(), page * count); i++) {
                arr.put(articleJson(list.get(i)));
            }
            return new JSONObject().put("page", page).put("total", Math.max(1, (list.size() + count - 1) / count))
                    .put("articles", arr);
        }
        case "comments": {
            int aid = intOf(p[1], 0);
            if (!articles.containsKey(aid)) {
                return error(2, "帖子不存在");
            }
            List<JSONObject> all = comments.getOrDefault(aid, new ArrayList<>());
            JSONArray arr = new JSONArray();
            // Any body makes this a post; its answer holds only the new comment.
            if (body.length > 0) {
                String content = new JSONObject(text).optString("content").trim();
                if (content.isEmpty()) {
                    return error(1, "评论内容不能为空");
                }
                // Without a session the comment is stored with user 0 and shown as the
                // placeholder.
                arr.put(commentJson(addComment(aid, uid == null ? 0 : uid, content)));
                all = comments.get(aid);
                return ok().put("total", all.size()).put("left", 0).put("comments", arr);
            }
            // start is a 1-based floor. Example: 120 comments, start 1, count 50 gives floors 1 to
            // 50 and left 120 - 50 = 70.
            int start = Math.max(1, intOf(query.get("start"), 1));
            int count = Math.max(1, intOf(query.get("count"), 50));
            int end = Math.min(all.size(), start - 1 + count);
            for (int i = start - 1; i < end; i++) {
                arr.put(commentJson(all.get(i)));
            }
            return ok().put("total", all.size()).put("left", all.size() - Math.max(end, start - 1)).put("comments", arr);
        }
        case "appvote": {
            // Expects {"votes": [{"aid", "score"}]}; votes for unknown articles are skipped.
            JSONArray votes = new JSONObject(text).getJSONArray("votes");
            for (int i = 0; i < votes.length(); i++) {
                JSONObject v = votes.getJSONObject(i);
                JSONObject a = articles.get(v.getInt("aid"));
                if (a != null) {
                    int score = v.getInt("score");
                    // a switched vote takes back this device's earlier one
                    Integer last = mLastVotes.put(uuid + ":" + a.getInt("id"), score);
                    // Example: one device votes 1, then -1: first pos goes up by 1; then last is
                    // 1, so pos goes back down and neg goes to -1. The same score sent again is
                    // counted again.
                    if (last != null && last != score) {
                        count(a, last, -1);
                    }
                    count(a, score, 1);
                }
            }
            return ok();
        }
        case "contribute": {
            if (uid == null) {
                return error(1, "请先登录再投稿");
            }
            Map<String, byte[]> parts = parseMultipart(body, contentType);
            // A missing or empty json part makes the JSON parse throw, which handle answers with
            // 500.
            JSONObject json = new JSONObject(new String(parts.getOrDefault("json", new byte[0]), StandardCharsets.UTF_8).trim());
            String content = json.optString("content").trim();
            if (content.isEmpty()) {
                return error(2, "内容不能为空");
            }
            // Taken from the shared counter, so a new article sorts ahead of older ones in
            // withStatus.
            int aid = mNextId++;
            JSONObject a = new JSONObject().put("id", aid).put("content", content).put("tags", json.optString("tags"))
                    .put("status", "pending").put("pos", 0).put("neg", 0).put("comment", 0)
                    .put("created_at", System.currentTimeMillis() / 1000);
            // anony must be the string "true" to leave the user off.
            if (!"true".equals(json.optString("anony"))) {
                a.put("user", uid);
            }
            byte[] image = parts.get("image");
            if (image != null && image.length > 0) {
                images.put("/img/u" + aid + ".jpg", image);
                a.put("picture", "/img/u" + aid + ".jpg").put("thumbnail", "/img/u" + aid + ".jpg");
            }
            // Pending articles stay out of /list until a review says ok.
            articles.put(aid, a);
            return ok().put("article_id", aid);
        }
        case "feedback": {
            JSONObject json = new JSONObject(text);
            if (json.optString("content").trim().isEmpty()) {
                return error(1, "反馈内容不能为空");
            }
            feedback.add(json);
            return ok();
        }
        case "report": {
            // Reads /report/<anything>/<comment id>; the middle segment is ignored.
            int cid = intOf(p[2], 0);
            if (reportedComments.contains(cid)) {
                return error(1, "这条评论已经被举报过了");
            }
            reportedComments.add(cid);
            return ok();
        }
        case "login": {
            String sum = query.get("sum");
            // The query's sum must equal fnv1a64 of the exact body text, so any change to the body
            // after hashing fails here.
            if (sum == null || !sum.equals(fnv1a64(text))) {
                return error(1, "校验和不对");
            }
            JSONObject json = new JSONObject(text);
            String type = json.optString("type"), token = json.optString("token");
            // Checked before account creation, so an empty or revoked token never gets a user.
            if (token.isEmpty() || revokedTokens.contains(token)) {
                return error(101, "授权已失效，请重新登录");
            }
            // The first login with a type and token creates a user named by provider and id; later
            // ones reuse it.
            boolean isNew = !mAccounts.containsKey(type + ":" + token);
            if (isNew) {
                int id = mNextId++;
                users.put(id, new JSONObject().put("id", id).put("name", ("qq".equals(type) ? "QQ用户" : "微博用户") + id)
                        .put("avatar", "/img/avatar3.png"));
                mAccounts.put(type + ":" + token, id);
            }
            int id = mAccounts.get(type + ":" + token);
            // Every login makes a new session, and earlier ones stay valid.
            String session = "s" + id + "-" + Long.toHexString(System.nanoTime());
            mSessions.put(session, id);
            return ok().put("user", userJson(id)).put("token", session).put("is_new", isNew);
        }
        case "push": {
            JSONObject best = null;
            for (JSONObject a : withStatus("publish")) {
                // Strictly greater keeps the first of equal scores, which is the highest id
                // because withStatus runs backwards.
                if (best == null || a.optInt("pos") > best.optInt("pos")) {
                    best = a;
                }
            }
            if (best == null) {
                return error(1, "没有帖子");
            }
            // updated_at moves only when a different article takes the top, so repeated polls of
            // the same top see the same time.
            if (best.getInt("id") != mBestId) {
                mBestId = best.getInt("id");
                mBestAt = System.currentTimeMillis() / 1000;
            }
            return ok().put("updated_at", mBestAt).put("article", articleJson(best));
        }
        case "review": {
            if (uid == null) {
                return error(1, "请先登录");
            }
            // /review/fetch?num=N lists pending articles; any other form is
            // /review/<anything>/<article id>/<verdict>.
            if ("fetch".equals(p[1])) {
                JSONArray arr = new JSONArray();
                for (JSONObject a : withStatus("pending")) {
                    // Highest ids first, at most num (default 10) of them.
                    if (arr.length() < intOf(query.get("num"), 10)) {
                        arr.put(articleJson(a));
                    }
                }
                return ok().put("articles", arr);
            }
            JSONObject a = articles.get(intOf(p[2], 0));
            String verdict = p[3];
            if (a == null) {
                return error(2, "帖子不存在");
            } else if ("ok".equals(verdict)) {
                a.put("status", "publish");
            } else if ("no".equals(verdict) || "rubbish".equals(verdict)) {
                a.put("status", "reject");
            } else if (!"pass".equals(verdict)) {
                return error(3, "未知的审核结果");
            }
            return ok();
        }
        case "crash":
            crashReports.add(text);
            return ok();
        case "2":    // Weibo: /2/statuses/update.json, /2/statuses/upload_url_text.json
        case "t":    // QQ: /t/add_t, /t/add_pic_t
        case "blog": // QQ: /blog/add_one_blog
        case "share": { // QQ: /share/add_share
            Map<String, String> form = new HashMap<>();
            // Multipart bodies carry picture uploads; anything else is read as a URL-encoded form.
            if (contentType != null && contentType.startsWith("multipart")) {
                for (Map.Entry<String, byte[]> e : parseMultipart(body, contentType).entrySet()) {
                    form.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8).trim());
                }
            } else {
                form.putAll(parseForm(text));
            }
            String token = form.getOrDefault("access_token", "");
            boolean weibo = "2".equals(p[0]);
            // Paths under /2/ answer with error_code and error, the others with ret and msg, and
            // nothing is stored.
            if (token.isEmpty() || revokedTokens.contains(token)) {
                return weibo ? new JSONObject().put("error_code", 21332).put("error", "invalid_access_token")
                        : new JSONObject().put("ret", 100014).put("msg", "access token invalid");
            }
            // Stored with the form so readers of sharePosts can tell which endpoint was called.
            form.put("path", path);
            sharePosts.add(form);
            return weibo ? new JSONObject().put("id", mNextId++) : new JSONObject().put("ret", 0).put("id", mNextId++);
        }
        default:
            return null;
        }
    }

    /** The 16-hex-digit FNV-1a 64 digest of the text's UTF-8 bytes: the login's "sum". */
    public static String fnv1a64(String text) {
        // Starts from the FNV-1a 64 offset basis, then for each byte XORs it in and multiplies by
        // the prime; the long wraps modulo 2^64, as the algorithm expects.
        long hash = 0xcbf29ce484222325L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // Masking makes bytes above 127 count as 128 to 255 instead of negative.
            hash ^= (b & 0xff);
            hash *= 0x100000001b3L;
        }
        // Prints the long as unsigned hex, zero-padded to 16 digits.
        return String.format("%016x", hash);
    }

    private static int intOf(String s, int dflt) {
        try {
            // parseInt throws on null and on text that is not a number, and both give dflt.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                // A pair without '=' maps its key to ""; a repeated key keeps its last value;
                // URLDecoder turns '+' into a space.
                map.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** The parts of a multipart body by name; a part's data ends at the CRLF before the next delimiter. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        // The boundary is everything after "boundary=" in the header; each delimiter in the body
        // is "--" plus it.
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        // ISO-8859-1 maps each byte to one char and back, so binary image data survives the string
        // search unchanged.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int at = all.indexOf(boundary);
        while (at >= 0) {
            int next = all.indexOf("\r\n" + boundary, at + boundary.length());
            int headEnd = all.indexOf("\r\n\r\n", at);
            // Stops at the closing delimiter, which has no delimiter after it, or at a part with
            // no blank line before the next one.
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = all.substring(at, headEnd);
            // Reads the first name= in the part's headers, quoted or bare.
            int n = head.indexOf("name=") + 5;
            String name = head.charAt(n) == '"' ? head.substring(n + 1, head.indexOf('"', n + 1))
                    : head.substring(n).split("[;\r\n]")[0].trim();
            // The data runs from after the blank line to the CRLF before the next delimiter.
            parts.put(name, all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            // Skips that CRLF so at points at the next delimiter.
            at = next + 2;
        }
        return parts;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read gives -1 only at the end, so this reads the whole stream before closing it.
        while ((n = is.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        is.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body; otherwise the exact length is sent
        // ahead of the data.
        ex.sendResponseHeaders(code, data == null ? -1 : data.length);
        if (data != null) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
        }
        ex.close();
    }
}
