package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Msg area's endpoints: bind requests (people asking the admin to bind a watch), the short
 * messages each watch received, message deletion, and the message-notification switches of the
 * product config and the watches; seeded from msgs.json and changed by the requests.
 */
final class MsgRoutes {
    /** A bind request that is no longer waiting for the admin. */
    static final int ALREADY_HANDLED = 10010;

    /** Short messages listed per pull. */
    static final int SMS_PAGE = 200;

    private final StandInServer server;
    private final JSONArray bindRequests;
    /** Per watch id, its short messages, oldest first. */
    private final Map<String, JSONArray> sms = new HashMap<>();

    private MsgRoutes(StandInServer server) {
        this.server = server;
        JSONObject seed;
        try {
            seed = StandInServer.readJson("msgs.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.bindRequests = seed.getJSONArray("bind_requests");
        // the carrier's daily reports come first (older), then the listed messages
        JSONObject reports = seed.getJSONObject("sms_daily_reports");
        for (String watchId : reports.keySet()) {
            JSONArray list = new JSONArray();
            Calendar time = Calendar.getInstance();
            time.set(2026, Calendar.DECEMBER, 1, 0, 0, 0);
            for (int i = 0; i < reports.getIntValue(watchId); i++) {
                JSONObject item = new JSONObject(true);
                item.put("id", String.valueOf(1000 + i));
                item.put("msg", "收到来自10086的短信：report");
                item.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time.getTime()));
                item.put("data", "Daily report " + (i + 1));
                item.put("data2", "");
                item.put("is_read", 1);
                list.add(item);
                time.add(Calendar.MINUTE, 1);
            }
            sms.put(watchId, list);
        }
        JSONObject listed = seed.getJSONObject("sms");
        for (String watchId : listed.keySet()) {
            JSONArray list = sms.get(watchId);
            if (list == null) {
                list = new JSONArray();
                sms.put(watchId, list);
            }
            list.addAll(listed.getJSONArray(watchId));
        }
        // the product configs get the notification switches; the watches their states
        server.addProductConfigs(seed.getJSONObject("product_configs"));
        JSONObject notify = seed.getJSONObject("app_msg_notify");
        for (String watchId : notify.keySet()) {
            server.watch(watchId).getJSONObject("config").put("app_msg_notify", notify.getJSONObject(watchId).clone());
        }
    }

    static void register(StandInServer server) {
        MsgRoutes routes = new MsgRoutes(server);
        server.route("/watch/getbindrequests", routes::bindRequests);
        server.route("/watch/handlebindrequest", routes::handleBindRequest);
        server.route("/watch/deletebindrequests", routes::deleteBindRequests);
        server.route("/msg/getsmslist", routes::smsList);
        server.route("/msg/deletemsg", routes::deleteMsg);
    }

    // GET /msg/getsmslist: token, watchid, after_id. Up to SMS_PAGE short messages newer than
    // after_id, oldest first; has_more_data when more wait.
    private JSONObject smsList(java.util.Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        long afterId = StandInServer.parseLong(params.get("after_id"));
        JSONArray all = sms.containsKey(params.get("watchid")) ? sms.get(params.get("watchid")) : new JSONArray();
        JSONArray list = new JSONArray();
        boolean more = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getLongValue("id") > afterId) {
                if (list.size() == SMS_PAGE) {
                    more = true;
                    break;
                }
                list.add(all.getJSONObject(i).clone());
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", list);
        answer.put("has_more_data", more);
        return answer;
    }

    // POST /msg/deletemsg: token, watchid, ids (comma separated). Drops those notification
    // messages and short messages of the watch; unknown ids are skipped.
    private JSONObject deleteMsg(java.util.Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        String ids = params.get("ids");
        if (watch == null || ids == null || ids.trim().isEmpty()) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        List<String> idList = Arrays.asList(ids.split(","));
        for (JSONArray list : new JSONArray[]{watch.getJSONArray("messages"), sms.get(params.get("watchid"))}) {
            for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
                if (idList.contains(list.getJSONObject(i).getString("id"))) {
                    list.remove(i);
                }
            }
        }
        return StandInServer.result(StandInServer.OK);
    }

    // GET /watch/getbindrequests: token. The bind requests of the account's watches, oldest first.
    private JSONObject bindRequests(java.util.Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < bindRequests.size(); i++) {
            if (server.watch(bindRequests.getJSONObject(i).getString("watchid")) != null) {
                list.add(bindRequests.getJSONObject(i).clone());
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", list);
        return answer;
    }

    // POST /watch/handlebindrequest: token, id, bind_state (1 accept, 2 reject). Only a waiting
    // request can be handled; it is read from then on.
    private JSONObject handleBindRequest(java.util.Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject request = find(StandInServer.parseLong(params.get("id")));
        long state = StandInServer.parseLong(params.get("bind_state"));
        if (request == null || (state != 1 && state != 2)) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        if (request.getIntValue("bind_state") != 0) {
            return StandInServer.result(ALREADY_HANDLED);
        }
        request.put("bind_state", (int) state);
        request.put("state", 1);
        return StandInServer.result(StandInServer.OK);
    }

    // POST /watch/deletebindrequests: token, ids (comma separated). Unknown ids are skipped.
    private JSONObject deleteBindRequests(java.util.Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String ids = params.get("ids");
        if (ids == null || ids.trim().isEmpty()) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        List<String> idList = Arrays.asList(ids.split(","));
        for (int i = bindRequests.size() - 1; i >= 0; i--) {
            if (idList.contains(bindRequests.getJSONObject(i).getString("id"))) {
                bindRequests.remove(i);
            }
        }
        return StandInServer.result(StandInServer.OK);
    }

    private JSONObject find(long id) {
        for (int i = 0; i < bindRequests.size(); i++) {
            if (bindRequests.getJSONObject(i).getLongValue("id") == id) {
                return bindRequests.getJSONObject(i);
            }
        }
        return null;
    }
}
