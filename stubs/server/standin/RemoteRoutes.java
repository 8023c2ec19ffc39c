/*
 * The stand-in server's part of the remote area: the file service the cloud-storage download
 * fetches a watch's remote resources from (GET /rest/v1/file/<fid>?appid=..&token=..), the W1
 * product's remote recorder switch and each seeded watch's photo sync mode. The watch records and
 * uploads on its own; a resource in a watch's remote_res is stored under its uri, and a
 * recording's file is a silent WAV of its duration. Seeded from remote.json beside this file.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Map;

final class RemoteRoutes {
    /** Remote voice recordings in a watch's remote_res. */
    private static final int TYPE_VOICE = 3;
    private static final int TYPE_VIDEO = 4;
    /** A 1x1 grey PNG: the file of a photo or video (nothing on the JVM decodes it further). */
    private static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    private final StandInServer server;
    private final JSONObject data;
    private final JSONArray seedWatchIds = new JSONArray();

    private RemoteRoutes(StandInServer server) {
        this.server = server;
        try {
            data = StandInServer.readJson("remote.json");
            JSONArray watches = StandInServer.readJson("seed.json").getJSONArray("watches");
            for (int i = 0; i < watches.size(); i++) {
                seedWatchIds.add(watches.getJSONObject(i).getString("watchid"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void register(StandInServer server) {
        RemoteRoutes routes = new RemoteRoutes(server);
        server.addProductConfigs(routes.data.getJSONObject("product_configs"));
        JSONObject configs = routes.data.getJSONObject("watch_config");
        for (String watchId : configs.keySet()) {
            JSONObject config = server.watch(watchId).getJSONObject("config");
            for (Map.Entry<String, Object> entry : configs.getJSONObject(watchId).entrySet()) {
                config.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        server.files(routes::file);
    }

    // GET /rest/v1/file/<fid>: appid, token. The stored file of the resource whose uri is fid,
    // while somebody is logged in; an unknown fid or a token other than the logged-in one gets 404.
    private byte[] file(String fid, Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return null;
        }
        for (int i = 0; i < seedWatchIds.size(); i++) {
            JSONObject watch = server.watch(seedWatchIds.getString(i));
            JSONArray resources = watch == null ? null : watch.getJSONArray("remote_res");
            for (int j = 0; resources != null && j < resources.size(); j++) {
                JSONObject res = resources.getJSONObject(j);
                if (fid.equals(res.getString("uri"))) {
                    return res.getIntValue("type") == TYPE_VOICE ? silence(res.getIntValue("duration")) : PICTURE;
                }
                // a video's uri names its video file and its thumbnail
                if (res.getIntValue("type") == TYPE_VIDEO && res.getString("uri").contains("\"" + fid + "\"")) {
                    return PICTURE;
                }
            }
        }
        return null;
    }

    /** A mono 8-bit PCM WAV of the given seconds of silence. */
    private byte[] silence(int seconds) {
        int rate = data.getIntValue("voice_sample_rate");
        int size = rate * Math.max(seconds, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + size);
        out.writeBytes("RIFF".getBytes());
        writeInt(out, 36 + size);
        out.writeBytes("WAVEfmt ".getBytes());
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate);
        writeShort(out, 1);
        writeShort(out, 8);
        out.writeBytes("data".getBytes());
        writeInt(out, size);
        for (int i = 0; i < size; i++) {
            out.write(128);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }
}
