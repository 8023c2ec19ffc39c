/*
 * Stand-in endpoints of the watch management area: editing a bound watch's child profile,
 * checking a bind code and binding the watch it names. Bindable watches come from watchmgr.json
 * beside this file: one without an administrator (the check answers its watch phone) and one
 * whose administrator must agree (the check answers the administrator's phone).
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Map;

final class WatchManagerRoutes {

    // result codes of the bind check, as CaptureActivity tests them
    static final int BIND_WITH_WATCH_PHONE = 31800;
    static final int BIND_ALREADY_BOUND = 31801;
    static final int BIND_WITH_ADMIN_PHONE = 31802;
    static final int BIND_CODE_INVALID = 31804;
    // only the administrator edits the child's profile
    static final int NOT_ADMIN = 10007;

    private final StandInServer server;
    private final JSONObject bindCodes;
    /** Per watch id, the users bound to it; the account's user is among them. */
    private final JSONObject bindUsers;
    /** Per watch id, the feature switches of that one watch (its profile rows, reset, firmware). */
    private final JSONObject watchConfigs;

    private WatchManagerRoutes(StandInServer server) {
        this.server = server;
        try {
            JSONObject data = StandInServer.readJson("watchmgr.json");
            this.bindCodes = data.getJSONObject("bind_codes");
            this.bindUsers = data.getJSONObject("bind_users");
            this.watchConfigs = data.getJSONObject("watch_configs");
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
        JSONObject watch = new JSONObject(true);
        watch.putAll(bindable);
        String adminPhone = (String) watch.remove("adminphone");
        watch.put("is_admin", adminPhone == null || adminPhone.isEmpty());
        if (params.get("watchphone") != null && !params.get("watchphone").isEmpty()) {
            watch.put("watchphone", params.get("watchphone"));
        }
        if (params.get("nickname") != null && !params.get("nickname").isEmpty()) {
            watch.put("watchname", params.get("nickname"));
        }
        watch.put("relation", params.get("relation"));
        watch.put("time", System.currentTimeMillis() / 1000);
        watch.put("contacts", new JSONArray());
        watch.put("config", new JSONObject());
        watch.put("wifis", new JSONArray());
        watch.put("messages", new JSONArray());
        watch.put("remote_res", new JSONArray());
        watches().add(watch);
        JSONArray users = new JSONArray();
        JSONObject me = new JSONObject(true);
        me.put("id", server.account.getString("userid"));
        me.put("type", 0);
        me.put("phone", server.account.getString("phone"));
        me.put("name", server.account.getString("username"));
        me.put("headimageurl", "");
        me.put("relation", params.get("relation"));
        users.add(me);
        bindUsers.put(watch.getString("watchid"), users);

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
                watches().remove(watch);
                break;
            case 1:
                users.remove(bindUser(users, userId));
                if (self) {
                    watches().remove(watch);
                }
                break;
            case 2:
                users.clear();
                watches().remove(watch);
                break;
            case 3:
                users.remove(bindUser(users, me));
                watches().remove(watch);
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

    private static JSONObject bindUser(JSONArray users, String userId) {
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("id").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The server's bound watches; it offers no accessor, and a bind adds one. */
    private JSONArray watches() {
        try {
            Field field = StandInServer.class.getDeclaredField("watches");
            field.setAccessible(true);
            return (JSONArray) field.get(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
