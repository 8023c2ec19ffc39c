package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Stand-in server, Stat area: what each child said to the watch's voice assistant and its
 * answers (get_chat_list, paged by chat id), and each watch's report (getreport: sport figures,
 * speech figures). Seeded from stat.json, which also gives the product configs their stat keys.
 */
final class StatRoutes {
    private final StandInServer server;
    /** Chats by watch id, oldest first. */
    private final JSONObject chats;
    private final JSONObject reports;

    private StatRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.chats = seed.getJSONObject("chats");
        this.reports = seed.getJSONObject("reports");
        server.addProductConfigs(seed.getJSONObject("product_configs"));
    }

    static void register(StandInServer server) {
        StatRoutes routes;
        try {
            routes = new StatRoutes(server, StandInServer.readJson("stat.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.route("/watch/get_chat_list", routes::chatList);
        server.route("/watch/getreport", routes::report);
    }

    // GET /watch/get_chat_list: watchid, chat_id, count, chat_time (optional). A negative count
    // asks for that many chats before chat_id (chat_id not above 0: the newest), a positive one for
    // that many after it; either way oldest first.
    private JSONObject chatList(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONArray all = chats.getJSONArray(params.get("watchid"));
        if (all == null) {
            all = new JSONArray();
        }
        long chatId = StandInServer.parseLong(params.get("chat_id"));
        long count = StandInServer.parseLong(params.get("count"));
        JSONArray list = new JSONArray();
        if (count < 0) {
            int end = all.size();
            if (chatId > 0) {
                end = 0;
                while (end < all.size() && all.getJSONObject(end).getLongValue("chat_id") < chatId) {
                    end++;
                }
            }
            for (int i = (int) Math.max(0, end + count); i < end; i++) {
                list.add(all.get(i));
            }
        } else {
            for (int i = 0; i < all.size() && list.size() < count; i++) {
                if (all.getJSONObject(i).getLongValue("chat_id") > chatId) {
                    list.add(all.get(i));
                }
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("chat_list", list);
        return answer;
    }

    // GET /watch/getreport: watchid, sport_data_only ("true" leaves the speech part out)
    private JSONObject report(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject report = reports.getJSONObject(params.get("watchid"));
        if (server.watch(params.get("watchid")) == null || report == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("sport", report.getJSONObject("sport"));
        if (!"true".equals(params.get("sport_data_only"))) {
            answer.put("speech", report.getJSONObject("speech"));
        }
        return answer;
    }
}
