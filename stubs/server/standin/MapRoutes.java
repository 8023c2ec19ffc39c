/*
 * Stand-in endpoints of the map area: each watch's electronic fences (listed, saved, deleted) and
 * its track. Seeded from mapjobs.json beside this file: w2001's fences, its footprint upload
 * switched on for good (the "upload_footprint_until" config that /watch/getconfig and
 * /watch/setconfig keep), and a day of its track points, given as times of day and placed on the
 * day "days_ago" days before the server starts, in local time, so that the day stays inside the
 * months the app lets the user choose from.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeSet;

final class MapRoutes {
    private final StandInServer server;
    /** Fences per watch id. */
    private final JSONObject fences;
    /** Track points per watch id, oldest first, each with "calc_time" in seconds. */
    private final JSONObject tracks = new JSONObject();
    private long lastFenceId;

    private MapRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.fences = seed.getJSONObject("fences");
        for (String watchId : fences.keySet()) {
            JSONArray list = fences.getJSONArray(watchId);
            for (int i = 0; i < list.size(); i++) {
                lastFenceId = Math.max(lastFenceId, StandInServer.parseLong(list.getJSONObject(i).getString("id")));
            }
        }
        JSONObject config = seed.getJSONObject("config");
        for (String watchId : config.keySet()) {
            server.watch(watchId).getJSONObject("config").putAll(config.getJSONObject(watchId));
        }
        JSONObject track = seed.getJSONObject("track");
        for (String watchId : track.keySet()) {
            JSONObject day = track.getJSONObject(watchId);
            LocalDate date = LocalDate.now().minusDays(day.getIntValue("days_ago"));
            JSONArray points = new JSONArray();
            JSONArray seeded = day.getJSONArray("points");
            for (int i = 0; i < seeded.size(); i++) {
                JSONObject point = new JSONObject(true);
                point.putAll(seeded.getJSONObject(i));
                LocalTime time = LocalTime.parse((String) point.remove("time"));
                point.put("calc_time", date.atTime(time).atZone(ZoneId.systemDefault()).toEpochSecond());
                points.add(point);
            }
            tracks.put(watchId, points);
        }
    }

    static void register(StandInServer server) {
        MapRoutes routes;
        try {
            routes = new MapRoutes(server, StandInServer.readJson("mapjobs.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.route("/watch/getfencelist", routes::fenceList);
        server.route("/watch/setfence", routes::setFence);
        server.route("/watch/delfence", routes::deleteFence);
        server.route("/watch/gettrack", routes::track);
        server.route("/watch/gettrackdates", routes::trackDates);
    }

    private JSONArray fencesOf(String watchId) {
        JSONArray list = fences.getJSONArray(watchId);
        if (list == null) {
            list = new JSONArray();
            fences.put(watchId, list);
        }
        return list;
    }

    // GET /watch/getfencelist: watchid
    private JSONObject fenceList(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", fencesOf(params.get("watchid")));
        return answer;
    }

    // POST /watch/setfence: watchid, id ("-1" for a new fence), name, enable, lat, lon, range,
    // type, trigger_time, week. A new fence gets the next id, which the answer carries.
    private JSONObject setFence(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONArray list = fencesOf(params.get("watchid"));
        String id = params.get("id");
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                index = i;
            }
        }
        if (index < 0) {
            if (!"-1".equals(id)) {
                return StandInServer.result(StandInServer.NOT_FOUND);
            }
            id = String.valueOf(++lastFenceId);
        }
        JSONObject fence = new JSONObject(true);
        fence.put("id", id);
        fence.put("name", params.get("name"));
        fence.put("enable", (int) StandInServer.parseLong(params.get("enable")));
        fence.put("lat", params.get("lat"));
        fence.put("lon", params.get("lon"));
        fence.put("range", (int) StandInServer.parseLong(params.get("range")));
        fence.put("type", Integer.parseInt(params.getOrDefault("type", "-1")));
        fence.put("trigger_time", params.getOrDefault("trigger_time", ""));
        fence.put("week", params.getOrDefault("week", ""));
        if (index < 0) {
            list.add(fence);
        } else {
            list.set(index, fence);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("id", id);
        return answer;
    }

    // POST /watch/delfence: watchid, id
    private JSONObject deleteFence(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        boolean removed = fencesOf(params.get("watchid"))
                .removeIf(fence -> ((JSONObject) fence).getString("id").equals(params.get("id")));
        return StandInServer.result(removed ? StandInServer.OK : StandInServer.NOT_FOUND);
    }

    /** The watch's points with start <= calc_time <= end (seconds), oldest first. */
    private JSONArray pointsBetween(Map<String, String> params) {
        long start = StandInServer.parseLong(params.get("start"));
        long end = StandInServer.parseLong(params.get("end"));
        JSONArray list = new JSONArray();
        JSONArray points = tracks.getJSONArray(params.get("watchid"));
        for (int i = 0; points != null && i < points.size(); i++) {
            long time = points.getJSONObject(i).getLongValue("calc_time");
            if (time >= start && time <= end) {
                list.add(points.getJSONObject(i));
            }
        }
        return list;
    }

    // GET /watch/gettrack: watchid, start, end (seconds)
    private JSONObject track(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", pointsBetween(params));
        return answer;
    }

    // GET /watch/gettrackdates: watchid, start, end (seconds); the days with points, "yyyy-MM-dd"
    private JSONObject trackDates(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        TreeSet<String> days = new TreeSet<>();
        JSONArray points = pointsBetween(params);
        for (int i = 0; i < points.size(); i++) {
            long time = points.getJSONObject(i).getLongValue("calc_time");
            days.add(java.time.Instant.ofEpochSecond(time).atZone(ZoneId.systemDefault()).toLocalDate().toString());
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", new JSONArray(new java.util.ArrayList<>(days)));
        return answer;
    }
}
