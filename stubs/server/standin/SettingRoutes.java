/*
 * The stand-in server's endpoints of the settings and account area: the app's newest version in
 * the start-up config and its download, feedback, the account's name and head image, and the
 * account's deletion. The newest version is seeded from settings.json beside this file.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;

final class SettingRoutes {
    /** The account still has watches bound: it cannot be deleted. */
    static final int WATCHES_BOUND = 19001;
    /** A required parameter is missing or empty. */
    static final int BAD_PARAMS = 10010;

    private final StandInServer server;
    private final JSONObject settings;
    private final JSONArray seedWatchIds = new JSONArray();
    /** Feedback texts in the order they came. */
    private final JSONArray feedback = new JSONArray();

    private SettingRoutes(StandInServer server) {
        this.server = server;
        try {
            settings = StandInServer.readJson("settings.json");
            JSONArray watches = StandInServer.readJson("seed.json").getJSONArray("watches");
            for (int i = 0; i < watches.size(); i++) {
                seedWatchIds.add(watches.getJSONObject(i).getString("watchid"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void register(StandInServer server) {
        SettingRoutes routes = new SettingRoutes(server);
        server.route("/misc/getappconfig", routes::appConfig);
        server.route(routes.settings.getJSONObject("app_version").getString("url").toLowerCase(),
                params -> {
                    JSONObject answer = StandInServer.result(StandInServer.OK);
                    answer.put("apk", routes.settings.getString("apk"));
                    return answer;
                });
        server.route("/misc/feedback", routes::feedback);
        server.route("/user/editinfo", routes::editInfo);
        server.route("/user/destroyaccount", routes::destroyAccount);
    }

    // GET /misc/getappconfig: platform. No alert; the newest app version with its download URL.
    private JSONObject appConfig(Map<String, String> params) {
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("upgrade_alert", 0);
        JSONObject version = new JSONObject(true);
        version.putAll(settings.getJSONObject("app_version"));
        version.put("url", server.absolute(version.getString("url")));
        answer.put("app_version", version);
        return answer;
    }

    // POST /misc/feedback: token, content, app_version, phone_model
    private JSONObject feedback(Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String content = params.get("content");
        if (content == null || content.trim().isEmpty()) {
            return StandInServer.result(BAD_PARAMS);
        }
        feedback.add(content);
        return StandInServer.result(StandInServer.OK);
    }

    // POST /user/editinfo: username, headimageurl (both sent each time). The next login's user
    // info carries them.
    private JSONObject editInfo(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String name = params.get("username");
        if (name == null || name.trim().isEmpty()) {
            return StandInServer.result(BAD_PARAMS);
        }
        server.account.put("username", name);
        String headImage = params.get("headimageurl");
        if (headImage != null) {
            server.account.put("headimageurl", headImage);
        }
        return StandInServer.result(StandInServer.OK);
    }

    // POST /user/destroyaccount: token. Refused while any watch is bound to the account; a
    // deleted account's password no longer matches anything, so it cannot log in.
    private JSONObject destroyAccount(Map<String, String> params) {
        if (!server.authorized(params, true)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        for (int i = 0; i < seedWatchIds.size(); i++) {
            if (server.watch(seedWatchIds.getString(i)) != null) {
                return StandInServer.result(WATCHES_BOUND);
            }
        }
        server.account.put("password", UUID.randomUUID().toString());
        return StandInServer.result(StandInServer.OK);
    }
}
