/*
 * The stand-in server's endpoints of the watch settings area: the quick switches (one digit per
 * switch type in the "switches" config, the data limit also in "mobile_data_traffic_limit"), the
 * watch's tasks (class times are type 1, schedules type 0), and remote shutdown. The configs
 * these screens read (switches, watch menu, class time options, voice assistant, firmware update
 * mode), the seeded tasks and the product configs' feature switches (schedule keys too), watch menu
 * and texts come from watchconfig.json beside this file and are kept in memory.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

final class WatchConfigRoutes {
    /** Switch types run from 0 to 10. */
    private static final int SWITCH_COUNT = 11;

    private final StandInServer server;
    /** Tasks per watch id, each as savetask sent it, with its "taskid" and numeric "type". */
    private final JSONObject tasks;
    private int nextTask = 1;

    private WatchConfigRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.tasks = seed.getJSONObject("tasks");
        JSONObject configs = seed.getJSONObject("config");
        for (String watchId : configs.keySet()) {
            JSONObject watch = server.watch(watchId);
            if (watch != null) {
                watch.getJSONObject("config").putAll(configs.getJSONObject(watchId));
            }
        }
        // the server's product configs get this area's keys; nested objects are merged key by key
        JSONObject extra = seed.getJSONObject("product_configs");
        for (String type : extra.keySet()) {
            JSONObject config = server.productConfigs.getJSONObject(type);
            if (config == null) {
                config = new JSONObject(true);
                server.productConfigs.put(type, config);
            }
            JSONObject keys = extra.getJSONObject(type);
            for (String key : keys.keySet()) {
                Object value = keys.get(key);
                if (value instanceof JSONObject && config.get(key) instanceof JSONObject) {
                    config.getJSONObject(key).putAll((JSONObject) value);
                } else {
                    config.put(key, value);
                }
            }
        }
    }

    static void register(StandInServer server) {
        WatchConfigRoutes routes;
        try {
            routes = new WatchConfigRoutes(server, StandInServer.readJson("watchconfig.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.route("/watch/setswitch", routes::setSwitch);
        server.route("/watch/gettask", routes::taskList);
        server.route("/watch/savetask", routes::saveTask);
        server.route("/watch/deltask", routes::deleteTask);
        server.route("/watch/remoteshutdown", routes::remoteShutdown);
    }

    // POST /watch/setswitch: watchid, type (0-10), value, and for type 10 optionally data (the
    // data limit). The digit at position type of "switches" takes the value.
    private JSONObject setSwitch(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        int type = (int) StandInServer.parseLong(params.get("type"));
        int value = (int) StandInServer.parseLong(params.get("value"));
        if (type < 0 || type >= SWITCH_COUNT || value < 0 || value > 9) {
            return StandInServer.result(SettingRoutes.BAD_PARAMS);
        }
        JSONObject config = server.watch(params.get("watchid")).getJSONObject("config");
        StringBuilder switches = new StringBuilder(config.getString("switches") == null ? "" : config.getString("switches"));
        while (switches.length() < SWITCH_COUNT) {
            switches.append('0');
        }
        switches.setCharAt(type, (char) ('0' + value));
        config.put("switches", switches.toString());
        if (type == 10 && params.get("data") != null) {
            config.put("mobile_data_traffic_limit", (int) StandInServer.parseLong(params.get("data")));
        }
        return StandInServer.result(StandInServer.OK);
    }

    // GET /watch/gettask: watchid, type. The watch's tasks of that type, in the order they were
    // added.
    private JSONObject taskList(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        long type = StandInServer.parseLong(params.get("type"));
        JSONArray list = new JSONArray();
        for (Object item : watchTasks(params.get("watchid"))) {
            if (((JSONObject) item).getLongValue("type") == type) {
                list.add(item);
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("tasks", list);
        return answer;
    }

    // POST /watch/savetask: watchid, taskid ("-1" adds a task), type, and the task's fields as
    // sent (content, taskdatetime, week, status, repeat, forbid_mode, ...). The answer carries
    // the task's id. An unknown taskid is not found.
    private JSONObject saveTask(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONArray list = watchTasks(params.get("watchid"));
        String taskId = params.get("taskid");
        JSONObject task = null;
        if ("-1".equals(taskId)) {
            taskId = "t" + (5000 + nextTask++);
            task = new JSONObject(true);
            list.add(task);
        } else {
            task = find(list, taskId);
            if (task == null) {
                return StandInServer.result(StandInServer.NOT_FOUND);
            }
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("token") && !param.getKey().equals("watchid")) {
                task.put(param.getKey(), param.getValue());
            }
        }
        task.put("taskid", taskId);
        task.put("type", StandInServer.parseLong(params.get("type")));
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("taskid", taskId);
        return answer;
    }

    // POST /watch/deltask: watchid, taskid. An unknown taskid is not found.
    private JSONObject deleteTask(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONArray list = watchTasks(params.get("watchid"));
        JSONObject task = find(list, params.get("taskid"));
        if (task == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        list.remove(task);
        return StandInServer.result(StandInServer.OK);
    }

    // POST /watch/remoteshutdown: watchid. The watch goes offline and takes no further command.
    private JSONObject remoteShutdown(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        server.watch(params.get("watchid")).put("online", false);
        return StandInServer.result(StandInServer.OK);
    }

    private JSONArray watchTasks(String watchId) {
        JSONArray list = tasks.getJSONArray(watchId);
        if (list == null) {
            list = new JSONArray();
            tasks.put(watchId, list);
        }
        return list;
    }

    private static JSONObject find(JSONArray list, String taskId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("taskid").equals(taskId)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
