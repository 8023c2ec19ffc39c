/*
 * Stand-in for the watch backend server. The real backend commands the children's watches and
 * cannot be had here, so this small program on the JDK's com.sun.net.httpserver answers the
 * endpoints the app's models call, in the JSON shape their parsing reads ({"result":10000,...}).
 * It listens on 127.0.0.1 only and keeps its state in memory, seeded from seed.json beside this
 * file (one account, two watches bound to it, their contacts). Requests are routed by URL path
 * only: the models keep their own hosts, and RequestClient's base-URL setting sends them here.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class StandInServer {

    // result codes the models test
    static final int OK = 10000;
    static final int TOKEN_EXPIRED = 10002;
    static final int WRONG_PASSWORD = 10011;
    static final int NOT_FOUND = 404;

    private final HttpServer http;
    private final JSONObject account;
    private final JSONArray watches;
    /** Issued at login, dropped at logout; null while nobody is logged in. */
    private String token;
    private final Map<String, Function<Map<String, String>, JSONObject>> routes = new HashMap<>();

    private StandInServer(HttpServer http, JSONObject seed) {
        this.http = http;
        this.account = seed.getJSONObject("account");
        this.watches = seed.getJSONArray("watches");
        // paths are matched in lower case
        routes.put("/user/login", this::login);
        routes.put("/user/logout", this::logout);
        routes.put("/watch/getwatchlist", this::watchList);
        routes.put("/watch/getcurrentstate", this::currentState);
    }

    public static StandInServer start(int port) {
        try {
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StandInServer server = new StandInServer(http, readSeed());
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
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

    private static JSONObject readSeed() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("standin/seed.json is not on the class path");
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

    private static JSONObject result(int code) {
        JSONObject answer = new JSONObject(true);
        answer.put("result", code);
        return answer;
    }

    /**
     * A call that carries a token must carry the one issued at the last login. A call whose model
     * sends none (its params replace the token map) is answered while somebody is logged in.
     */
    private boolean authorized(Map<String, String> params, boolean tokenRequired) {
        String sent = params.get("token");
        if (sent == null) {
            return !tokenRequired && token != null;
        }
        return sent.equals(token);
    }

    /** Seed paths such as "/files/head.png" become URLs on this server. */
    private String absolute(String url) {
        return url != null && url.startsWith("/") ? baseUrl() + url : url;
    }

    // GET /watch/getcurrentstate: watchid, pulltype (0 asks the watch to locate now, -1 polls), nodata.
    // No watch can be asked here, so both answer the watch's last known state.
    private JSONObject currentState(Map<String, String> params) {
        if (!authorized(params, false)) {
            return result(TOKEN_EXPIRED);
        }
        JSONObject watch = findWatch(params.get("watchid"));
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

    private JSONObject findWatch(String watchId) {
        for (int i = 0; i < watches.size(); i++) {
            if (watches.getJSONObject(i).getString("watchid").equals(watchId)) {
                return watches.getJSONObject(i);
            }
        }
        return null;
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
        answer.put("server_time", System.currentTimeMillis() / 1000);
        return answer;
    }

    /** The bound watches as list items: every seed field but the contacts. */
    private JSONArray watchItems() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < watches.size(); i++) {
            JSONObject item = new JSONObject(true);
            item.putAll(watches.getJSONObject(i));
            item.remove("contacts");
            item.put("headimageurl", absolute(item.getString("headimageurl")));
            list.add(item);
        }
        return list;
    }
}
