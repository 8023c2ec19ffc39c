package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Stand-in server, Schedule area: each watch's tasks (type 0 schedules; the same calls carry
 * other task types, such as class times, and keep them apart by "type"), and the watch switches
 * the schedule settings turn (setswitch, one digit per switch type in the "switches" config).
 * Seeded from schedule.json, which also gives the product configs their schedule keys.
 */
final class ScheduleRoutes {
    private final StandInServer server;
    /** Tasks by watch id, each as savetask sent it. */
    private final JSONObject tasks;
    private int nextTask;

    private ScheduleRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.tasks = seed.getJSONObject("tasks");
        for (String watchId : tasks.keySet()) {
            nextTask += tasks.getJSONArray(watchId).size();
        }
        JSONObject extra = seed.getJSONObject("product_configs");
        for (String type : extra.keySet()) {
            JSONObject config = server.productConfigs.getJSONObject(type);
            if (config == null) {
                config = new JSONObject(true);
                server.productConfigs.put(type, config);
            }
            config.putAll(extra.getJSONObject(type));
        }
    }

    static void register(StandInServer server) {
        ScheduleRoutes routes;
        try {
            routes = new ScheduleRoutes(server, StandInServer.readJson("schedule.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.route("/watch/gettask", routes::taskList);
        server.route("/watch/savetask", routes::saveTask);
        server.route("/watch/deltask", routes::deleteTask);
        server.route("/watch/setswitch", routes::setSwitch);
    }

    private JSONArray tasksOf(String watchId) {
        JSONArray list = tasks.getJSONArray(watchId);
        if (list == null) {
            list = new JSONArray();
            tasks.put(watchId, list);
        }
        return list;
    }

    // GET /watch/gettask: watchid, type; the watch's tasks of that type in the order saved
    private JSONObject taskList(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        if (server.watch(params.get("watchid")) == null) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        int type = (int) StandInServer.parseLong(params.get("type"));
        JSONArray list = new JSONArray();
        for (Object task : tasksOf(params.get("watchid"))) {
            if (((JSONObject) task).getIntValue("type") == type) {
                list.add(task);
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("tasks", list);
        return answer;
    }

    // POST /watch/savetask: watchid, taskid ("-1" new), type, repeat, taskdatetime, week, content,
    // status, and whatever else the type sends (kept as sent); answers the task's id
    private JSONObject saveTask(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONArray list = tasksOf(params.get("watchid"));
        String taskId = params.get("taskid");
        JSONObject task = null;
        if (taskId == null || taskId.equals("-1")) {
            taskId = "t" + (++nextTask);
        } else {
            for (Object item : list) {
                if (((JSONObject) item).getString("taskid").equals(taskId)) {
                    task = (JSONObject) item;
                }
            }
            if (task == null) {
                return StandInServer.result(StandInServer.NOT_FOUND);
            }
        }
        if (task == null) {
            task = new JSONObject(true);
            list.add(task);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            if (key.equals("watchid") || key.equals("token")) {
                continue;
            }
            boolean number = key.equals("type") || key.equals("repeat") || key.equals("status") || key.equals("forbid_mode");
            task.put(key, number ? (Object) (int) StandInServer.parseLong(param.getValue()) : param.getValue());
        }
        task.put("taskid", taskId);
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("taskid", taskId);
        return answer;
    }

    // POST /watch/deltask: watchid, taskid
    private JSONObject deleteTask(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        JSONArray list = tasksOf(params.get("watchid"));
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("taskid").equals(params.get("taskid"))) {
                list.remove(i);
                return StandInServer.result(StandInServer.OK);
            }
        }
        return StandInServer.result(StandInServer.NOT_FOUND);
    }

    // POST /watch/setswitch: watchid, type (the switch's digit in "switches"), value 0-9
    private JSONObject setSwitch(Map<String, String> params) {
        JSONObject refused = server.refuseWatchCall(params);
        if (refused != null) {
            return refused;
        }
        int type = (int) StandInServer.parseLong(params.get("type"));
        long value = StandInServer.parseLong(params.get("value"));
        if (type < 0 || type > 31 || value < 0 || value > 9) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        JSONObject config = server.watch(params.get("watchid")).getJSONObject("config");
        StringBuilder switches = new StringBuilder(config.getString("switches") == null ? "" : config.getString("switches"));
        while (switches.length() <= type) {
            switches.append('0');
        }
        switches.setCharAt(type, (char) ('0' + value));
        config.put("switches", switches.toString());
        return StandInServer.result(StandInServer.OK);
    }
}
