/*
 * Stand-in endpoints of the watch management area: editing a bound watch's child profile,
 * checking a bind code and binding the watch it names, changing a bound or backed-up watch for
 * the watch of a bind code (its data moves over). Bindable watches come from watchmgr.json
 * beside this file: one without an administrator (the check answers its watch phone) and one
 * whose administrator must agree (the check answers the administrator's phone). The number of
 * the SIM card in each bound watch, as the carrier tells it, becomes its phone on request.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

final class WatchManagerRoutes {

    // result codes of the bind check, as CaptureActivity tests them
    static final int BIND_WITH_WATCH_PHONE = 31800;
    static final int BIND_ALREADY_BOUND = 31801;
    static final int BIND_WITH_ADMIN_PHONE = 31802;
    static final int BIND_CODE_INVALID = 31804;
    // only the administrator edits the child's profile
    static final int NOT_ADMIN = 10007;
    // result codes of a watch change, as WatchChangeResultActivity tells them apart
    static final int CHANGE_NEEDS_ADMIN = 10020;
    static final int CHANGE_BOUND_TO_OTHER = 18001;
    static final int CHANGE_BOUND_ALREADY = 18011;
    static final int CHANGE_OLD_WATCH_GONE = 18012;
    static final int CHANGE_NOT_REQUESTED = 31803;

    private final StandInServer server;
    private final JSONObject bindCodes;
    /** Per watch id, the users bound to it; the account's user is among them. */
    private final JSONObject bindUsers;
    /** Per watch id, the feature switches of that one watch (its profile rows, reset, firmware). */
    private final JSONObject watchConfigs;
    /** Per watch id, the number of the SIM card in that watch. */
    private final JSONObject simPhones;
    /** Accepted watch changes waiting for their data transfer: bind code to the old watch id. */
    private final Map<String, String> pendingChanges = new HashMap<>();

    private WatchManagerRoutes(StandInServer server) {
        this.server = server;
        try {
            JSONObject data = StandInServer.readJson("watchmgr.json");
            this.bindCodes = data.getJSONObject("bind_codes");
            this.bindUsers = data.getJSONObject("bind_users");
            this.watchConfigs = data.getJSONObject("watch_configs");
            this.simPhones = data.getJSONObject("sim_phones");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void register(StandInServer server) {
        WatchManagerRoutes routes = new WatchManagerRoutes(server);
        server.route("/watch/editinfo", routes::editInfo);
        server.route("/watch/checkwatch", routes::checkWatch);
        server.route("/watch/watchbind", routes::bindWatch);
        server.route("/watch/getwatchbind", routes::bindList);
        server.route("/watch/unbind", routes::unbind);
        server.route("/watch/watchoperation", routes::watchOperation);
        server.route("/watch/watchchange", routes::watchChange);
        server.route("/watch/watchdatatransfer", routes::watchDataTransfer);
        server.route("/watch/updatewatchphone", routes::updateWatchPhone);
        // the server's own answer is an empty config for every watch; this one adds the switches
        // of the watches watchmgr.json names
        server.route("/watch/getwatchconfigcustomize", routes::watchConfig);
    }

    // POST /watch/editinfo: watchid, watchname, sex, headimageurl, height, weight, watchphone,
    // short_phone, second_phone, relation, birth, grade, class_no
    private JSONObject editInfo(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        if (!watch.getBooleanValue("is_admin")) {
            return StandInServer.result(NOT_ADMIN);
        }
        String[][] fields = {{"watchname", "watchname"}, {"headimageurl", "headimageurl"}, {"height", "height"},
                {"weight", "weight"}, {"watchphone", "watchphone"}, {"short_phone", "short_phone"},
                {"second_phone", "second_phone"}, {"relation", "relation"}, {"birth", "birth"},
                {"class_no", "class_no"}};
        for (String[] field : fields) {
            if (params.containsKey(field[0])) {
                watch.put(field[1], params.get(field[0]));
            }
        }
        if (params.containsKey("sex")) {
            watch.put("sex", (int) StandInServer.parseLong(params.get("sex")));
        }
        if (params.containsKey("grade")) {
            watch.put("grade", (int) StandInServer.parseLong(params.get("grade")));
        }
        return StandInServer.result(StandInServer.OK);
    }

    // POST /watch/UpdateWatchPhone: watchid. The number of the watch's SIM card becomes its phone,
    // so the watch list carries it.
    private JSONObject updateWatchPhone(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        String simPhone = simPhones.getString(params.get("watchid"));
        if (watch == null || simPhone == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        watch.put("watchphone", simPhone);
        return StandInServer.result(StandInServer.OK);
    }

    // POST /watch/checkwatch: bindcode. 31800 with the watch phone when the watch has no
    // administrator yet, 31802 with the administrator's phone when one must agree.
    private JSONObject checkWatch(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject bindable = bindCodes.getJSONObject(params.get("bindcode"));
        if (bindable == null) {
            return StandInServer.result(BIND_CODE_INVALID);
        }
        if (server.watch(bindable.getString("watchid")) != null) {
            return StandInServer.result(BIND_ALREADY_BOUND);
        }
        String adminPhone = bindable.getString("adminphone");
        if (adminPhone == null || adminPhone.isEmpty()) {
            JSONObject answer = StandInServer.result(BIND_WITH_WATCH_PHONE);
            answer.put("watchphone", bindable.getString("watchphone"));
            return answer;
        }
        JSONObject answer = StandInServer.result(BIND_WITH_ADMIN_PHONE);
        answer.put("adminphone", adminPhone);
        return answer;
    }

    // POST /watch/watchbind: bindcode, watchphone (optional), nickname, relation. The watch joins
    // the account's list; its first binder becomes its administrator.
    private JSONObject bindWatch(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject bindable = bindCodes.getJSONObject(params.get("bindcode"));
        if (bindable == null) {
            return StandInServer.result(BIND_CODE_INVALID);
        }
        if (server.watch(bindable.getString("watchid")) != null) {
            return StandInServer.result(BIND_ALREADY_BOUND);
        }
        JSONObject watch = newWatch(bindable, params.get("relation"));
        if (params.get("watchphone") != null && !params.get("watchphone").isEmpty()) {
            watch.put("watchphone", params.get("watchphone"));
        }
        if (params.get("nickname") != null && !params.get("nickname").isEmpty()) {
            watch.put("watchname", params.get("nickname"));
        }

        JSONObject item = new JSONObject(true);
        item.putAll(watch);
        for (String key : new String[]{"contacts", "config", "wifis", "messages", "remote_res"}) {
            item.remove(key);
        }
        item.put("headimageurl", server.absolute(item.getString("headimageurl")));
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("watchinfo", item);
        return answer;
    }

    // GET /watch/getwatchbind: watchid, type, phone_format. The users bound to a watch of the account.
    private JSONObject bindList(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONArray users = bindUsers.getJSONArray(params.get("watchid"));
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", users != null ? users : new JSONArray());
        return answer;
    }

    // POST /watch/unbind: watchid, type, userid (is_wait_confirm with type 3).
    // 0: the administrator hands the role to userid and leaves; 1: the administrator unbinds
    // userid (or anybody unbinds themself); 2: the administrator unbinds everybody; 3: a user
    // asks the administrator to let them go (answered at once here); 4: the administrator hands
    // the role to userid and stays.
    private JSONObject unbind(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        String me = server.account.getString("userid");
        String userId = params.get("userid");
        int type = (int) StandInServer.parseLong(params.get("type"));
        JSONArray users = bindUsers.getJSONArray(watch.getString("watchid"));
        if (users == null) {
            users = new JSONArray();
        }
        boolean admin = watch.getBooleanValue("is_admin");
        boolean self = me.equals(userId);
        if (!admin && !(type == 3 || (type == 1 && self))) {
            return StandInServer.result(NOT_ADMIN);
        }
        if ((type == 0 || type == 1 || type == 4) && bindUser(users, userId) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        if ((type == 0 || type == 4) && self) {
            return StandInServer.result(NOT_ADMIN);
        }
        switch (type) {
            case 0:
                users.remove(bindUser(users, me));
                server.watches.remove(watch);
                break;
            case 1:
                users.remove(bindUser(users, userId));
                if (self) {
                    server.watches.remove(watch);
                }
                break;
            case 2:
                users.clear();
                server.watches.remove(watch);
                break;
            case 3:
                users.remove(bindUser(users, me));
                server.watches.remove(watch);
                break;
            case 4:
                watch.put("is_admin", false);
                break;
            default:
                return StandInServer.result(StandInServer.NOT_FOUND);
        }
        return StandInServer.result(StandInServer.OK);
    }

    // GET /watch/GetWatchConfigCustomize: factory, product, watchid
    private JSONObject watchConfig(Map<String, String> params) {
        JSONObject config = watchConfigs.getJSONObject(params.get("watchid"));
        return StandInServer.content(config != null ? config : new JSONObject());
    }

    // POST /watch/watchoperation: watchid, type (3 factory reset), userid. The administrator's
    // command goes to the watch: an offline watch does not take it (10023).
    private JSONObject watchOperation(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (!watch.getBooleanValue("is_admin")) {
            return StandInServer.result(NOT_ADMIN);
        }
        if (StandInServer.parseLong(params.get("type")) != 3) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        // the watch wipes its own data; the server keeps the binding
        watch.put("factory_reset_time", System.currentTimeMillis() / 1000);
        return StandInServer.result(StandInServer.OK);
    }

    /** The watch of a bind code joins the account's list, the account's user bound to it. */
    private JSONObject newWatch(JSONObject bindable, String relation) {
        JSONObject watch = new JSONObject(true);
        watch.putAll(bindable);
        String adminPhone = (String) watch.remove("adminphone");
        watch.put("is_admin", adminPhone == null || adminPhone.isEmpty());
        watch.put("relation", relation);
        watch.put("time", System.currentTimeMillis() / 1000);
        watch.put("contacts", new JSONArray());
        watch.put("config", new JSONObject());
        watch.put("wifis", new JSONArray());
        watch.put("messages", new JSONArray());
        watch.put("remote_res", new JSONArray());
        server.watches.add(watch);
        JSONArray users = new JSONArray();
        JSONObject me = new JSONObject(true);
        me.put("id", server.account.getString("userid"));
        me.put("type", 0);
        me.put("phone", server.account.getString("phone"));
        me.put("name", server.account.getString("username"));
        me.put("headimageurl", "");
        me.put("relation", relation);
        users.add(me);
        bindUsers.put(watch.getString("watchid"), users);
        return watch;
    }

    // POST /watch/watchchange: watchid (the old watch), bindcode (the new one), type (2: the old
    // watch is bound now and only its administrator may change it; 1: a backup of the account).
    private JSONObject watchChange(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject bindable = bindCodes.getJSONObject(params.get("bindcode"));
        if (bindable == null) {
            return StandInServer.result(BIND_CODE_INVALID);
        }
        if (server.watch(bindable.getString("watchid")) != null) {
            return StandInServer.result(CHANGE_BOUND_ALREADY);
        }
        String adminPhone = bindable.getString("adminphone");
        if (adminPhone != null && !adminPhone.isEmpty()) {
            return StandInServer.result(CHANGE_BOUND_TO_OTHER);
        }
        JSONObject old = oldWatch(params);
        if (old == null) {
            return StandInServer.result(CHANGE_OLD_WATCH_GONE);
        }
        if (old.containsKey("is_admin") && !old.getBooleanValue("is_admin")) {
            return StandInServer.result(CHANGE_NEEDS_ADMIN);
        }
        pendingChanges.put(params.get("bindcode"), params.get("watchid"));
        return StandInServer.result(StandInServer.OK);
    }

    // POST /watch/watchdatatransfer: watchid, bindcode, type, after an accepted watchchange. The
    // new watch takes the old one's name, head image and contacts; the old one leaves the account.
    private JSONObject watchDataTransfer(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String bindCode = params.get("bindcode");
        JSONObject old = oldWatch(params);
        if (old == null || !params.get("watchid").equals(pendingChanges.remove(bindCode))) {
            return StandInServer.result(CHANGE_NOT_REQUESTED);
        }
        JSONObject watch = newWatch(bindCodes.getJSONObject(bindCode), old.getString("relation"));
        watch.put("watchname", old.containsKey("watchname") ? old.getString("watchname") : old.getString("nick_name"));
        watch.put("headimageurl", old.containsKey("headimageurl") ? old.getString("headimageurl") : old.getString("headimgurl"));
        if (old.containsKey("contacts")) {
            watch.put("contacts", old.getJSONArray("contacts"));
            server.watches.remove(old);
            bindUsers.remove(old.getString("watchid"));
        } else {
            server.account.getJSONArray("backups").remove(old);
        }
        return StandInServer.result(StandInServer.OK);
    }

    /** The watch a change starts from: bound now (type 2) or a backup of the account (type 1). */
    private JSONObject oldWatch(Map<String, String> params) {
        String watchId = params.get("watchid");
        if ("2".equals(params.get("type"))) {
            return server.watch(watchId);
        }
        JSONArray backups = server.account.getJSONArray("backups");
        for (int i = 0; backups != null && i < backups.size(); i++) {
            if (backups.getJSONObject(i).getString("watchid").equals(watchId)) {
                return backups.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject bindUser(JSONArray users, String userId) {
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("id").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
