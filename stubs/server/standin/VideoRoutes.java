/*
 * The stand-in server's video call endpoint: the account's video service (IM) account and its
 * token, which the app logs in to the video service with. Each user and watch has one video
 * account, seeded in video.json beside this file; the watches' accounts show in the chat group
 * members, the account's once it has asked for a token. video.json also gives the product
 * configs their video call switch and maximum call length.
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;

public final class VideoRoutes {

    private final StandInServer server;
    private final JSONObject videoAccounts;

    private VideoRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.videoAccounts = seed.getJSONObject("video_accounts");
        for (String id : videoAccounts.keySet()) {
            JSONObject watch = server.watch(id);
            if (watch != null) {
                watch.put("video_client_id", videoAccounts.getString(id));
            }
        }
        server.addProductConfigs(seed.getJSONObject("product_configs"));
    }

    static void register(StandInServer server) {
        VideoRoutes routes;
        try {
            routes = new VideoRoutes(server, StandInServer.readJson("video.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.route("/wechat/getvideochattoken", routes::videoChatToken);
    }

    /** Test hook: the longest video call, in seconds, the product's config gives from now on. */
    public static void setVideoChatMaxSeconds(StandInServer server, String productType, int seconds) {
        JSONObject config = server.productConfigs.getJSONObject(productType);
        if (config == null) {
            config = new JSONObject(true);
            server.productConfigs.put(productType, config);
        }
        config.put("video_chat_time_max_second", seconds);
    }

    // GET /wechat/getvideochattoken: provider (0), isForceUpdateToken (1 issues a new token).
    // The account's video account and its token; the first call issues the token.
    private JSONObject videoChatToken(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject account = server.account;
        String token = account.getString("video_client_token");
        if (token == null || token.isEmpty() || "1".equals(params.get("isForceUpdateToken"))) {
            token = "nimtk-" + UUID.randomUUID();
        }
        account.put("video_client_id", videoAccounts.getString(account.getString("userid")));
        account.put("video_client_token", token);
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("video_chat_client_id", account.getString("video_client_id"));
        answer.put("video_chat_token", token);
        return answer;
    }
}
