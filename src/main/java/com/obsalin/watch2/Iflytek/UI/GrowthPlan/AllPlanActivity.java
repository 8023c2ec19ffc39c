/*
 * Shows the user's growth plans split into an ongoing section and a finished section, each a
 * non-scrolling RecyclerView with its own TaskGroupAdapter. Plans are fetched on every resume
 * through the growth plan model with a TokenRequest. Its step shows a loading dialog while the
 * request is being fetched. On result code 10000 it replaces both lists and calls updateLists,
 * which hides a section's title and list when its data is empty. A title bar button opens the
 * screen for creating a new plan.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class AllPlanActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private TextView ongoingTitle;
    private TextView finishedTitle;
    private RecyclerView ongoingList;
    private RecyclerView finishedList;

    private TaskGroupAdapter ongoingAdapter;
    private TaskGroupAdapter finishedAdapter;

    // 正在进行的计划 和 已经完成的计划 数据源
    private List<TaskGroupInfo> ongoingPlans = new ArrayList<>();
    private List<TaskGroupInfo> finishedPlans = new ArrayList<>();

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_plan);

        setupViews();
    }

    @Override
    protected void onResume() {
        // Fetching here rather than in onCreate reloads the lists each time the screen returns,
        // such as after a plan is created from the title bar button.
        fetchPlans();

        super.onResume();
    }

    private void setupViews() {
        setTitleRes(R.string.set_plan_title);

        // 新建计划入口
        TextView createBtn = findViewById(R.id.title_barTxtRightButton);
        createBtn.setText(R.string.set_plan_set_btn);
        createBtn.setVisibility(View.VISIBLE);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AllPlanActivity.this, PlanSetCreateNewPlanActivity.class);
                startActivity(intent);
            }
        });

        // 下拉刷新
        refreshLayout = findViewById(R.id.activity_set_plan_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This only runs if pull-to-refresh is enabled again, since it is disabled below;
                // the spinner is stopped at once rather than when the request finishes.
                AllPlanActivity.this.fetchPlans();
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.setEnabled(false);

        ongoingTitle = findViewById(R.id.activity_set_plan_title_ongoing_plans);
        finishedTitle = findViewById(R.id.activity_set_plan_title_finished_plans);

        ongoingList = findViewById(R.id.activity_set_plan_recycler_list_ongoing);
        // Vertical scrolling is turned off for both lists, so neither scrolls on its own.
        ongoingList.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        // The last argument is 0 here and 1 for the finished list; apart from their data, this is
        // the only difference in how the two adapters are built.
        ongoingAdapter = new TaskGroupAdapter(this, ongoingPlans,
                0);
        ongoingList.setAdapter(ongoingAdapter);
        // Item spacing comes from the message_center_item_margin dimension, truncated to whole
        // pixels.
        ongoingList.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.message_center_item_margin)));

        finishedList = findViewById(R.id.activity_set_plan_recycler_list_finished);
        finishedList.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        finishedAdapter = new TaskGroupAdapter(this, finishedPlans,
                1);
        finishedList.setAdapter(finishedAdapter);
        finishedList.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.message_center_item_margin)));

    }

    private void updateLists() {
        // The lists are replaced with values cast from the request extras, so they can be null as
        // well as empty.
        if (ongoingPlans == null || ongoingPlans.size() == 0) {
            ongoingTitle.setVisibility(View.GONE);
            ongoingList.setVisibility(View.GONE);
        } else {
            ongoingTitle.setVisibility(View.VISIBLE);
            ongoingList.setVisibility(View.VISIBLE);
            // The adapter is handed the current list because fetchPlans replaces the field instead
            // of filling the list the adapter was built with.
            ongoingAdapter.setTaskGroups(ongoingPlans);
            ongoingAdapter.notifyDataSetChanged();
        }

        if (finishedPlans == null || finishedPlans.size() == 0) {
            finishedTitle.setVisibility(View.GONE);
            finishedList.setVisibility(View.GONE);
        } else {
            finishedTitle.setVisibility(View.VISIBLE);
            finishedList.setVisibility(View.VISIBLE);
            finishedAdapter.setTaskGroups(finishedPlans);
            finishedAdapter.notifyDataSetChanged();
        }
    }

    private void fetchPlans() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // The same step is called more than once. While the request is being fetched it
                // only shows the loading dialog, keeping the returned dialog for later dismissal,
                // and it ignores other calls until the request is done.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(AllPlanActivity.this, loadingDialog);
                    return;
                }
                if (!request.isDone()) {
                    return;
                }
                LoadingDialogHelper.dismissLoading(loadingDialog);
                // Only code 10000 counts as success; any other code shows an error dialog carrying
                // that code.
                if (request.resultCode == 10000) {
                    ongoingPlans = (ArrayList<TaskGroupInfo>) request.extras.get("ing");
                    finishedPlans = (ArrayList<TaskGroupInfo>) request.extras.get("finish");
                    updateLists();
                } else {
                    // 请求失败
                    ErrorDialogHelper.showErrorCode(AllPlanActivity.this, R.string.bonus_request_all_failed_repromt, request.resultCode);
                }
            }
        });

        // Each call builds a new TokenRequest, so every resume starts a separate request.
        AppManager.getInstance().getGrowthPlanModel().getAllPlans(request);
    }

}
