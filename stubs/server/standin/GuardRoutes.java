package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Stand-in server, Guard area: the school guard's settings of each watch (on/off, time, home and
 * school sites, home Wi-Fi) and its records, seeded from guard.json and changed by the requests.
 */
final class GuardRoutes {
    private final StandInServer server;
    /** Guard settings by watch id; a bound watch without an entry has nothing set and guard off. */
    private final JSONObject guards;
    private final JSONObject records;

    private GuardRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.guards = seed.getJSONObject("guards");
        this.records = seed.getJSONObject("records");
    }

    static void register(StandInServer server) {
        JSONObject seed;
        try {
            seed = StandInServer.readJson("guard.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        GuardRoutes routes = new GuardRoutes(server, seed);
        server.route("/guard/getguardinfo", routes::guardInfo);
        server.route("/guard/getguardrecords", routes::guardRecords);
        server.route("/guard/setguardinfo", routes::setGuardInfo);
    }

    private JSONObject guardOf(String watchId) {
        JSONObject guard = guards.getJSONObject(watchId);
        if (guard == null) {
            guard = new JSONObject(true);
            guard.put("enable", false);
            guards.put(watchId, guard);
        }
        return guard;
    }

    // GET /guard/getguardinfo: watchid
    private JSONObject guardInfo(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("guard", guardOf(params.get("watchid")));
        return answer;
    }

    // GET /guard/getguardrecords: watchid; newest first
    private JSONObject guardRecords(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONArray list = records.getJSONArray(params.get("watchid"));
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", list != null ? list : new JSONArray());
        return answer;
    }

    // POST json /guard/setguardinfo: watchid, key ("enable", "time", "home_sites", "school_sites",
    // "homewifi"), data; the watch must take it. Answers the whole guard as saved.
    private JSONObject setGuardInfo(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        String key = params.get("key");
        String data = params.get("data");
        if (key == null || data == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject guard = guardOf(params.get("watchid"));
        if ("enable".equals(key)) {
            guard.put("enable", Boolean.parseBoolean(data));
        } else {
            guard.put(key, JSON.parseObject(data));
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("guard", guard);
        return answer;
    }
}
