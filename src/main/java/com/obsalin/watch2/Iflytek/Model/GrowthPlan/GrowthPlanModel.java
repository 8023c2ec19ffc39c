package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The GrowthPlan area's model, created by AppManager.
 */
public class GrowthPlanModel extends ResultCodeMapper {
    /**
     * Tasks of the current watch waiting for the parent's confirmation, from the last task list.
     */
    private int unreadTaskCount = 0;
    /**
     * Reward exchange applications of the current watch waiting for review, from the last reward
     * list.
     */
    private int unreadRewardCount = 0;

    /**
     * 0 on, 2 off (the value the growth home checks); the state is taken as on until the server
     * says otherwise, so the first visit asks for the growth information.
     */
    private int functionState = 0;
    /**
     * Reward beans of the current watch.
     */
    private long rewardScore = 0;
    /**
     * Beans of the tasks the child has done that wait for the parent's confirmation.
     */
    private int pendingIntegral = 0;
    /**
     * Plans of the current watch that run today, and the ongoing plans that start later.
     */
    private List<TaskGroupInfo> taskGroupList = new ArrayList<>();
    private List<TaskGroupInfo> extraTaskGroupList = new ArrayList<>();
    private List<RewardInfo> rewardList = new ArrayList<>();
    private List<RewardApplyInfo> rewardApplyList = new ArrayList<>();

    private final PublishSubject<Integer> functionStateSubject = PublishSubject.create();
    private final PublishSubject<Integer> scoreSubject = PublishSubject.create();
    private final PublishSubject<Integer> taskGroupSubject = PublishSubject.create();
    private final PublishSubject<Integer> taskScheduleSubject = PublishSubject.create();
    private final PublishSubject<Integer> rewardApplySubject = PublishSubject.create();
    private final PublishSubject<Integer> rewardCheckSubject = PublishSubject.create();
    private final PublishSubject<Integer> changeSubject = PublishSubject.create();
    private final PublishSubject<Integer> rewardListSubject = PublishSubject.create();

    public GrowthPlanModel() {
        changeSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                requestGrowthInfo(new TokenRequest());
            }
        });
    }

    public int getFunctionState() {
        return functionState;
    }

    public long getRewardScore() {
        return rewardScore;
    }

    /**
     * The bean score, as the reward screens name it.
     */
    public long getIntegral() {
        return rewardScore;
    }

    public int getPendingIntegral() {
        return pendingIntegral;
    }

    public List<TaskGroupInfo> getTaskGroupList() {
        return taskGroupList;
    }

    public List<TaskGroupInfo> getExtraTaskGroupList() {
        return extraTaskGroupList;
    }

    public List<RewardInfo> getRewardList() {
        return rewardList;
    }

    public List<RewardApplyInfo> getRewardApplyList() {
        return rewardApplyList;
    }

    public PublishSubject<Integer> getFunctionStateChangedObservable() {
        return functionStateSubject;
    }

    public PublishSubject<Integer> getFunctionStateObservable() {
        return functionStateSubject;
    }

    public PublishSubject<Integer> getFunctionStateChangedEvent() {
        return functionStateSubject;
    }

    public PublishSubject<Integer> getScoreChangedObservable() {
        return scoreSubject;
    }

    public PublishSubject<Integer> getIntegralObservable() {
        return scoreSubject;
    }

    public PublishSubject<Integer> getTaskGroupChangedObservable() {
        return taskGroupSubject;
    }

    public PublishSubject<Integer> getTaskScheduleChangedObservable() {
        return taskScheduleSubject;
    }

    public PublishSubject<Integer> getTaskScheduleChangedEvent() {
        return taskScheduleSubject;
    }

    public PublishSubject<Integer> getRewardApplyChangedObservable() {
        return rewardApplySubject;
    }

    public PublishSubject<Integer> getRewardApplyObservable() {
        return rewardApplySubject;
    }

    public PublishSubject<Integer> getRewardApplyListObservable() {
        return rewardApplySubject;
    }

    public PublishSubject<Integer> getRewardListObservable() {
        return rewardListSubject;
    }

    /**
     * Fired when the server says the child has rewards to pick.
     */
    public PublishSubject<Integer> getRewardCheckObservable() {
        return rewardCheckSubject;
    }

    /**
     * Plans were created or changed; fired by the plan screens and answered with a new growth
     * information request.
     */
    public PublishSubject<Integer> getChangeSubject() {
        return changeSubject;
    }

    private void changeFunctionState(int state) {
        if (state != functionState) {
            functionState = state;
            functionStateSubject.onNext(0);
        }
    }

    private static List<TaskGroupInfo> parsePlans(JSONArray array) {
        List<TaskGroupInfo> plans = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                plans.add(new TaskGroupInfo(array.getJSONObject(i)));
            }
        }
        return plans;
    }

    private static String join(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id);
        }
        return sb.toString();
    }

    private void prepare(TokenRequest request, String verb) {
        request.url = "https://api.service.example/growthplan/" + verb;
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.method = OurRequest.ResRequestMethod.Get;
    }

    /**
     * A call whose answer carries nothing the callers read; after success the given action runs.
     */
    private void send(final TokenRequest request, final Runnable onSuccess) {
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000 && onSuccess != null) {
                    onSuccess.run();
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 获取成长信息: function state, bean score, today's plans and the reward applications of the
     * current watch. Each part that changed fires its subject; the task schedule is then reloaded
     * by the growth home.
     */
    public void requestGrowthInfo(final TokenRequest request) {
        prepare(request, "getgrowthinfo");
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    // The state is stored first, so that the views synced from the subjects
                    // below already see it; its own subject fires last.
                    int state = response.getIntValue("function_state");
                    boolean stateChanged = state != functionState;
                    functionState = state;
                    long score = response.getLongValue("score");
                    boolean scoreChanged = score != rewardScore;
                    rewardScore = score;
                    taskGroupList = parsePlans(response.getJSONArray("plans"));
                    extraTaskGroupList = parsePlans(response.getJSONArray("extra_plans"));
                    List<RewardApplyInfo> applies = new ArrayList<>();
                    JSONArray array = response.getJSONArray("reward_applies");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            applies.add(new RewardApplyInfo(array.getJSONObject(i)));
                        }
                    }
                    rewardApplyList = applies;
                    if (scoreChanged) {
                        scoreSubject.onNext(0);
                    }
                    rewardApplySubject.onNext(0);
                    taskGroupSubject.onNext(0);
                    taskScheduleSubject.onNext(0);
                    if (response.getIntValue("reward_to_pick") > 0) {
                        rewardCheckSubject.onNext(0);
                    }
                    if (stateChanged) {
                        functionStateSubject.onNext(0);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Asked by a growth-plan push: the growth information again (the dates are those of the day
     * the push is for; today's information is what the server answers).
     */
    public void requestGrowthPlan(TokenRequest request, String beginDate, String endDate) {
        requestGrowthInfo(request);
    }

    /**
     * 查询记录状态: the days with task records in the range ("list") and the last day with a record
     * before it ("last_before_record_date").
     */
    public void requestRecordState(final TokenRequest request, String beginDate, String endDate) {
        prepare(request, "getrecordstate");
        request.params.put("begin_date", beginDate);
        request.params.put("end_date", endDate);
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    ArrayList<String> dates = new ArrayList<>();
                    JSONArray array = response.getJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            dates.add(array.getString(i));
                        }
                    }
                    request.extras.put("last_before_record_date", response.getString("last_before_record_date"));
                    request.extras.put("list", dates);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 查询任务进度: the day's tasks ("list", List of TaskScheduleInfo) from the task list.
     */
    public void requestTaskSchedule(final TokenRequest request, String beginDate, String endDate) {
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.resultCode == 10000 && request.isDone()) {
                    JSONArray array = JSON.parseObject(request.responseBody).getJSONArray("list");
                    List<TaskScheduleInfo> tasks = new ArrayList<>();
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            tasks.add(new TaskScheduleInfo(array.getJSONObject(i)));
                        }
                    }
                    request.extras.put("list", tasks);
                }
            }
        });
        requestTaskList(request, beginDate, endDate);
    }

    public void requestTaskScheduleList(TokenRequest request, String beginDate, String endDate) {
        requestTaskSchedule(request, beginDate, endDate);
    }

    /**
     * 确认任务: the parent confirms a done task; its beans are added to the score.
     */
    public void requestConfirmTask(TokenRequest request, String id) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(id);
        requestConfirmTasks(request, ids);
    }

    public void requestConfirmTasks(final TokenRequest request, ArrayList<String> ids) {
        prepare(request, "confirmtasks");
        request.params.put("ids", join(ids));
        send(request, new Runnable() {
            @Override
            public void run() {
                rewardScore = JSON.parseObject(request.responseBody).getLongValue("score");
                scoreSubject.onNext(0);
            }
        });
    }

    public void requestCompleteTask(TokenRequest request, String id) {
        requestConfirmTask(request, id);
    }

    public void requestCompleteTaskList(TokenRequest request, ArrayList<String> ids) {
        requestConfirmTasks(request, ids);
    }

    /**
     * 领取奖励: the rewards of confirmed tasks are taken, which completes the tasks.
     */
    public void requestReceiveRewards(TokenRequest request, ArrayList<String> ids) {
        prepare(request, "receiverewards");
        request.params.put("ids", join(ids));
        send(request, null);
    }

    /**
     * 开关成长计划: 0 on, 2 off.
     */
    public void requestSetFunctionState(TokenRequest request, final int state) {
        prepare(request, "setfunctionstate");
        request.params.put("state", String.valueOf(state));
        send(request, new Runnable() {
            @Override
            public void run() {
                changeFunctionState(state);
            }
        });
    }

    public void setFunctionState(TokenRequest request, int state) {
        requestSetFunctionState(request, state);
    }

    public void requestSwitchFunction(TokenRequest request, int state) {
        requestSetFunctionState(request, state);
    }

    public void requestFunctionState(final TokenRequest request) {
        prepare(request, "getfunctionstate");
        send(request, new Runnable() {
            @Override
            public void run() {
                changeFunctionState(JSON.parseObject(request.responseBody).getIntValue("state"));
            }
        });
    }

    /**
     * 家长确认选项: 1 the parent confirms done tasks, 0 the system does ("value").
     */
    public void requestParentConfirmOption(final TokenRequest request) {
        prepare(request, "getconfirmoption");
        send(request, new Runnable() {
            @Override
            public void run() {
                request.extras.put("value", JSON.parseObject(request.responseBody).getIntValue("value"));
            }
        });
    }

    public void getTaskConfirmOption(TokenRequest request) {
        requestParentConfirmOption(request);
    }

    public void setParentConfirmOption(TokenRequest request, int value) {
        prepare(request, "setconfirmoption");
        request.params.put("value", String.valueOf(value));
        send(request, null);
    }

    public void setTaskConfirmOption(TokenRequest request, int value) {
        setParentConfirmOption(request, value);
    }

    /**
     * 全部计划: ongoing plans ("ing") and finished ones ("finish").
     */
    public void getAllPlans(final TokenRequest request) {
        prepare(request, "getallplans");
        send(request, new Runnable() {
            @Override
            public void run() {
                JSONObject response = JSON.parseObject(request.responseBody);
                request.extras.put("ing", new ArrayList<>(parsePlans(response.getJSONArray("ing"))));
                request.extras.put("finish", new ArrayList<>(parsePlans(response.getJSONArray("finish"))));
            }
        });
    }

    /**
     * Own finished plans to start again from ("finish").
     */
    public void loadCustomTemplates(TokenRequest request) {
        getAllPlans(request);
    }

    /**
     * 系统模板 ("list").
     */
    public void loadSystemTemplates(final TokenRequest request) {
        prepare(request, "getsystemtemplates");
        send(request, new Runnable() {
            @Override
            public void run() {
                JSONObject response = JSON.parseObject(request.responseBody);
                request.extras.put("list", new ArrayList<>(parsePlans(response.getJSONArray("list"))));
            }
        });
    }

    /**
     * 提交计划: creates the plan (empty id) or saves it again, with its certificate picture.
     */
    public void submitCertificate(TokenRequest request, TaskGroupInfo plan) {
        prepare(request, "setplan");
        request.params.put("plan", plan.toJSONObject().toJSONString());
        request.method = OurRequest.ResRequestMethod.Post;
        send(request, null);
    }

    public void deletePlan(TokenRequest request, String planId) {
        prepare(request, "deleteplan");
        request.params.put("planid", planId);
        send(request, null);
    }

    public int getUnreadTaskCount() {
        return unreadTaskCount;
    }

    public int getUnreadRewardCount() {
        return unreadRewardCount;
    }

    /**
     * 获取任务列表
     *
     * @param request   请求参数对象
     * @param beginDate 开始日期，yyyy-MM-dd
     * @param endDate   结束日期，yyyy-MM-dd
     */
    public void requestTaskList(final TokenRequest request, String beginDate, String endDate) {
        request.url = "https://api.service.example/growthplan/gettasklist";
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("begin_date", beginDate);
        request.params.put("end_date", endDate);
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    unreadTaskCount = response.getIntValue("unread_count");
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * 获取奖励列表
     *
     * @param request 请求参数对象
     */
    public void requestRewardList(final TokenRequest request) {
        request.url = "https://api.service.example/growthplan/getrewardlist";
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                mapResponse(request);
                if (request.resultCode == 10000) {
                    JSONObject response = JSON.parseObject(request.responseBody);
                    unreadRewardCount = response.getIntValue("unread_count");
                    List<RewardInfo> rewards = new ArrayList<>();
                    JSONArray array = response.getJSONArray("list");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            rewards.add(new RewardInfo(array.getJSONObject(i)));
                        }
                    }
                    rewardList = rewards;
                    request.extras.put("list", rewards);
                    rewardListSubject.onNext(0);
                    // the waiting applications are counted with the list; the growth home shows
                    // the reward count when the applications change
                    rewardApplySubject.onNext(0);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    private void changeScore(long score) {
        if (score != rewardScore) {
            rewardScore = score;
            scoreSubject.onNext(0);
        }
    }

    private static List<RewardApplyInfo> parseApplies(JSONArray array) {
        List<RewardApplyInfo> applies = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                applies.add(new RewardApplyInfo(array.getJSONObject(i)));
            }
        }
        return applies;
    }

    /**
     * 获取奖励兑换申请列表: the child's exchange applications of the current watch.
     */
    public void requestRewardApplyList(final TokenRequest request) {
        prepare(request, "getrewardapplylist");
        send(request, new Runnable() {
            @Override
            public void run() {
                rewardApplyList = parseApplies(JSON.parseObject(request.responseBody).getJSONArray("list"));
                rewardApplySubject.onNext(0);
            }
        });
    }

    /**
     * 处理奖励兑换申请: action 1 satisfied (the reward's beans are taken from the score), 2 not
     * satisfied. The applications and the score are answered again.
     */
    public void requestHandleRewardApply(final TokenRequest request, RewardApplyInfo applyInfo, int action) {
        prepare(request, "handlerewardapply");
        request.params.put("applyid", applyInfo.getId());
        request.params.put("action", String.valueOf(action));
        send(request, new Runnable() {
            @Override
            public void run() {
                JSONObject response = JSON.parseObject(request.responseBody);
                rewardApplyList = parseApplies(response.getJSONArray("list"));
                changeScore(response.getLongValue("score"));
                rewardApplySubject.onNext(0);
            }
        });
    }

    /**
     * 豆子明细 of the days from beginDate to endDate ("yyyy-MM-dd"): the records ("list",
     * ArrayList of RewardRecordInfo, type 1 earned, 2 spent) and the last day with a record
     * before beginDate ("last_before_record_date", empty when there is none). The score and the
     * pending beans come with it.
     */
    public void requestRewardRecords(final TokenRequest request, String beginDate, String endDate) {
        prepare(request, "getrewardrecords");
        request.params.put("begin_date", beginDate);
        request.params.put("end_date", endDate);
        send(request, new Runnable() {
            @Override
            public void run() {
                JSONObject response = JSON.parseObject(request.responseBody);
                ArrayList<RewardRecordInfo> records = new ArrayList<>();
                JSONArray array = response.getJSONArray("list");
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject record = array.getJSONObject(i);
                        records.add(record.getIntValue("type") == 2 ? new RewardRecordUsedInfo(record) : new RewardRecordObtainInfo(record));
                    }
                }
                String lastBefore = response.getString("last_before_record_date");
                request.extras.put("last_before_record_date", lastBefore == null ? "" : lastBefore);
                request.extras.put("list", records);
                pendingIntegral = response.getIntValue("pending_integral");
                changeScore(response.getLongValue("score"));
            }
        });
    }

    /**
     * 设置奖励: creates the reward (empty id) or saves it again; the reward list is then asked
     * for anew.
     */
    public void setReward(TokenRequest request, RewardInfo reward) {
        prepare(request, "setreward");
        request.params.put("reward", reward.toJSONObject().toJSONString());
        request.method = OurRequest.ResRequestMethod.Post;
        send(request, new Runnable() {
            @Override
            public void run() {
                requestRewardList(new TokenRequest());
            }
        });
    }

    public void deleteReward(TokenRequest request, RewardInfo reward) {
        prepare(request, "deletereward");
        request.params.put("rewardid", reward.getId());
        send(request, new Runnable() {
            @Override
            public void run() {
                requestRewardList(new TokenRequest());
            }
        });
    }
}
