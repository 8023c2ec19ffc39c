package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in server, Album area: the pictures and videos of each watch's album and its remote
 * camera photos (seeded from album.json into the watches' remote resources, which
 * /remote/getreslist lists; RemoteRoutes' file service serves their files), deleting them, the
 * album's sync with the watch, and remote shooting. The watch is a device: asked to shoot, it takes the photo at once and the
 * photo is stored; asked to sync, it uploads its pending pictures, and reports the upload running
 * once and then finished.
 */
final class AlbumRoutes {
    private final StandInServer server;
    /** The album sync status per watch id: device_flow, device_confirm_result, record_time. */
    private final JSONObject sync;
    /** Pictures each watch still has to upload at its next sync. */
    private final JSONObject pendingUploads;
    /** Watches whose upload is running and ends at the next status query. */
    private final Set<String> uploading = new HashSet<>();

    private AlbumRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.sync = seed.getJSONObject("sync");
        this.pendingUploads = seed.getJSONObject("pending_uploads");
        JSONObject resources = seed.getJSONObject("resources");
        for (String watchId : resources.keySet()) {
            JSONArray list = resources.getJSONArray(watchId);
            for (int i = 0; i < list.size(); i++) {
                store(watchId, list.getJSONObject(i));
            }
        }
    }

    static void register(StandInServer server) {
        JSONObject seed;
        try {
            seed = StandInServer.readJson("album.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        AlbumRoutes routes = new AlbumRoutes(server, seed);
        // the products whose album the watch syncs on command
        server.addProductConfigs(seed.getJSONObject("product_features"));
        server.route("/remote/deleteres", routes::deleteRes);
        server.route("/remote/shoot", routes::shoot);
        server.route("/remote/getsyncstatus", routes::syncStatus);
        server.route("/remote/synccommand", routes::syncCommand);
    }

    /** Adds a resource to the watch's remote resources and serves its files. */
    private void store(String watchId, JSONObject res) {
        JSONObject watch = server.watch(watchId);
        JSONArray resources = watch.getJSONArray("remote_res");
        if (resources == null) {
            resources = new JSONArray();
            watch.put("remote_res", resources);
        }
        resources.add(res);
    }

    /** A new resource of the watch, newer than every one it has. */
    private JSONObject newResource(String watchId, int type, long size) {
        long id = 0;
        JSONArray resources = server.watch(watchId).getJSONArray("remote_res");
        for (int i = 0; resources != null && i < resources.size(); i++) {
            id = Math.max(id, resources.getJSONObject(i).getLongValue("id"));
        }
        JSONObject res = new JSONObject(true);
        res.put("id", id + 1);
        res.put("type", type);
        res.put("uri", "fid-" + watchId + "-" + (id + 1));
        res.put("size", size);
        res.put("duration", 0);
        res.put("create_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date()));
        store(watchId, res);
        return res;
    }

    // POST /remote/deleteres: watchid, ids (comma separated). Unknown ids are skipped.
    private JSONObject deleteRes(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject watch = server.watch(params.get("watchid"));
        if (watch == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        Set<Long> ids = new HashSet<>();
        for (String id : params.getOrDefault("ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(StandInServer.parseLong(id));
            }
        }
        JSONArray resources = watch.getJSONArray("remote_res");
        if (resources != null) {
            resources.removeIf(o -> ids.contains(((JSONObject) o).getLongValue("id")));
        }
        return StandInServer.result(StandInServer.OK);
    }

    // POST /remote/shoot: watchid, direction. The watch takes the photo: it is the newest remote
    // camera resource (type 1).
    private JSONObject shoot(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONObject res = newResource(params.get("watchid"), 1, 150000);
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("id", res.getLongValue("id"));
        return answer;
    }

    // GET /remote/getsyncstatus: watchid. A running upload (device_flow 4) is answered once; the
    // watch has then uploaded its pending pictures and reports it finished (5, result 0).
    private JSONObject syncStatus(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String watchId = params.get("watchid");
        JSONObject status = sync.getJSONObject(watchId);
        if (server.watch(watchId) == null || status == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.putAll(status);
        if (uploading.remove(watchId)) {
            JSONArray pending = pendingUploads.getJSONArray(watchId);
            for (int i = 0; pending != null && i < pending.size(); i++) {
                JSONObject picture = pending.getJSONObject(i);
                newResource(watchId, picture.getIntValue("type"), picture.getLongValue("size"));
            }
            if (pending != null) {
                pending.clear();
            }
            status.put("device_flow", 5);
            status.put("device_confirm_result", 0);
            status.put("record_time", System.currentTimeMillis() / 1000);
        }
        return answer;
    }

    // POST /remote/synccommand: watchid, operate_type (1 continue, 2 upload anyway, 3 pause). An
    // offline watch cannot take it (10022, device_flow 0).
    private JSONObject syncCommand(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        String watchId = params.get("watchid");
        JSONObject watch = server.watch(watchId);
        JSONObject status = sync.getJSONObject(watchId);
        if (watch == null || status == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        if (!watch.getBooleanValue("online")) {
            JSONObject answer = StandInServer.result(10022);
            answer.put("device_flow", 0);
            return answer;
        }
        if ("3".equals(params.get("operate_type"))) {
            uploading.remove(watchId);
            status.put("device_flow", 25);
        } else {
            uploading.add(watchId);
            status.put("device_flow", 4);
        }
        status.put("record_time", System.currentTimeMillis() / 1000);
        return StandInServer.result(StandInServer.OK);
    }
}
