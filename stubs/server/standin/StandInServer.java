/*
 * Stand-in for the watch backend server. The real backend commands the children's watches and
 * cannot be had here, so this small program on the JDK's com.sun.net.httpserver answers the
 * endpoints the app's models call, in the JSON shape their parsing reads ({"result":10000,...}).
 * It listens on 127.0.0.1 only and keeps its state in memory, seeded from seed.json beside this
 * file (one account, two watches bound to it, their contacts, settings, the Wi-Fi networks each
 * watch sees, notification messages, remote recordings and a chat group with its messages).
 * Requests are routed by URL path only: the models keep their own hosts, and RequestClient's
 * base-URL setting sends them here. The seed's offline watch takes no command.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class StandInServer {

    // result codes the models test
    static final int OK = 10000;
    static final int TOKEN_EXPIRED = 10002;
    static final int WRONG_PASSWORD = 10011;
    static final int WATCH_FAILED = 10023;
    static final int DATA_CHANGED = 10009;
    static final int NOT_FOUND = 404;

    private final HttpServer http;
    final JSONObject account;
    /** The account's bound watches; a bind adds one, an unbind or a watch change drops one. */
    final JSONArray watches;
    /** Feature switches per product type, and the app's own config under "app_config". */
    final JSONObject productConfigs;
    private final JSONArray notices;
    /** The notification messages the account has fetched, as watch id and message id. */
    private final Set<String> fetchedMsgs = new HashSet<>();
    final JSONArray groups;
    private long lastMsgId;
    /** Issued at login, dropped at logout; null while nobody is logged in. */
    private String token;
    private final Map<String, Function<Map<String, String>, JSONObject>> routes = new HashMap<>();
    /** The file service: uploaded files by id, and the areas' own files. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<BiFunction<String, Map<String, String>, byte[]>> fileSources = new ArrayList<>();

    private StandInServer(HttpServer http, JSONObject seed) {
        this.http = http;
        this.account = seed.getJSONObject("account");
        this.watches = seed.getJSONArray("watches");
        // each watch's bind time ("time", seconds): the seeded number of days before the server started
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < watches.size(); i++) {
            JSONObject watch = watches.getJSONObject(i);
            watch.put("time", now - ((Number) watch.remove("bind_days_ago")).longValue() * 86400L);
        }
        this.productConfigs = seed.getJSONObject("product_configs");
        this.notices = seed.getJSONArray("notices");
        this.groups = seed.getJSONArray("groups");
        for (int i = 0; i < groups.size(); i++) {
            JSONArray messages = groups.getJSONObject(i).getJSONArray("messages");
            for (int j = 0; j < messages.size(); j++) {
                lastMsgId = Math.max(lastMsgId, messages.getJSONObject(j).getLongValue("msgid"));
            }
        }
        // paths are matched in lower case
        routes.put("/user/login", this::login);
        routes.put("/user/logout", this::logout);
        routes.put("/watch/getwatchlist", this::watchList);
        routes.put("/misc/getappproductconfig", this::productConfig);
        routes.put("/watch/getwatchconfigcustomize", params -> content(new JSONObject()));
        routes.put("/misc/getnotice", this::notices);
        // start-up calls whose answers carry no state of their own
        JSONObject fixed = seed.getJSONObject("fixed");
        for (String path : fixed.keySet()) {
            routes.put(path, params -> {
                JSONObject answer = result(OK);
                answer.putAll(fixed.getJSONObject(path));
                return answer;
            });
        }
        routes.put("/watch/getconfig", this::getConfig);
        routes.put("/watch/setconfig", this::setConfig);
        routes.put("/watch/getwifis", this::wifiList);
        routes.put("/watch/setwifi", this::setWifi);
        routes.put("/watch/timingswitch", this::timingSwitch);
        routes.put("/msg/getunreadmsg", this::unreadMsg);
        routes.put("/remote/getreslist", this::remoteResList);
        routes.put("/chat/getgrouplist", this::groupList);
        routes.put("/chat/getmsglist", this::messageList);
        routes.put("/chat/sendmsg", this::sendMessage);
        routes.put("/watch/getcurrentstate", this::currentState);
        AfterSaleRoutes.register(this);
        ContactsRoutes.register(this);
        GrowthPlanRoutes.register(this);
        MapRoutes.register(this);
        GuardRoutes.register(this);
        WatchManagerRoutes.register(this);
        MsgRoutes.register(this);
        SettingRoutes.register(this);
        RemoteRoutes.register(this);
        VideoRoutes.register(this);
        AlbumRoutes.register(this);
        StatRoutes.register(this);
        WatchConfigRoutes.register(this);
        ChatRoutes.register(this);
    }

    public static StandInServer start(int port) {
        try {
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StandInServer server = new StandInServer(http, readJson("seed.json"));
            http.createContext("/", server::handle);
            http.createContext("/rest/v1/file/", server::file);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An area's endpoint; paths are matched in lower case. */
    void route(String path, Function<Map<String, String>, JSONObject> handler) {
        routes.put(path, handler);
    }

    /**
     * An area's files in the file service (/rest/v1/file/<fid>): fetch gets the fid and the query
     * params and answers the file's bytes, or null when it has no such file.
     */
    void files(BiFunction<String, Map<String, String>, byte[]> fetch) {
        fileSources.add(fetch);
    }

    /** The bytes uploaded under this file id, or null. */
    byte[] uploaded(String fid) {
        return uploads.get(fid);
    }

    /** Keeps the bytes in the file service; answers their new file id. */
    String upload(byte[] data) {
        String fid = "f" + (uploads.size() + 1);
        uploads.put(fid, data);
        return fid;
    }

    // POST /rest/v1/file/upload (the bytes as the body): answers the new file's id as plain text.
    // GET /rest/v1/file/<fid>: an uploaded file or an area's, or 404.
    private void file(HttpExchange exchange) throws IOException {
        String fid = exchange.getRequestURI().getPath().substring("/rest/v1/file/".length());
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] out;
        if ("POST".equals(exchange.getRequestMethod()) && "upload".equals(fid)) {
            out = upload(body).getBytes(StandardCharsets.UTF_8);
        } else {
            out = uploads.get(fid);
            for (int i = 0; out == null && i < fileSources.size(); i++) {
                out = fileSources.get(i).apply(fid, params);
            }
        }
        exchange.sendResponseHeaders(out != null ? 200 : 404, out != null && out.length > 0 ? out.length : -1);
        try (OutputStream os = exchange.getResponseBody()) {
            if (out != null) {
                os.write(out);
            }
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(start(port).baseUrl());
    }

    /** A data file beside this class: seed.json, or an area's own. */
    static JSONObject readJson(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("standin/" + name + " is not on the class path");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    Feature.OrderedField);
        }
    }

    // One handler for every path: query string and body become one map of String params.
    // The server's single dispatcher thread runs the handlers, so state needs no locks.
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            // PostWithJson: the json_string param is the whole body
            JSONObject json = body.isEmpty() ? null : JSON.parseObject(body);
            if (json != null) {
                json.forEach((k, v) -> params.put(k, v == null ? null : v.toString()));
            }
        } else {
            parseForm(body, params);
        }

        String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        Function<Map<String, String>, JSONObject> route = routes.get(path);
        JSONObject answer = route != null ? route.apply(params) : result(NOT_FOUND);

        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(route != null ? 200 : 404, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static JSONObject result(int code) {
        JSONObject answer = new JSONObject(true);
        answer.put("result", code);
        return answer;
    }

    /**
     * A call that carries a token must carry the one issued at the last login. A call whose model
     * sends none (its params replace the token map) is answered while somebody is logged in.
     */
    boolean authorized(Map<String, String> params, boolean tokenRequired) {
        String sent = params.get("token");
        if (sent == null) {
            return !tokenRequired && token != null;
        }
        return sent.equals(token);
    }

    /** Seed paths such as "/files/head.png" become URLs on this server. */
    String absolute(String url) {
        return url != null && url.startsWith("/") ? baseUrl() + url : url;
    }

    // GET /watch/getcurrentstate: watchid, pulltype (0 asks the watch to locate now, -1 polls), nodata.
    // No watch can be asked here, so both answer the watch's last known state.
    private JSONObject currentState(Map<String, String> params) {
        if (!authorized(params, false)) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject watch = watch(params.get("watchid"));
        if (watch == null) {
            return result(NOT_FOUND);
        }
        JSONObject state = new JSONObject(true);
        state.put("watchid", watch.getString("watchid"));
        state.put("electricity", watch.getIntValue("electricity"));
        state.put("online", watch.getBooleanValue("online"));
        state.put("time", System.currentTimeMillis() / 1000);
        state.put("has_more_data", 0);
        JSONObject location = watch.getJSONObject("location");
        if (location == null) {
            state.put("location_type", 0);
        } else {
            // a seed location without "type" and "accuracy" is a GPS fix (type 1) good to 20 m
            state.put("location_type", location.containsKey("type") ? location.getIntValue("type") : 1);
            state.put("lat", location.getString("lat"));
            state.put("lon", location.getString("lng"));
            state.put("accuracy", location.containsKey("accuracy") ? location.getIntValue("accuracy") : 20);
            state.put("gps_time", location.getLongValue("time"));
            JSONObject address = new JSONObject(true);
            address.put("simple_address", location.getString("address"));
            address.put("format_address", location.getString("address"));
            state.put("address", address);
        }
        JSONObject answer = result(OK);
        answer.put("watch", state);
        return answer;
    }

    // POST /user/login: phone, pwd (as typed), did, factory_type, client_plat, lan, phone_format
    private JSONObject login(Map<String, String> params) {
        if (!account.getString("phone").equals(params.get("phone"))
                || !account.getString("password").equals(params.get("pwd"))) {
            JSONObject answer = result(WRONG_PASSWORD);
            answer.put("pwd_error_retry_seconds", 0);
            return answer;
        }
        token = "tk-" + UUID.randomUUID();
        JSONObject userinfo = new JSONObject(true);
        for (String key : new String[]{"userid", "phone", "username", "headimageurl",
                "video_client_id", "video_client_token"}) {
            userinfo.put(key, account.getString(key));
        }
        userinfo.put("headimageurl", absolute(account.getString("headimageurl")));
        userinfo.put("token", token);
        JSONObject answer = result(OK);
        answer.put("userinfo", userinfo);
        answer.put("watchs", watchItems());
        return answer;
    }

    // POST /user/logout: token
    private JSONObject logout(Map<String, String> params) {
        if (!authorized(params, true)) {
            return result(TOKEN_EXPIRED);
        }
        token = null;
        return result(OK);
    }

    // GET /watch/getwatchlist: support_private_chat
    private JSONObject watchList(Map<String, String> params) {
        if (!authorized(params, false)) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject answer = result(OK);
        answer.put("list", watchItems());
        // watches whose data the account keeps, offered when changing to a new watch
        answer.put("backuplist", account.getJSONArray("backups"));
        answer.put("server_time", System.currentTimeMillis() / 1000);
        return answer;
    }

    // GET /msg/getunreadmsg: the notification messages of every bound watch that the account has
    // not fetched yet, newest first; each is answered once
    private JSONObject unreadMsg(Map<String, String> params) {
        if (!authorized(params, false)) {
            return result(TOKEN_EXPIRED);
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < watches.size(); i++) {
            JSONObject watch = watches.getJSONObject(i);
            JSONArray messages = watch.getJSONArray("messages");
            for (int j = 0; messages != null && j < messages.size(); j++) {
                if (!fetchedMsgs.add(watch.getString("watchid") + "/" + messages.getJSONObject(j).getString("id"))) {
                    continue;
                }
                JSONObject item = new JSONObject(true);
                item.putAll(messages.getJSONObject(j));
                item.put("watchid", watch.getString("watchid"));
                list.add(item);
            }
        }
        list.sort(Comparator.comparing((Object o) -> ((JSONObject) o).getString("id")).reversed());
        JSONObject answer = result(OK);
        answer.put("list", list);
        return answer;
    }

    // GET /chat/getgrouplist: token. The groups the account is a member of.
    private JSONObject groupList(Map<String, String> params) {
        if (!authorized(params, true)) {
            return result(TOKEN_EXPIRED);
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (!isMember(group)) {
                continue;
            }
            JSONObject item = new JSONObject(true);
            for (String key : new String[]{"groupid", "name", "type", "creator", "watchid"}) {
                item.put(key, group.get(key));
            }
            item.put("creator_name", account.getString("userid").equals(group.getString("creator"))
                    ? account.getString("username") : "");
            JSONObject groupWatch = watch(group.getString("watchid"));
            item.put("watchname", groupWatch == null ? "" : groupWatch.getString("watchname"));
            JSONArray members = new JSONArray();
            for (Object id : group.getJSONArray("members")) {
                members.add(member((String) id));
            }
            item.put("members", members);
            list.add(item);
        }
        JSONObject answer = result(OK);
        answer.put("list", list);
        return answer;
    }

    // GET /remote/getreslist: watchid, type (1 remote camera, 2 watch album with videos, 3 remote
    // voice), fromid (-2: from the newest), count (negative: older than fromid, newest first;
    // positive: newer than fromid, oldest first)
    private JSONObject remoteResList(Map<String, String> params) {
        if (!authorized(params, false)) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject watch = watch(params.get("watchid"));
        if (watch == null) {
            return result(NOT_FOUND);
        }
        int type = Integer.parseInt(params.getOrDefault("type", "2"));
        long fromId = Long.parseLong(params.getOrDefault("fromid", "-2"));
        int count = Integer.parseInt(params.getOrDefault("count", "-20"));
        JSONArray list = new JSONArray();
        JSONArray resources = watch.getJSONArray("remote_res");
        for (int i = 0; resources != null && i < resources.size(); i++) {
            JSONObject res = resources.getJSONObject(i);
            int resType = res.getIntValue("type");
            boolean inCategory = type == 2 ? resType == 2 || resType == 4 : resType == type;
            long id = res.getLongValue("id");
            if (inCategory && (fromId < 0 || (count < 0 ? id < fromId : id > fromId))) {
                list.add(res);
            }
        }
        Comparator<Object> byId = Comparator.comparingLong(o -> ((JSONObject) o).getLongValue("id"));
        list.sort(fromId >= 0 && count > 0 ? byId : byId.reversed());
        JSONObject answer = result(OK);
        answer.put("list", new JSONArray(list.subList(0, Math.min(list.size(), Math.abs(count)))));
        return answer;
    }

    // GET /chat/getmsglist: token, groupid, last_msgid. The group's messages after last_msgid,
    // oldest first; a group the account is not in has changed under the app (10009).
    private JSONObject messageList(Map<String, String> params) {
        if (!authorized(params, true)) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject group = group(params.get("groupid"));
        if (group == null) {
            return result(DATA_CHANGED);
        }
        long after = parseLong(params.get("last_msgid"));
        JSONArray list = new JSONArray();
        JSONArray messages = group.getJSONArray("messages");
        for (int i = 0; i < messages.size(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            if (msg.getLongValue("msgid") > after) {
                JSONObject item = new JSONObject(true);
                item.putAll(msg);
                item.put("msgid", String.valueOf(msg.getLongValue("msgid")));
                item.put("sender_headimageurl", absolute(msg.getString("sender_headimageurl")));
                list.add(item);
            }
        }
        JSONObject answer = result(OK);
        answer.put("list", list);
        return answer;
    }

    // POST /chat/sendmsg: token, groupid, type, content, duration. The message is the group's
    // newest, sent by the account; its id is in the answer.
    private JSONObject sendMessage(Map<String, String> params) {
        if (!authorized(params, true)) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject group = group(params.get("groupid"));
        if (group == null) {
            return result(DATA_CHANGED);
        }
        JSONObject msg = new JSONObject(true);
        msg.put("msgid", nextMsgId());
        msg.put("sender_id", account.getString("userid"));
        msg.put("sender_name", account.getString("username"));
        msg.put("sender_headimageurl", account.getString("headimageurl"));
        msg.put("type", (int) parseLong(params.get("type")));
        msg.put("content", params.get("content"));
        msg.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        msg.put("duration", (int) parseLong(params.get("duration")));
        group.getJSONArray("messages").add(msg);
        JSONObject answer = result(OK);
        answer.put("msgid", msg.getString("msgid"));
        return answer;
    }

    /** The id of a new chat message. */
    long nextMsgId() {
        return ++lastMsgId;
    }

    /** The group with this id if the account is in it, else null. */
    JSONObject group(String groupId) {
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (group.getString("groupid").equals(groupId) && isMember(group)) {
                return group;
            }
        }
        return null;
    }

    private boolean isMember(JSONObject group) {
        return group.getJSONArray("members").contains(account.getString("userid"));
    }

    /** Adds an area's keys to the product configs, per product type (a new type gets its config). */
    void addProductConfigs(JSONObject extra) {
        for (String type : extra.keySet()) {
            JSONObject config = productConfigs.getJSONObject(type);
            if (config == null) {
                config = new JSONObject(true);
                productConfigs.put(type, config);
            }
            config.putAll(extra.getJSONObject(type));
        }
    }

    JSONObject watch(String watchId) {
        for (int i = 0; i < watches.size(); i++) {
            if (watches.getJSONObject(i).getString("watchid").equals(watchId)) {
                return watches.getJSONObject(i);
            }
        }
        return null;
    }

    /** A group member: the account (type 0) or a watch (type 1), by id. */
    private JSONObject member(String id) {
        JSONObject member = new JSONObject(true);
        member.put("id", id);
        JSONObject memberWatch = watch(id);
        if (memberWatch == null) {
            member.put("nickname", account.getString("username"));
            member.put("headimageurl", absolute(account.getString("headimageurl")));
            member.put("phone", account.getString("phone"));
            member.put("type", 0);
            member.put("video_client_id", account.getString("video_client_id"));
        } else {
            member.put("nickname", memberWatch.getString("watchname"));
            member.put("headimageurl", absolute(memberWatch.getString("headimageurl")));
            member.put("phone", memberWatch.getString("watchphone"));
            member.put("type", 1);
            member.put("product_type", memberWatch.getString("product_type"));
            member.put("video_client_id", memberWatch.containsKey("video_client_id")
                    ? memberWatch.getString("video_client_id") : "");
        }
        return member;
    }

    static long parseLong(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The bound watches as list items: every seed field but the contacts, config, Wi-Fi, messages and recordings. */
    private JSONArray watchItems() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < watches.size(); i++) {
            JSONObject item = new JSONObject(true);
            item.putAll(watches.getJSONObject(i));
            item.remove("contacts");
            item.remove("config");
            item.remove("wifis");
            item.remove("messages");
            item.remove("remote_res");
            item.put("headimageurl", absolute(item.getString("headimageurl")));
            list.add(item);
        }
        return list;
    }

    // GET /misc/GetAppProductConfig: factory_type, product_type ("app_config" for the app's own)
    private JSONObject productConfig(Map<String, String> params) {
        JSONObject config = productConfigs.getJSONObject(params.get("product_type"));
        return content(config != null ? config : new JSONObject());
    }

    /** The config answers carry their JSON as text under "content". */
    static JSONObject content(JSONObject config) {
        JSONObject answer = result(OK);
        answer.put("content", config.toJSONString());
        return answer;
    }

    // GET /misc/GetNotice: app_version; each notice's "content" is JSON text again
    private JSONObject notices(Map<String, String> params) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < notices.size(); i++) {
            JSONObject item = new JSONObject();
            item.put("content", notices.getJSONObject(i).toJSONString());
            list.add(item);
        }
        JSONObject answer = result(OK);
        answer.put("notices", list);
        return answer;
    }

    /**
     * A call that the watch must carry out: null when it may go on, else the answer. An offline
     * watch cannot take it (10023, with the watch's reason in push_result_data).
     */
    JSONObject refuseWatchCall(Map<String, String> params) {
        if (!authorized(params, false)) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject watch = watch(params.get("watchid"));
        if (watch == null) {
            return result(NOT_FOUND);
        }
        if (!watch.getBooleanValue("online")) {
            JSONObject answer = result(WATCH_FAILED);
            answer.put("push_result_data", "{\"extra_code\":1}");
            return answer;
        }
        return null;
    }

    // POST json /watch/getconfig: watchid, key_list; each stored key at the top level
    private JSONObject getConfig(Map<String, String> params) {
        if (!authorized(params, false)) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject watch = watch(params.get("watchid"));
        if (watch == null) {
            return result(NOT_FOUND);
        }
        JSONObject config = watch.getJSONObject("config");
        JSONObject answer = result(OK);
        for (Object key : JSON.parseArray(params.get("key_list"))) {
            if (config.containsKey(key)) {
                answer.put((String) key, config.get(key));
            }
        }
        return answer;
    }

    // POST json /watch/setconfig: watchid, key, data (any JSON value, kept as sent)
    private JSONObject setConfig(Map<String, String> params) {
        JSONObject refused = refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        watch(params.get("watchid")).getJSONObject("config").put(params.get("key"), JSON.parse(params.get("data")));
        return result(OK);
    }

    // GET /watch/getwifis: watchid; the networks the watch sees, as {ssid, mac}
    private JSONObject wifiList(Map<String, String> params) {
        JSONObject refused = refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONObject answer = result(OK);
        answer.put("list", watch(params.get("watchid")).getJSONArray("wifis"));
        return answer;
    }

    // POST /watch/setwifi: watchid, enable, and when enable is 1 ssid, pwd, mac, type. Kept as the
    // "setwifi" config; turning it off keeps the network.
    private JSONObject setWifi(Map<String, String> params) {
        JSONObject refused = refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONObject wifi = watch(params.get("watchid")).getJSONObject("config").getJSONObject("setwifi");
        wifi.put("enable", Integer.parseInt(params.get("enable")));
        if ("1".equals(params.get("enable"))) {
            wifi.put("type", Integer.parseInt(params.get("type")));
            for (String key : new String[]{"ssid", "pwd", "mac"}) {
                wifi.put(key, params.get(key));
            }
        }
        return result(OK);
    }

    // POST /watch/timingswitch: watchid, onenable, ontime, offenable, offtime (seconds). Kept as
    // the "timingswitch" config, a JSON text as the app caches it.
    private JSONObject timingSwitch(Map<String, String> params) {
        JSONObject refused = refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONObject timing = new JSONObject(true);
        for (String key : new String[]{"onenable", "ontime", "offenable", "offtime"}) {
            timing.put(key, Long.parseLong(params.get(key)));
        }
        watch(params.get("watchid")).getJSONObject("config").put("timingswitch", timing.toJSONString());
        return result(OK);
    }
}
