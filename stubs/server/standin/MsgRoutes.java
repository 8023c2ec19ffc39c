package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/**
 * The Msg area's endpoints: bind requests (people asking the admin to bind a watch), seeded from
 * msgs.json and changed by the requests.
 */
final class MsgRoutes {
    /** A bind request that is no longer waiting for the admin. */
    static final int ALREADY_HANDLED = 10010;

    private final StandInServer server;
    private final JSONArray bindRequests;

    private MsgRoutes(StandInServer server) {
        this.server = server;
        try {
            this.bindRequests = StandInServer.readJson("msgs.json").getJSONArray("bind_requests");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void register(StandInServer server) {
        MsgRoutes routes = new MsgRoutes(server);
        server.route("/watch/getbindrequests", routes::bindRequests);
        server.route("/watch/handlebindrequest", routes::handleBindRequest);
        server.route("/watch/deletebindrequests", routes::deleteBindRequests);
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
