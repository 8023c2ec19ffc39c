/*
 * Runs the growth plan and reward screen. It shows the total score, the reward count with a red
 * dot, and today's task list, or a panel for a switched-off function, or a prompt to create a
 * first plan. Lifecycle calls and swipe refresh go through loadData, which sends TokenRequests to
 * the growth plan model held by AppManager. The model's observables, subscribed in onCreate, call
 * back into refreshViews, the show methods and loadTaskSchedule to redraw. Each request carries
 * one RequestStep whose execute checks the request state: while Getting it may open the shared
 * loading dialog, and once done it closes it and reports failures through ErrorDialogHelper. The
 * taskList field is shared with the inner TaskAdapter, whose row buttons send confirm and receive
 * requests that reload the schedule on success.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardApplyInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskScheduleInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.BottomListDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class GrowthAndRewardActivity extends BaseActivity {

    /**
     * One loading dialog field is shared by every request on this screen. Each step passes the
     * current value to LoadingDialogHelper.showLoading and stores what it returns, and the done
     * branch dismisses whatever the field holds at that moment.
     */
    private LoadingDialog loadingDialog;

    /**
     * Shown only when the model's function state is 2. In that case refreshViews also hides the
     * empty-plan layout, the refresh layout, the menu button and the set-plan text.
     */
    private ConstraintLayout disabledLayout;
    /**
     * Wraps the normal content and is visible only when refreshViews decides a plan, record or
     * reward exists.
     */
    private SwipeRefreshLayout refreshLayout;
    private TextView taskCountText;
    private TextView rewardBeanCountText;
    /**
     * Visible only while at least one reward apply in the model has status 0.
     * showRewardCountAndRedDot sets it on every call.
     */
    private ImageView redDot;
    private ImageView addMenuButton;
    /**
     * Visible only in the empty-plan state, where it takes the place of the menu button. A tap
     * opens the plan settings screen.
     */
    private TextView setPlanText;

    private LinearLayout emptyTaskLayout;
    /**
     * showTaskList makes this clickable and green only when at least one task has status 1.
     * Otherwise it is unclickable and drawn in colorPlanSettingHighlight.
     */
    private TextView confirmAllButton;

    private RecyclerView taskRecycler;
    private TaskAdapter taskAdapter;
    /**
     * Replaced as a whole by loadTaskSchedule with the response's list, and read directly by
     * TaskAdapter. It can become null if the response holds no list, which showTaskList and
     * getItemCount both handle.
     */
    private List<TaskScheduleInfo> taskList = new ArrayList<>();

    private LinearLayout emptyPlanLayout;

    /**
     * Set only by fetchRecordState on success. It starts false, so the empty-plan layout can
     * appear until a record fetch reports a date. Once it is true, refreshViews keeps the normal
     * layout even with no task groups and no rewards.
     */
    private boolean hasRecord = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_and_reward);

        // 传入的手表 ID（可选）
        String watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        // A missing or empty id leaves the current watch as it was, and so does an id not present
        // in the model's watch list. The current watch only changes to one the model already
        // holds.
        if (!TextUtils.isEmpty(watchId)) {
            List<WatchInfo> watchList = AppManager.getInstance().getWatchManagerModel().getWatchList();
            for (WatchInfo watch : watchList) {
                if (watchId.equals(watch.getId())) {
                    AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchId);
                    break;
                }
            }
        }

        // Views are bound before any subscription is made, because every subscriber below writes
        // to these fields.
        initViews();

        // A task group change can move the screen between the empty-plan and normal layouts, so it
        // redraws the layout and then the count and red dot.
        Subscription planSub = AppManager.getInstance().getGrowthPlanModel().getTaskGroupChangedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshViews();
                showRewardCountAndRedDot();
            }
        });
        // All six subscriptions use the key toString(), so the single unsubscribeAll(toString())
        // in onDestroy releases them together. Without that, callbacks could write to the views of
        // a destroyed activity.
        SubscriptionManager.add(toString(), planSub);

        Subscription rewardSub = AppManager.getInstance().getGrowthPlanModel().getScoreChangedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                showRewardScore();
            }
        });
        SubscriptionManager.add(toString(), rewardSub);

        // A function state change redraws the layout and then calls loadData. loadData only starts
        // the fetches when the new state is 0.
        Subscription syncSub = AppManager.getInstance().getGrowthPlanModel().getFunctionStateChangedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshViews();
                loadData();
            }
        });
        SubscriptionManager.add(toString(), syncSub);

        // This is the only caller that passes autoShow true, so only this event can open the
        // reward dialog. loadData passes false.
        Subscription checkSub = AppManager.getInstance().getGrowthPlanModel().getRewardCheckObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                checkRewardList(true);
            }
        });
        SubscriptionManager.add(toString(), checkSub);

        // A reward apply change affects only the count text and the red dot, not the layout.
        Subscription resetSub = AppManager.getInstance().getGrowthPlanModel().getRewardApplyChangedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                showRewardCountAndRedDot();
            }
        });
        SubscriptionManager.add(toString(), resetSub);

        // 刷新任务列表
        Subscription loadSub = AppManager.getInstance().getGrowthPlanModel().getTaskScheduleChangedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // The schedule is fetched again rather than read from the event's integer.
                // refreshViews then runs so the layout matches the model's groups and rewards.
                loadTaskSchedule();
                refreshViews();
            }
        });
        SubscriptionManager.add(toString(), loadSub);
    }

    @Override
    protected void onResume() {
        // This runs on every resume, including the first one after onCreate. Coming back from the
        // plan, reward or settings screens therefore fetches fresh data.
        loadData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.unsubscribeAll(toString());
        super.onDestroy();
    }

    /**
     * Binds the view fields and wires the listeners, but sets no visibility. refreshViews decides
     * which layout shows.
     */
    private void initViews() {
        setTitleRes(R.string.growth_title);

        addMenuButton = findViewById(R.id.iv_add_menu);
        // The menu button opens a bottom list with three actions: create a plan, list all plans,
        // and plan settings. Each one starts its screen from the tapped view's context.
        addMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<BottomListDialog.ActionAdapter.ActionItem> list = new ArrayList<BottomListDialog.ActionAdapter.ActionItem>();
                list.add(new BottomListDialog.ActionAdapter.ActionItem(R.drawable.icon_menu_create, getString(R.string.growth_add_plan), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GrowthAndRewardActivity.this, PlanSetCreateNewPlanActivity.class);
                        v.getContext().startActivity(intent);
                    }
                }));

                list.add(new BottomListDialog.ActionAdapter.ActionItem(R.drawable.icon_menu_plan, getString(R.string.growth_plan_list), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GrowthAndRewardActivity.this, AllPlanActivity.class);
                        v.getContext().startActivity(intent);
                    }
                }));

                list.add(new BottomListDialog.ActionAdapter.ActionItem(R.drawable.icon_menu_setting, getString(R.string.growth_plan_setting), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GrowthAndRewardActivity.this, GrowthPlanSetActivity.class);
                        v.getContext().startActivity(intent);
                    }
                }));

                BottomListDialog.ActionAdapter adapter = new BottomListDialog.ActionAdapter(list);
                BottomListDialog.Builder builder = new BottomListDialog.Builder(v.getContext());
                builder.setLayoutManager(new LinearLayoutManager(v.getContext()))
                .setAdapter(adapter)
                .show();
            }
        });

        addMenuButton.setImageResource(R.drawable.icon_menu);

        setPlanText = findViewById(R.id.tv_status_set_plan);
        setPlanText.setText(R.string.growth_plan_setting);
        setPlanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GrowthAndRewardActivity.this, GrowthPlanSetActivity.class);
                v.getContext().startActivity(intent);
            }
        });

        disabledLayout = findViewById(R.id.cl_function_disabled);

        refreshLayout = findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped right after loadData starts its requests, without waiting
                // for them. Progress after that shows only through the loading dialog that
                // fetchGrowthStats opens when the function state is 0.
                loadData();
                refreshLayout.setRefreshing(false);
            }
        });

        rewardBeanCountText = findViewById(R.id.tv_reward_bean_number);
        taskCountText = findViewById(R.id.tv_reward_task_count);
        redDot = findViewById(R.id.iv_red_dot);

        emptyTaskLayout = findViewById(R.id.ll_empty_task);
        confirmAllButton = findViewById(R.id.tv_confirm_all);

        taskRecycler = findViewById(R.id.recycler_task_view);
        taskRecycler.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                // Prevent from scrolling
                return false;
            }
        });

        taskAdapter = new TaskAdapter();
        taskRecycler.setAdapter(taskAdapter);
        // The row spacing comes from the space_default dimension, converted to whole pixels by the
        // int cast.
        taskRecycler.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.space_default)));

        emptyPlanLayout = findViewById(R.id.ll_empty_plan);
    }

    /**
     * Sends no request itself. It collects the ids of tasks with status 1, the only status whose
     * row shows a confirm button. For statuses [0, 1, 1, 3] it collects the ids of the second and
     * third tasks. A confirmation dialog then sends them all in one batch. Its public (View)
     * signature is the form an android:onClick layout attribute needs.
     */
    public void onClickTvConfirmAll(View view) {

        ArrayList<String> ids = new ArrayList<>();
        if(taskList != null && taskList.size() > 0) {
            for(TaskScheduleInfo task : taskList) {
                if(task.getStatus() == 1) {
                    ids.add(task.getId());
                }
            }
        }
        // With no status-1 task, an error dialog is shown and nothing is sent. This also covers a
        // null or empty taskList.
        if(ids.size() == 0) {
            ErrorDialogHelper.showErrorResId(this, R.string.growth_no_task_to_confirm);
            return;
        }

        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.growth_confirm_all_task)
                .setMessage(R.string.growth_confirm_task_tip)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.continue_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before the batch request starts. On success
                        // confirmTasks reloads the schedule, so the confirmed rows and the
                        // confirm-all button update.
                        dialog.dismiss();
                        confirmTasks(ids);
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    public void onClickBtnCreatePlan(View view) {
        // Reached from the empty-plan prompt, and opens the same create screen as the first menu
        // action.
        Intent intent = new Intent(this, PlanSetCreateNewPlanActivity.class);
        startActivity(intent);
    }

    /**
     * Picks exactly one of three layouts from model state: disabled when the function state is 2,
     * the empty-plan prompt, or the normal content. It never touches the task list inside the
     * normal content; showTaskList handles that.
     */
    private void refreshViews() {
        if(AppManager.getInstance().getGrowthPlanModel().getFunctionState() == 2) {
            disabledLayout.setVisibility(View.VISIBLE);
            emptyPlanLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
            addMenuButton.setVisibility(View.GONE);
            setPlanText.setVisibility(View.GONE);
        }
        else {
            disabledLayout.setVisibility(View.GONE);
            //判断是否设置过计划，如果没有设置过且列表为空，则让用户去设置
            List<TaskGroupInfo> groups = AppManager.getInstance().getGrowthPlanModel().getTaskGroupList();
            List<TaskGroupInfo> moreGroups = AppManager.getInstance().getGrowthPlanModel().getExtraTaskGroupList();
            // The empty-plan prompt needs all four conditions: no task groups, no extra groups,
            // hasRecord false, and an empty reward list. Example: state 0, both group lists empty
            // and no rewards, but fetchRecordState found a date, so hasRecord is true. That leads
            // to the else branch and the normal layout with score and count.
            if((groups == null || groups.size() == 0) && (moreGroups == null || moreGroups.size() == 0) && !hasRecord && AppManager.getInstance().getGrowthPlanModel().getRewardList().size() == 0) {
                emptyPlanLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
                addMenuButton.setVisibility(View.GONE);
                // In this state setPlanText replaces the menu button as the header action, so the
                // user reaches plan settings without the menu.
                setPlanText.setVisibility(View.VISIBLE);
            }
            else {
                emptyPlanLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                addMenuButton.setVisibility(View.VISIBLE);
                setPlanText.setVisibility(View.GONE);

                // These two calls only write the score, the reward count and
                // the red dot from the model.
                showRewardScore();
                showRewardCountAndRedDot();
            }
        }
    }

    private void showRewardScore() {
        // 总分数
        rewardBeanCountText.setText(String.valueOf(AppManager.getInstance().getGrowthPlanModel().getRewardScore()));
    }

    private void showRewardCountAndRedDot() {
        // 奖励个数
        taskCountText.setText(String.valueOf(AppManager.getInstance().getGrowthPlanModel().getRewardList().size()));

        // 存在状态为0的奖励申请时显示红点
        boolean hasNoReceiveReward = false;
        // The loop stops at the first apply with status 0. Statuses [1, 0, 2] show the dot after
        // the second item; an empty list or all non-zero statuses hide it.
        if(AppManager.getInstance().getGrowthPlanModel().getRewardApplyList().size() > 0) {
            Iterator<RewardApplyInfo> it = AppManager.getInstance().getGrowthPlanModel().getRewardApplyList().iterator();
            while (it.hasNext()) {
                RewardApplyInfo info = it.next();
                if (info.getStatus() == 0) {
                    hasNoReceiveReward = true;
                    break;
                }
            }
        }
        if(hasNoReceiveReward) {
            redDot.setVisibility(View.VISIBLE);
        }
        else {
            redDot.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty list shows the empty layout and disables confirm-all. Otherwise the whole
     * list has been replaced, so the adapter gets a full data-set notification rather than
     * per-item ones.
     */
    private void showTaskList() {
        if(taskList == null || taskList.size() == 0) {
            emptyTaskLayout.setVisibility(View.VISIBLE);
            taskRecycler.setVisibility(View.GONE);
            confirmAllButton.setClickable(false);
            confirmAllButton.setTextColor(getResources().getColor(R.color.colorPlanSettingHighlight));
        }
        else {
            taskRecycler.setVisibility(View.VISIBLE);
            emptyTaskLayout.setVisibility(View.GONE);
            taskAdapter.notifyDataSetChanged();
            boolean hasItem = false;
            // The loop does not stop at a match. The result is still just whether any task has
            // status 1; for statuses [3, 1, 0], hasItem ends true.
            for(TaskScheduleInfo info : taskList) {
                if(info.getStatus() == 1) {
                    hasItem = true;
                }
            }
            if(hasItem) {
                confirmAllButton.setClickable(true);
                confirmAllButton.setTextColor(getResources().getColor(R.color.colorRewardTaskStatusGreen));
            }
            else {
                confirmAllButton.setClickable(false);
                confirmAllButton.setTextColor(getResources().getColor(R.color.colorPlanSettingHighlight));
            }
        }
    }

    /**
     * For function state 0 it starts three fetches: record state, growth stats, and the reward
     * list without the auto dialog. None of them calls refreshViews or showTaskList itself, so on
     * this branch the layout changes only through the onCreate subscriptions. Any other state just
     * redraws; for example, state 2 shows the disabled layout. The task schedule is not fetched
     * here; loadTaskSchedule runs on the schedule-changed event or after a confirm or receive.
     */
    private void loadData() {
        if(AppManager.getInstance().getGrowthPlanModel().getFunctionState() == 0 ) {
            fetchRecordState();
            fetchGrowthStats();
            checkRewardList(false);
        }
        else {
            refreshViews();
        }
    }


    public void onClickLlRewardBeanNumber(View view) {
        // Opens the score detail screen from the score area.
        Intent intent = new Intent(this, RewardScoreDetailActivity.class);
        startActivity(intent);
    }

    public void onClickLlRewardNumber(View view) {
        // Opens the reward list screen, the same one the reward dialog's positive button opens.
        Intent intent = new Intent(this, RewardListActivity.class);
        startActivity(intent);
    }

    // 开启成长计划
    public void onClickBtnTurnFunctionOn(View view) {
        // Requests state 0, the only state in which loadData fetches. The screen then changes
        // through the function-state subscription.
        setGrowthPlanState(0);
    }

    /**
     * Fetches the record state silently: the Getting branch returns without opening the loading
     * dialog. On success the two extras decide hasRecord. Result -10006 is left out of the error
     * dialog, as in the other fetches. Any other code except 10000 shows
     * growth_fetch_record_state_failed with that code.
     */
    private void fetchRecordState() {

        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                else if (request.isDone()) {
                    if (request.resultCode == 10000) {

                        String lastDate = (String)request.extras.get("last_before_record_date");
                        List<String> date_list = (ArrayList<String>) request.extras.get("list");
                        // hasRecord is true if either a last date before the record or a non-empty
                        // date list came back. It only takes effect the next time refreshViews
                        // runs, since nothing here redraws the layout.
                        if(TextUtils.isEmpty(lastDate) && (date_list == null || date_list.size() == 0)) {
                            hasRecord = false;
                        }
                        else {
                            hasRecord = true;
                        }

                    }
                    else if(request.resultCode != -10006) {
                        // 展示错误信息框
                        ErrorDialogHelper.showErrorCode(GrowthAndRewardActivity.this, R.string.growth_fetch_record_state_failed, request.resultCode);
                    }
                }
            }
        });
        // The same date is passed as both ends of the range, so only today is asked for.
        AppManager.getInstance().getGrowthPlanModel().requestRecordState(request, DateUtil.getTodayDate(), DateUtil.getTodayDate());
    }


    /**
     * The only request started by loadData that opens the loading dialog while Getting. Its
     * success branch uses nothing from the response, so this method changes no view on success.
     */
    private void fetchGrowthStats() {

        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthAndRewardActivity.this, loadingDialog);
                }
                else if(request.isDone()) {
                    // The dialog is closed before the result code is checked, so it closes on
                    // failure too. Every request step in this class closes it this way.
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {

                    }
                    else if(request.resultCode != -10006) {
                        // 展示错误信息框
                        ErrorDialogHelper.showErrorCode(GrowthAndRewardActivity.this, R.string.growth_fetch_growth_status_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestGrowthInfo(request);
    }

    /**
     * Fetches the reward list silently. On success, when autoShow is true and the model's reward
     * list is null or empty, it opens the reward dialog. For example, checkRewardList(true) with 0
     * rewards shows it, with 3 rewards it does not, and checkRewardList(false) never does.
     */
    private void checkRewardList(boolean autoShow) {

        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                else if (request.isDone()) {
                    if (request.resultCode == 10000) {
                        //if need to auto show the dialog, and the reward list is empty
                        if(autoShow && (AppManager.getInstance().getGrowthPlanModel().getRewardList()== null || AppManager.getInstance().getGrowthPlanModel().getRewardList().size() == 0)) {
                            //show dialog that leads to the reward list page
                            showRewardListDialog();
                        }
                    }
                    else if(request.resultCode != -10006) {
                        // 展示错误信息框
                        ErrorDialogHelper.showErrorCode(GrowthAndRewardActivity.this, R.string.growth_fetch_reward_list_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestRewardList(request);
    }


    /**
     * Sends the requested function state with the loading dialog open while Getting. Its only
     * caller passes 0.
     */
    private void setGrowthPlanState(final int state) {

        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthAndRewardActivity.this, loadingDialog);
                }
                else if(request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Success changes nothing here. The response to a state change runs in the
                    // function-state-changed subscription, which calls refreshViews and
                    // loadData. Unlike the fetches, every failure code shows an error, with no
                    // -10006 exception.
                    if (request.resultCode == 10000) {

                    }
                    else {
                        // 展示错误信息框
                        ErrorDialogHelper.showErrorCode(GrowthAndRewardActivity.this, R.string.growth_plan_state_change_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestSetFunctionState(request, state);
    }

    /**
     * Fetches today's task schedule with the loading dialog. On success it replaces taskList and
     * redraws through showTaskList.
     */
    private void loadTaskSchedule() {

        // 查询任务进度
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthAndRewardActivity.this, loadingDialog);
                }
                else if(request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // The field is assigned before showTaskList runs, because the adapter
                        // reads taskList directly when notified. A response without a list stores
                        // null, which is shown as the empty-task layout.
                        taskList = (List<TaskScheduleInfo>) request.extras.get("list");
                        showTaskList();
                    }
                    else if(request.resultCode != -10006) {
                        // 展示错误信息框
                        ErrorDialogHelper.showErrorCode(GrowthAndRewardActivity.this, R.string.growth_load_task_schedule_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestTaskSchedule(request, DateUtil.getTodayDate(), DateUtil.getTodayDate());
    }

    /**
     * Confirms one task from its row's button. On success the schedule is fetched again so that
     * row's status and the confirm-all button update. Unlike the fetches, every code other than
     * 10000 shows the error, including -10006.
     */
    private void confirmTask(String id) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthAndRewardActivity.this, loadingDialog);
                }
                else if(request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        loadTaskSchedule();
                    }
                    else {
                        // 展示错误信息框
                        ErrorDialogHelper.showErrorCode(GrowthAndRewardActivity.this, R.string.growth_confirm_task_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestConfirmTask(request, id);
    }

    /**
     * The batch form of confirmTask, with the same result handling. Its ids come from
     * onClickTvConfirmAll, which never calls it with an empty list.
     */
    private void confirmTasks(ArrayList<String> ids) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthAndRewardActivity.this, loadingDialog);
                }
                else if(request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        loadTaskSchedule();
                    }
                    else {
                        // 展示错误信息框
                        ErrorDialogHelper.showErrorCode(GrowthAndRewardActivity.this, R.string.growth_confirm_task_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestConfirmTasks(request, ids);
    }

    /**
     * Sends the ids whose rewards are to be received. The row button passes exactly one. On
     * success only the schedule is fetched again; this method does not redraw the score or the
     * reward count itself. All failures show growth_receive_reward_failed.
     */
    private void receiveRewards(ArrayList<String> ids) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthAndRewardActivity.this, loadingDialog);
                }
                else if(request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        loadTaskSchedule();
                    }
                    else {
                        // 展示错误信息框
                        ErrorDialogHelper.showErrorCode(GrowthAndRewardActivity.this, R.string.growth_receive_reward_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestReceiveRewards(request, ids);
    }

    /**
     * 显示奖励Dialog
     */
    private void showRewardListDialog() {
        // The positive button opens the reward list screen. Cancel, the back key or a touch
        // outside only close the dialog.
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.growth_there_is_reward)
                .setMessage(R.string.growth_go_to_receive)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setPositiveButton(R.string.growth_receive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(GrowthAndRewardActivity.this, RewardListActivity.class);
                        startActivity(intent);
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    /**
     * An untyped adapter over the outer taskList. onBindViewHolder casts to TaskViewHolder, which
     * holds because inflateItemView is the only place holders are created.
     */
    protected class TaskAdapter extends RecyclerView.Adapter {

        /**
         * Looks up every row view once when the row is inflated, so binding only sets values.
         */
        protected class TaskViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView beginTimeText;
            TextView titleText;
            ImageView rewardIcon;
            TextView rewardNumberText;
            Button confirmButton;
            Button receiveButton;
            TextView statusText;

            TaskViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.iv_task_icon);
                beginTimeText = v.findViewById(R.id.tv_task_begin_time);
                titleText = v.findViewById(R.id.tv_task_title);
                rewardIcon = v.findViewById(R.id.iv_star);
                rewardNumberText = v.findViewById(R.id.tv_reward_number);
                confirmButton = v.findViewById(R.id.btn_confirm_task);
                receiveButton = v.findViewById(R.id.btn_receive_reward);
                statusText = v.findViewById(R.id.tv_task_status);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTaskItem((TaskViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent, viewType);
        }

        public TaskViewHolder inflateItemView(ViewGroup parent, int viewType) {
            // Every row uses the view_task_item layout and is inflated without being attached,
            // leaving attachment to the RecyclerView.
            return new TaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_task_item, parent, false));
        }

        /**
         * Glide loads the task icon, with the logo shown until it arrives. The reward number gets
         * an "X" prefix, so 3 becomes "X3".
         */
        public void bindTaskItem(final TaskViewHolder holder, int pos) {
            final TaskScheduleInfo task = taskList.get(pos);
            Glide.with(holder.itemView.getContext()).load(task.getIcon()).placeholder(R.drawable.logo).into(holder.icon);
            holder.beginTimeText.setText(task.getBeginTime());
            holder.titleText.setText(task.getTitle());
            holder.rewardNumberText.setText("X" + task.getRewardNumber());
            // Only status 1 shows the confirm and receive buttons and hides the status text.
            // Statuses 0, 2 and 3 show a coloured status text and make both buttons INVISIBLE,
            // which keeps their space in the row. A status outside 0 to 3 sets none of these
            // views, so a recycled holder keeps the previous row's state.
            switch (task.getStatus()) {
                case 0:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setTextColor(getResources().getColor(R.color.colorRewardRed));
                    holder.statusText.setText(R.string.growth_in_progress);
                    holder.confirmButton.setVisibility(View.INVISIBLE);
                    holder.receiveButton.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    holder.statusText.setVisibility(View.GONE);
                    holder.confirmButton.setVisibility(View.VISIBLE);
                    holder.receiveButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setTextColor(getResources().getColor(R.color.colorDeviceSettingContent));
                    holder.statusText.setText(R.string.growth_receive_reward);
                    holder.confirmButton.setVisibility(View.INVISIBLE);
                    holder.receiveButton.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setTextColor(getResources().getColor(R.color.colorDeviceSettingContent));
                    holder.statusText.setText(R.string.growth_complete);
                    holder.confirmButton.setVisibility(View.INVISIBLE);
                    holder.receiveButton.setVisibility(View.INVISIBLE);
                    break;
            }

            // Listeners are set on every bind and replace the holder's old ones, so a recycled row
            // acts on the task bound now. The task is captured as final for the click.
            holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmTask(task.getId());
                }
            });

            holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The receive action wraps the single task id in a list because receiveRewards
                    // takes a list of ids.
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(task.getId());
                    receiveRewards(ids);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list, which loadTaskSchedule can store when a response has no
            // list.
            if(taskList == null) {
                return 0;
            }
            return taskList.size();
        }
    }
}
