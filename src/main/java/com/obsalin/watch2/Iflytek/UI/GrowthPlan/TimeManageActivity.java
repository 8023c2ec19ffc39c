/*
 * Shows today's task schedule for the current watch and lets the user confirm tasks, open plan
 * screens and turn the feature on. onCreate may select a watch from the intent, builds the views
 * and subscribes to three model events, all released in onDestroy; onResume then calls
 * checkFunctionState, which either fetches the function state or renders. Each server call builds
 * a TokenRequest whose one step shows the shared loading dialog while Getting and, when done,
 * dismisses it and acts on resultCode. Completing tasks reloads the schedule list, which stores
 * the new schedules and calls refreshViews to pick the visible layout.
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
import com.obsalin.watch2.R;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskScheduleInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.BottomListDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class TimeManageActivity extends BaseActivity {

    /**
     * refreshViews sets the visibility of these layouts from the function state, the model's two
     * plan lists and schedules.
     */
    private ConstraintLayout emptyStateLayout;
    private LinearLayout noPlanLayout;
    private LinearLayout noTaskLayout;
    private LinearLayout taskLayout;
    private ImageView addPlanButton;
    private SwipeRefreshLayout refreshLayout;
    private TextView confirmAllText;
    private RecyclerView scheduleList;
    private ScheduleAdapter scheduleAdapter;

    /**
     * Today's schedules, empty at start and replaced wholesale by loadScheduleList; the adapter,
     * refreshViews and the confirm-all handler all read this field.
     */
    private List<TaskScheduleInfo> schedules = new ArrayList<>();

    /**
     * Shared by every request's step: showLoading receives the last dialog and returns the one to
     * keep, so all requests go through this one field.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_manage);
        setTitleRes(R.string.time_manage);
        // A watch id from the intent becomes the current watch only if it is in the model's watch
        // list; an empty or unknown id leaves the current watch as it was, and the choice is made
        // before onResume issues any request.
        String targetId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        if (!TextUtils.isEmpty(targetId)) {
            List<WatchInfo> watchList = AppManager.getInstance().getWatchManagerModel().getWatchList();
            for (WatchInfo watchInfo : watchList) {
                if (targetId.equals(watchInfo.getId())) {
                    AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(targetId);
                    break;
                }
            }
        }

        // Views are built before subscribing because the callbacks below can reach refreshViews,
        // which uses the view fields.
        initViews();
        // A change of function state re-runs the same check that onResume does.
        Subscription fetchedSubscription = AppManager.getInstance().getGrowthPlanModel().getFunctionStateChangedEvent().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                checkFunctionState();
            }
        });
        // All three subscriptions share the key this.toString(), so the single unsubscribeAll in
        // onDestroy releases them together.
        SubscriptionManager.addSubscription(this.toString(), fetchedSubscription);

        // Any change to task schedules reloads today's list from the server.
        Subscription refreshSubscription = AppManager.getInstance().getGrowthPlanModel().getTaskScheduleChangedEvent().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                loadScheduleList();
            }
        });
        SubscriptionManager.addSubscription(this.toString(), refreshSubscription);

        // A score change re-fetches growth info with isJustDoneTask true, which may end in the
        // reward dialog.
        Subscription stateSubscription = AppManager.getInstance().getGrowthPlanModel().getScoreChangedObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                loadPlanStatus(true);
            }
        });
        SubscriptionManager.addSubscription(this.toString(), stateSubscription);
    }

    @Override
    protected void onResume() {
        // Re-checked on every resume, so coming back to this screen renders from the current
        // function state.
        checkFunctionState();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops every subscription registered under this activity's key, so the model's events
        // stop calling into the destroyed activity.
        SubscriptionManager.unsubscribeAll(this.toString());
        super.onDestroy();
    }

    private void initViews() {
        emptyStateLayout = findViewById(R.id.b_status_bar_is_empty);
        noPlanLayout = findViewById(R.id.b_status_bar_plan_is_empty);
        noTaskLayout = findViewById(R.id.b_status_bar_task_is_empty);
        addPlanButton = findViewById(R.id.b_header_right_button);
        // The header button opens a bottom sheet with three actions: new plan, all plans and
        // task-confirmation settings.
        addPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<BottomListDialog.ActionAdapter.ActionItem> actionItems = new ArrayList<>();
                actionItems.add(new BottomListDialog.ActionAdapter.ActionItem(R.drawable.ic_write, getString(R.string.new_plan), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TimeManageActivity.this, PlanSetCreateNewPlanActivity.class);
                        v.getContext().startActivity(intent);
                    }
                }));
                actionItems.add(new BottomListDialog.ActionAdapter.ActionItem(R.drawable.ic_plan, getString(R.string.all_plan), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TimeManageActivity.this, AllPlanActivity.class);
                        v.getContext().startActivity(intent);
                    }
                }));
                actionItems.add(new BottomListDialog.ActionAdapter.ActionItem(R.drawable.ic_confirm, getString(R.string.how_to_confirm_task), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TimeManageActivity.this, SetTaskConfirmOptionActivity.class);
                        v.getContext().startActivity(intent);
                    }
                }));
                new BottomListDialog.Builder(v.getContext())
                        .setLayoutManager(new LinearLayoutManager(v.getContext()))
                        .setAdapter(new BottomListDialog.ActionAdapter(actionItems))
                        .show();
            }
        });
        addPlanButton.setImageResource(R.drawable.add);
        taskLayout = findViewById(R.id.b_status_bar_task_is_ready);
        refreshLayout = findViewById(R.id.b_status_bar_refresh_layout);
        // The swipe spinner is stopped at once; progress for the reload is shown by the loading
        // dialog that loadScheduleList's step opens.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadScheduleList();
                refreshLayout.setRefreshing(false);
            }
        });
        confirmAllText = findViewById(R.id.b_confirm_all);
        scheduleList = findViewById(R.id.b_schedule_list);
        // Vertical scrolling is turned off for this list's layout manager, so the list never
        // scrolls on its own.
        scheduleList.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        scheduleAdapter = new ScheduleAdapter();
        scheduleList.setAdapter(scheduleAdapter);
        // Rows are spaced by msgAsReplyMarginVertical in pixels; the int cast drops any fraction.
        scheduleList.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.msgAsReplyMarginVertical)));
    }

    /**
     * Picks which layout shows: state 2 shows the empty-state layout and hides the others it sets;
     * any other state goes on to the plan and schedule checks.
     */
    private void refreshViews() {
        int status = AppManager.getInstance().getGrowthPlanModel().getFunctionState();
        if (status == 2) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            noTaskLayout.setVisibility(View.GONE);
            addPlanButton.setVisibility(View.GONE);
            noPlanLayout.setVisibility(View.GONE);
        } else {
            emptyStateLayout.setVisibility(View.GONE);

            List<TaskGroupInfo> singlePlans = AppManager.getInstance().getGrowthPlanModel().getTaskGroupList();
            List<TaskGroupInfo> doublePlans = AppManager.getInstance().getGrowthPlanModel().getExtraTaskGroupList();

            // The no-plan screen needs both the main and extra plan lists null or empty; one
            // non-empty list is enough to fall through to the schedule view.
            if (singlePlans == null || singlePlans.size() == 0) {
                if (doublePlans == null || doublePlans.size() == 0) {
                    addPlanButton.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    noTaskLayout.setVisibility(View.GONE);
                    taskLayout.setVisibility(View.GONE);
                    noPlanLayout.setVisibility(View.VISIBLE);

                    return;
                }
            }

            addPlanButton.setVisibility(View.VISIBLE);
            noPlanLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            // Null or empty schedules show the no-task layout; the adapter is then not notified.
            if (schedules == null || schedules.size() == 0) {
                noTaskLayout.setVisibility(View.VISIBLE);
                taskLayout.setVisibility(View.GONE);
            } else {
                taskLayout.setVisibility(View.VISIBLE);
                noTaskLayout.setVisibility(View.GONE);

                // The adapter is notified only in this branch, after loadScheduleList has replaced
                // schedules.
                scheduleAdapter.notifyDataSetChanged();

                // "confirm all" is enabled only when some task waits for confirmation
                boolean isShowAll = false;
                // The loop scans the whole list; for statuses 0, 1, 3 the flag turns on at the
                // second item and the text becomes blue and clickable.
                for (TaskScheduleInfo item : schedules) {
                    if (item.getStatus() == 1) {
                        isShowAll = true;
                    }
                }
                if (isShowAll) {
                    confirmAllText.setClickable(true);
                    confirmAllText.setTextColor(getResources().getColor(R.color.blue));
                } else {
                    confirmAllText.setClickable(false);
                    confirmAllText.setTextColor(getResources().getColor(R.color.gray_less));
                }
            }
        }
    }

    /**
     * This re-checks the function state. State 0 fetches the state
     * from the server; any other state renders from the model's plan lists and the current
     * schedules.
     */
    private void checkFunctionState() {
        int functionStatus = AppManager.getInstance().getGrowthPlanModel().getFunctionState();
        if (functionStatus == 0) {
            loadFunctionState();
        } else {
            refreshViews();
        }
    }

    /**
     * Opens the intro page in H5Activity, titled with the time_manage string.
     */
    public void onClickTvWhyNeedTimeManager(View view) {
        Intent intent = new Intent(this, H5Activity.class);
        intent.putExtra("INTENT_KEY_TITLE", getString(R.string.time_manage));
        intent.putExtra("INTENT_KEY_URL", "https://watchhelp.example/pages/independence_page/time_manage_intro.html");
        startActivity(intent);
    }

    public void onClickBtnCreateFirstPlan(View view) {
        Intent intent = new Intent(this, PlanSetCreateNewPlanActivity.class);
        startActivity(intent);
    }

    /**
     * Collects the ids of every schedule whose status is 1, the same rows whose action button is
     * shown; with none it shows an error, otherwise it asks for confirmation before sending them
     * all in one request.
     */
    public void onClickTvConfirmAll(View view) {
        // final because the dialog's positive listener sends this list after the method has
        // returned.
        final ArrayList<String> ids = new ArrayList<>();
        if (schedules != null && schedules.size() > 0) {
            for (TaskScheduleInfo item : schedules) {
                if (item.getStatus() == 1) {
                    ids.add(item.getId());
                }
            }
        }
        if (ids.size() == 0) {
            ErrorDialogHelper.showErrorResId(this, R.string.growth_plan_confirm_all_error);
        } else {
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.growth_plan_confirm_all_hint)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog is dismissed first, then the batch request starts, and
                            // its step shows its own loading dialog.
                            completeTasks(ids);
                        }
                    })
                    .setCancelable(true).setCanceledOnTouchOutside(true).show();
        }
    }

    /**
     * Passes status 0 to switchFunction; the screen itself changes here only through an error
     * dialog when resultCode is not 10000.
     */
    public void onClickBtnTurnFunctionOn(View view) {
        switchFunction(0);
    }

    /**
     * Binds schedules to item_task_schedule rows, reading the activity's schedules field at bind
     * time, so replacing that field and notifying is enough to show a new list.
     */
    protected class ScheduleAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ScheduleAdapter.this.createScheduleViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScheduleAdapter.this.bindScheduleItem((ScheduleViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // schedules is reassigned from the request's extras, so it is checked for null here,
            // as in refreshViews.
            if (schedules == null) {
                return 0;
            }
            return schedules.size();
        }

        public ScheduleViewHolder createScheduleViewHolder(ViewGroup parent, int viewType) {
            return new ScheduleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task_schedule, parent, false));
        }

        /**
         * Fills one row: status 0 shows an orange unfinished label, 1 hides the label and shows
         * the action button, 2 shows reject and 3 complete in black, and the button is invisible
         * for 0, 2 and 3.
         */
        public void bindScheduleItem(ScheduleViewHolder holder, int position) {
            final TaskScheduleInfo schedule = schedules.get(position);
            Glide.with(holder.itemView.getContext()).load(schedule.getIcon()).placeholder(R.drawable.icon_default).into(holder.iconView);
            holder.beginTimeText.setText(schedule.getBeginTime());
            holder.titleText.setText(schedule.getTitle());
            // The reward number is prefixed with X, so a reward of 5 reads X5.
            holder.rewardText.setText("X" + String.valueOf(schedule.getRewardNumber()));

            switch (schedule.getStatus()) {
                case 0:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setTextColor(getResources().getColor(R.color.status_unfinished_orange));
                    holder.statusText.setText(R.string.unfinished);
                    holder.actionButton.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    holder.statusText.setVisibility(View.GONE);
                    holder.actionButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setTextColor(getResources().getColor(R.color.black));
                    holder.statusText.setText(R.string.reject);
                    holder.actionButton.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setTextColor(getResources().getColor(R.color.black));
                    holder.statusText.setText(R.string.complete);
                    holder.actionButton.setVisibility(View.INVISIBLE);
                    break;
            }

            // The listener is set for every row, but only a row where the switch made the button
            // visible can be tapped; schedule is final, so the row's own id is captured.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeTask(schedule.getId());
                }
            });
        }

        /**
         * Holds the row's views, looked up once per inflated row so that each bind only sets
         * values.
         */
        protected class ScheduleViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView beginTimeText;
            TextView titleText;
            ImageView arrowImage;
            TextView rewardText;
            Button actionButton;
            TextView statusText;

            ScheduleViewHolder(View itemView) {
                super(itemView);
                this.iconView = itemView.findViewById(R.id.b_icon);
                this.beginTimeText = itemView.findViewById(R.id.b_time);
                this.titleText = itemView.findViewById(R.id.b_title);
                this.arrowImage = itemView.findViewById(R.id.b_next);
                this.rewardText = itemView.findViewById(R.id.b_reward);
                this.actionButton = itemView.findViewById(R.id.b_action);
                this.statusText = itemView.findViewById(R.id.b_status);
            }
        }
    }

    /**
     * Asks the model to switch the function to the given status; the step only manages the loading
     * dialog and reports any resultCode other than 10000.
     */
    private void switchFunction(final int status) {
        final TokenRequest request = new TokenRequest();
        // The step runs as the request's state changes: while Getting it shows the shared loading
        // dialog, reusing the existing one, and once isDone it dismisses it before checking
        // resultCode.
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TimeManageActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(TimeManageActivity.this, R.string.growth_plan_switch_function_error, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestSwitchFunction(request, status);
    }

    /**
     * Requests today's schedules, with today as both the start and the end of the range. On 10000
     * it replaces schedules and re-renders, on -10006 it shows nothing, and any other code shows
     * an error.
     */
    private void loadScheduleList() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TimeManageActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Whatever the model stored under list, null included, replaces schedules;
                        // refreshViews and getItemCount both treat null as no tasks.
                        schedules = (ArrayList<TaskScheduleInfo>) request.extras.get("list");
                        refreshViews();
                    } else if (request.resultCode != -10006) {
                        ErrorDialogHelper.showErrorCode(TimeManageActivity.this, R.string.growth_plan_load_error, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestTaskScheduleList(request, DateUtil.getTodayDate(), DateUtil.getTodayDate());
    }

    /**
     * Completes one task by schedule id. On 10000 it reloads the schedule list, which redraws the
     * rows and the confirm-all state; otherwise it shows complete_failed with the code.
     */
    private void completeTask(final String scheduleId) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TimeManageActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        loadScheduleList();
                    } else {
                        ErrorDialogHelper.showErrorCode(TimeManageActivity.this, R.string.complete_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestCompleteTask(request, scheduleId);
    }

    /**
     * Same flow as completeTask, but sends all collected ids in one request, so a single reload
     * follows the whole batch.
     */
    private void completeTasks(final ArrayList<String> ids) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TimeManageActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        loadScheduleList();
                    } else {
                        ErrorDialogHelper.showErrorCode(TimeManageActivity.this, R.string.complete_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestCompleteTaskList(request, ids);
    }

    /**
     * Fetches the function state for checkFunctionState's state-0 case. On 10000 this step does
     * nothing more, on -10006 it renders from the model's current data and still shows the error,
     * and on any other code it only shows the error.
     */
    private void loadFunctionState() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(TimeManageActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        if (request.resultCode == -10006) {
                            refreshViews();
                        }
                        ErrorDialogHelper.showErrorCode(TimeManageActivity.this, R.string.growth_plan_check_state_error, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestFunctionState(request);
    }

    /**
     * Fetches growth info without showing a loading dialog, since the Getting branch returns at
     * once. When done it dismisses the shared dialog and offers the reward dialog only with 10000,
     * isJustDoneTask true and the model's task group list null or empty.
     */
    private void loadPlanStatus(final boolean isJustDoneTask) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        if (isJustDoneTask) {
                            if (AppManager.getInstance().getGrowthPlanModel().getTaskGroupList() == null || AppManager.getInstance().getGrowthPlanModel().getTaskGroupList().size() == 0) {
                                showRewardDialog();
                            }
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestGrowthInfo(request);
    }

    /**
     * Cancel only dismisses; the positive button dismisses and opens RewardListActivity, and a
     * touch outside also cancels.
     */
    private void showRewardDialog() {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.congratulations_comma)
                .setMessage(R.string.reward_is_here)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.growth_plan_check_reward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(TimeManageActivity.this, RewardListActivity.class);
                        startActivity(intent);
                    }
                }).setCancelable(true).setCanceledOnTouchOutside(true).show();
    }
}
