package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The growth plan area's endpoints (GrowthPlanModel): per watch the function state, the
 * parent-confirm option, the bean score, the plans with their tasks, and the status of today's
 * task occurrences; seeded from growth.json, whose plan dates are days from today.
 *
 * A task occurrence's id is "planid-taskindex"; its status is 0 to do, 1 done and waiting for
 * the parent, 2 confirmed (beans added), 3 reward taken.
 *
 * Rewards: per watch the rewards the child can exchange beans for, the child's exchange
 * applications (status 0 waiting, 1 satisfied: the beans are taken, 2 not satisfied) and the bean
 * records (type 1 earned by a confirmed task, 2 spent on a reward); seeded times are days from
 * today ("day") and a time of day ("time").
 */
final class GrowthPlanRoutes {
    private final StandInServer server;
    private final JSONArray templates;
    private final JSONObject watches;
    private int nextPlanId = 100;
    private int nextRewardId = 100;
    private int nextRecordId = 100;

    /** Answered when a satisfied exchange costs more beans than the child has. */
    static final int NOT_ENOUGH_BEANS = 10041;
    /** Answered when the application was already answered. */
    static final int APPLY_HANDLED = -10007;
    static final int MAX_BEANS = 30000;

    private GrowthPlanRoutes(StandInServer server, JSONObject seed) {
        this.server = server;
        this.templates = seed.getJSONArray("templates");
        this.watches = seed.getJSONObject("watches");
        LocalDate today = LocalDate.now();
        for (String watchId : watches.keySet()) {
            JSONArray plans = watches.getJSONObject(watchId).getJSONArray("plans");
            for (int i = 0; i < plans.size(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                String begin = today.plusDays(plan.getIntValue("begin_offset")).toString();
                String end = today.plusDays(plan.getIntValue("end_offset")).toString();
                plan.remove("begin_offset");
                plan.remove("end_offset");
                plan.put("begin_date", begin);
                plan.put("end_date", end);
                plan.put("icon", server.absolute(plan.getString("icon")));
                fillTaskDates(plan);
            }
            JSONObject state = watches.getJSONObject(watchId);
            for (String list : new String[]{"rewards", "reward_applies", "records"}) {
                JSONArray items = state.getJSONArray(list);
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.containsKey("day")) {
                        item.put("create_time", today.plusDays(item.getIntValue("day")) + " " + item.getString("time"));
                        item.remove("day");
                        item.remove("time");
                    }
                    if (item.getString("icon") != null && !item.getString("icon").isEmpty()) {
                        item.put("icon", server.absolute(item.getString("icon")));
                    }
                }
            }
        }
        for (int i = 0; i < templates.size(); i++) {
            JSONObject template = templates.getJSONObject(i);
            template.put("icon", server.absolute(template.getString("icon")));
        }
    }

    static void register(StandInServer server) {
        GrowthPlanRoutes routes;
        try {
            routes = new GrowthPlanRoutes(server, StandInServer.readJson("growth.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.route("/growthplan/getgrowthinfo", routes::growthInfo);
        server.route("/growthplan/gettasklist", routes::taskList);
        server.route("/growthplan/getrewardlist", routes::rewardList);
        server.route("/growthplan/getrecordstate", routes::recordState);
        server.route("/growthplan/confirmtasks", routes::confirmTasks);
        server.route("/growthplan/receiverewards", routes::receiveRewards);
        server.route("/growthplan/getfunctionstate", routes::functionState);
        server.route("/growthplan/setfunctionstate", routes::setFunctionState);
        server.route("/growthplan/getconfirmoption", routes::confirmOption);
        server.route("/growthplan/setconfirmoption", routes::setConfirmOption);
        server.route("/growthplan/getallplans", routes::allPlans);
        server.route("/growthplan/getsystemtemplates", routes::systemTemplates);
        server.route("/growthplan/setplan", routes::setPlan);
        server.route("/growthplan/deleteplan", routes::deletePlan);
        // the plan certificate's picture goes up through UserModel.uploadAvatar
        server.route("/growthplan/getrewardapplylist", routes::rewardApplyList);
        server.route("/growthplan/handlerewardapply", routes::handleRewardApply);
        server.route("/growthplan/getrewardrecords", routes::rewardRecords);
        server.route("/growthplan/setreward", routes::setReward);
        server.route("/growthplan/deletereward", routes::deleteReward);
        // the reward picture goes up through UserModel.uploadAvatar too
    }

    /** A task without dates runs over its plan's whole range. */
    private static void fillTaskDates(JSONObject plan) {
        JSONArray tasks = plan.getJSONArray("tasks");
        for (int j = 0; j < tasks.size(); j++) {
            JSONObject task = tasks.getJSONObject(j);
            if (task.getString("begin_date") == null || task.getString("begin_date").isEmpty()) {
                task.put("begin_date", plan.getString("begin_date"));
            }
            if (task.getString("end_date") == null || task.getString("end_date").isEmpty()) {
                task.put("end_date", plan.getString("end_date"));
            }
        }
    }

    /** The watch's growth state, or null when the call is refused (the answer is then in refusal). */
    private JSONObject state(Map<String, String> params) {
        if (!server.authorized(params, false) || server.watch(params.get("watchid")) == null) {
            return null;
        }
        JSONObject state = watches.getJSONObject(params.get("watchid"));
        if (state == null) {
            state = JSON.parseObject("{\"function_state\":2,\"confirm_option\":1,\"score\":0,"
                    + "\"plans\":[],\"today_status\":{},\"rewards\":[],\"reward_applies\":[],\"records\":[]}");
            watches.put(params.get("watchid"), state);
        }
        return state;
    }

    private JSONObject refusal(Map<String, String> params) {
        return StandInServer.result(server.authorized(params, false) ? StandInServer.NOT_FOUND : StandInServer.TOKEN_EXPIRED);
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static boolean covers(JSONObject item, String day) {
        return item.getString("begin_date").compareTo(day) <= 0 && item.getString("end_date").compareTo(day) >= 0;
    }

    /** Today's task occurrences of the watch's running plans. */
    private JSONArray todayTasks(JSONObject state) {
        String day = today();
        String weekday = String.valueOf(LocalDate.now().getDayOfWeek().getValue());
        JSONArray list = new JSONArray();
        JSONArray plans = state.getJSONArray("plans");
        for (int i = 0; i < plans.size(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (!covers(plan, day)) {
                continue;
            }
            JSONArray tasks = plan.getJSONArray("tasks");
            for (int j = 0; j < tasks.size(); j++) {
                JSONObject task = tasks.getJSONObject(j);
                if (!covers(task, day) || !(("," + task.getString("repeat_week") + ",").contains("," + weekday + ","))) {
                    continue;
                }
                String id = plan.getString("id") + "-" + j;
                JSONObject item = new JSONObject(true);
                item.put("id", id);
                item.put("title", task.getString("title"));
                item.put("icon", task.getString("icon"));
                JSONArray periods = task.getJSONArray("periods");
                item.put("begin_time", periods == null || periods.isEmpty() ? "" : periods.getJSONObject(0).getString("begin_time"));
                item.put("reward_number", task.getIntValue("reward_per_progress"));
                item.put("status", state.getJSONObject("today_status").getIntValue(id));
                list.add(item);
            }
        }
        return list;
    }

    /** A plan as the app reads it, with its counts over today's tasks. */
    private JSONObject planItem(JSONObject state, JSONObject plan) {
        JSONObject item = new JSONObject(true);
        item.putAll(plan);
        int total = 0;
        int complete = 0;
        int score = 0;
        JSONObject statuses = state.getJSONObject("today_status");
        JSONArray tasks = plan.getJSONArray("tasks");
        for (int j = 0; j < tasks.size(); j++) {
            total++;
            int status = statuses.getIntValue(plan.getString("id") + "-" + j);
            if (status >= 2) {
                complete++;
                score += tasks.getJSONObject(j).getIntValue("reward_per_progress");
            }
        }
        item.put("total_count", total);
        item.put("complete_count", complete);
        item.put("total_score", score);
        return item;
    }

    private int unreadCount(JSONObject state) {
        int count = 0;
        JSONArray tasks = todayTasks(state);
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.getJSONObject(i).getIntValue("status") == 1) {
                count++;
            }
        }
        return count;
    }

    // GET /growthplan/getgrowthinfo: watchid; reward_to_pick is the score while no reward is set
    private JSONObject growthInfo(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        String day = today();
        JSONArray plans = new JSONArray();
        JSONArray extra = new JSONArray();
        JSONArray all = state.getJSONArray("plans");
        for (int i = 0; i < all.size(); i++) {
            JSONObject plan = all.getJSONObject(i);
            if (covers(plan, day)) {
                plans.add(planItem(state, plan));
            } else if (plan.getString("begin_date").compareTo(day) > 0) {
                extra.add(planItem(state, plan));
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("function_state", state.getIntValue("function_state"));
        answer.put("score", state.getLongValue("score"));
        answer.put("plans", plans);
        answer.put("extra_plans", extra);
        answer.put("reward_applies", state.getJSONArray("reward_applies"));
        // beans the child could pick a reward with while the watch has no reward set to pick
        answer.put("reward_to_pick", state.getJSONArray("rewards").isEmpty() ? state.getLongValue("score") : 0);
        return answer;
    }

    // GET /growthplan/gettasklist: watchid, begin_date, end_date (today's tasks are kept)
    private JSONObject taskList(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("unread_count", unreadCount(state));
        answer.put("list", todayTasks(state));
        return answer;
    }

    // GET /growthplan/getrewardlist: watchid; unread_count counts the applications waiting
    private JSONObject rewardList(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONArray applies = state.getJSONArray("reward_applies");
        int waiting = 0;
        for (int i = 0; i < applies.size(); i++) {
            if (applies.getJSONObject(i).getIntValue("status") == 0) {
                waiting++;
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("unread_count", waiting);
        JSONArray rewards = state.getJSONArray("rewards");
        answer.put("list", rewards != null ? rewards : new JSONArray());
        return answer;
    }

    // GET /growthplan/getrecordstate: watchid, begin_date, end_date; the range's days with tasks
    private JSONObject recordState(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        String begin = params.getOrDefault("begin_date", today());
        String end = params.getOrDefault("end_date", today());
        JSONArray days = new JSONArray();
        String lastBefore = "";
        JSONArray plans = state.getJSONArray("plans");
        for (int i = 0; i < plans.size(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("begin_date").compareTo(end) <= 0 && plan.getString("end_date").compareTo(begin) >= 0) {
                if (!days.contains(begin)) {
                    days.add(begin);
                }
            } else if (plan.getString("end_date").compareTo(begin) < 0 && plan.getString("end_date").compareTo(lastBefore) > 0) {
                lastBefore = plan.getString("end_date");
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("last_before_record_date", lastBefore);
        answer.put("list", days);
        return answer;
    }

    // GET /growthplan/confirmtasks: watchid, ids (comma-separated); done tasks become confirmed
    // and their beans go to the score, which is answered
    private JSONObject confirmTasks(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONArray tasks = todayTasks(state);
        String ids = "," + params.getOrDefault("ids", "") + ",";
        for (int i = 0; i < tasks.size(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (ids.contains("," + task.getString("id") + ",") && task.getIntValue("status") == 1) {
                state.getJSONObject("today_status").put(task.getString("id"), 2);
                state.put("score", state.getLongValue("score") + task.getIntValue("reward_number"));
                JSONObject record = record(1, task.getString("title"), task.getString("icon"));
                record.put("reward_obtain_num", task.getIntValue("reward_number"));
                state.getJSONArray("records").add(0, record);
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("score", state.getLongValue("score"));
        return answer;
    }

    // GET /growthplan/receiverewards: watchid, ids; done tasks are confirmed first (their beans go
    // to the score), then confirmed tasks become complete
    private JSONObject receiveRewards(Map<String, String> params) {
        JSONObject confirmed = confirmTasks(params);
        JSONObject state = state(params);
        if (state == null) {
            return confirmed;
        }
        String ids = "," + params.getOrDefault("ids", "") + ",";
        JSONObject statuses = state.getJSONObject("today_status");
        for (String id : statuses.keySet()) {
            if (ids.contains("," + id + ",") && statuses.getIntValue(id) == 2) {
                statuses.put(id, 3);
            }
        }
        return StandInServer.result(StandInServer.OK);
    }

    // GET /growthplan/getfunctionstate: watchid
    private JSONObject functionState(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("state", state.getIntValue("function_state"));
        return answer;
    }

    // GET /growthplan/setfunctionstate: watchid, state (0 on, 2 off)
    private JSONObject setFunctionState(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        state.put("function_state", (int) StandInServer.parseLong(params.get("state")));
        return StandInServer.result(StandInServer.OK);
    }

    // GET /growthplan/getconfirmoption: watchid; value 1 the parent confirms tasks, 0 the system
    private JSONObject confirmOption(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("value", state.getIntValue("confirm_option"));
        return answer;
    }

    // GET /growthplan/setconfirmoption: watchid, value
    private JSONObject setConfirmOption(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        state.put("confirm_option", (int) StandInServer.parseLong(params.get("value")));
        return StandInServer.result(StandInServer.OK);
    }

    // GET /growthplan/getallplans: watchid; "ing" ends today or later, "finish" ended before
    private JSONObject allPlans(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        String day = today();
        JSONArray ongoing = new JSONArray();
        JSONArray finished = new JSONArray();
        JSONArray plans = state.getJSONArray("plans");
        for (int i = 0; i < plans.size(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            (plan.getString("end_date").compareTo(day) >= 0 ? ongoing : finished).add(planItem(state, plan));
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("ing", ongoing);
        answer.put("finish", finished);
        return answer;
    }

    // GET /growthplan/getsystemtemplates
    private JSONObject systemTemplates(Map<String, String> params) {
        if (!server.authorized(params, false)) {
            return StandInServer.result(StandInServer.TOKEN_EXPIRED);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", templates);
        return answer;
    }

    // POST /growthplan/setplan: watchid, plan (JSON text); an empty id creates the plan
    private JSONObject setPlan(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONObject plan = JSON.parseObject(params.get("plan"));
        if (plan == null || plan.getString("title") == null || plan.getString("title").isEmpty()
                || plan.getJSONArray("tasks") == null || plan.getJSONArray("tasks").isEmpty()
                || plan.getString("begin_date") == null || plan.getString("begin_date").isEmpty()
                || plan.getString("end_date") == null || plan.getString("end_date").isEmpty()) {
            return StandInServer.result(StandInServer.DATA_CHANGED);
        }
        fillTaskDates(plan);
        return saveById(state.getJSONArray("plans"), plan, () -> "p" + (nextPlanId++));
    }

    // GET /growthplan/deleteplan: watchid, planid
    private JSONObject deletePlan(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        return removeById(state.getJSONArray("plans"), params.get("planid"));
    }

    private JSONObject record(int type, String title, String icon) {
        JSONObject record = new JSONObject(true);
        record.put("id", "r" + (nextRecordId++));
        record.put("type", type);
        record.put("title", title);
        record.put("icon", icon == null ? "" : icon);
        record.put("create_time", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        return record;
    }

    // GET /growthplan/getrewardapplylist: watchid
    private JSONObject rewardApplyList(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", state.getJSONArray("reward_applies"));
        return answer;
    }

    // GET /growthplan/handlerewardapply: watchid, applyid, action (1 satisfied: the beans are
    // taken and a record is written; 2 not satisfied); the applications and the score are answered
    private JSONObject handleRewardApply(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONObject apply = null;
        JSONArray applies = state.getJSONArray("reward_applies");
        for (int i = 0; i < applies.size(); i++) {
            if (applies.getJSONObject(i).getString("id").equals(params.get("applyid"))) {
                apply = applies.getJSONObject(i);
            }
        }
        long action = StandInServer.parseLong(params.get("action"));
        if (apply == null || (action != 1 && action != 2)) {
            return StandInServer.result(StandInServer.NOT_FOUND);
        }
        if (apply.getIntValue("status") != 0) {
            return StandInServer.result(APPLY_HANDLED);
        }
        if (action == 1) {
            int cost = apply.getIntValue("integral_consume");
            if (cost > state.getLongValue("score")) {
                return StandInServer.result(NOT_ENOUGH_BEANS);
            }
            state.put("score", state.getLongValue("score") - cost);
            JSONObject record = record(2, apply.getString("title"), "");
            record.put("bean_consume_number", cost);
            state.getJSONArray("records").add(0, record);
            JSONArray rewards = state.getJSONArray("rewards");
            for (int i = 0; i < rewards.size(); i++) {
                JSONObject reward = rewards.getJSONObject(i);
                if (reward.getString("id").equals(apply.getString("reward_id")) && reward.getIntValue("count_limit_type") != 0
                        && reward.getIntValue("count_remains") > 0) {
                    reward.put("count_remains", reward.getIntValue("count_remains") - 1);
                }
            }
        }
        apply.put("status", (int) action);
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", applies);
        answer.put("score", state.getLongValue("score"));
        return answer;
    }

    // GET /growthplan/getrewardrecords: watchid, begin_date, end_date; the records of those days,
    // the last day with a record before them ("" when none), the score and the beans of the tasks
    // waiting for the parent's confirmation
    private JSONObject rewardRecords(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        String begin = params.getOrDefault("begin_date", today());
        String end = params.getOrDefault("end_date", today());
        JSONArray list = new JSONArray();
        String lastBefore = "";
        JSONArray records = state.getJSONArray("records");
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            String day = record.getString("create_time").substring(0, 10);
            if (day.compareTo(begin) >= 0 && day.compareTo(end) <= 0) {
                list.add(record);
            } else if (day.compareTo(begin) < 0 && day.compareTo(lastBefore) > 0) {
                lastBefore = day;
            }
        }
        int pending = 0;
        JSONArray tasks = todayTasks(state);
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.getJSONObject(i).getIntValue("status") == 1) {
                pending += tasks.getJSONObject(i).getIntValue("reward_number");
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("list", list);
        answer.put("last_before_record_date", lastBefore);
        answer.put("score", state.getLongValue("score"));
        answer.put("pending_integral", pending);
        return answer;
    }

    // POST /growthplan/setreward: watchid, reward (JSON text); an empty id creates the reward. A
    // reward needs a title and a picture, a bean cost of 0 to 30000, a limit of 0 to 5 and at most
    // 50 exchanges
    private JSONObject setReward(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        JSONObject reward = JSON.parseObject(params.get("reward"));
        if (reward == null || reward.getString("title") == null || reward.getString("title").isEmpty()
                || reward.getString("icon") == null || reward.getString("icon").isEmpty()
                || reward.getIntValue("integral_cost") < 0 || reward.getIntValue("integral_cost") > MAX_BEANS
                || reward.getIntValue("exchange_condition") < 0 || reward.getIntValue("exchange_condition") > 5
                || reward.getIntValue("count_remains") < 0 || reward.getIntValue("count_remains") > 50) {
            return StandInServer.result(StandInServer.DATA_CHANGED);
        }
        return saveById(state.getJSONArray("rewards"), reward, () -> "rw" + (nextRewardId++));
    }

    // GET /growthplan/deletereward: watchid, rewardid
    private JSONObject deleteReward(Map<String, String> params) {
        JSONObject state = state(params);
        if (state == null) {
            return refusal(params);
        }
        return removeById(state.getJSONArray("rewards"), params.get("rewardid"));
    }

    /** Adds the item under a new id when it has none, else replaces the one with its id (404: none). */
    private static JSONObject saveById(JSONArray items, JSONObject item, Supplier<String> newId) {
        String id = item.getString("id");
        if (id == null || id.isEmpty()) {
            id = newId.get();
            item.put("id", id);
            items.add(item);
        } else {
            boolean found = false;
            for (int i = 0; i < items.size(); i++) {
                if (id.equals(items.getJSONObject(i).getString("id"))) {
                    items.set(i, item);
                    found = true;
                }
            }
            if (!found) {
                return StandInServer.result(StandInServer.NOT_FOUND);
            }
        }
        JSONObject answer = StandInServer.result(StandInServer.OK);
        answer.put("id", id);
        return answer;
    }

    /** Removes the item with this id (404 if none). */
    private static JSONObject removeById(JSONArray items, String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                items.remove(i);
                return StandInServer.result(StandInServer.OK);
            }
        }
        return StandInServer.result(StandInServer.NOT_FOUND);
    }
}
