/*
 * Shows two three-column grids of plan templates, one from the system and one made by the user,
 * each filled by its own request to the growth plan model. Both lists start empty and are loaded
 * on creation and again on pull-to-refresh. A successful response replaces the list and hands the
 * new reference to the matching adapter. The two requests run side by side and share one loading
 * dialog field.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class PlanSetCreateNewPlanActivity extends BaseActivity {
    private RecyclerView systemList;
    private RecyclerView customList;

    private List<TaskGroupInfo> systemTemplates;
    private List<TaskGroupInfo> customTemplates;

    private PlanTemplateAdapter systemAdapter;
    private PlanTemplateAdapter customAdapter;

    private LoadingDialog loadingDialog;

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plan_set_new_plan);

        // Empty lists make each adapter show only its extra tile until the responses arrive.
        systemTemplates = new ArrayList<>();
        customTemplates = new ArrayList<>();

        initViews();

        loadSystemTemplates();
        loadCustomTemplates();
    }

    private void initViews() {
        setTitleRes(R.string.create_new_plan);

        refreshLayout = findViewById(R.id.layout_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.activeColor));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; the two requests show the loading dialog
                // instead.
                refreshLayout.setRefreshing(false);

                loadSystemTemplates();
                loadCustomTemplates();
            }
        });

        systemList = findViewById(R.id.list_system);
        systemList.setLayoutManager(new GridLayoutManager(this, 3));
        systemAdapter = new PlanTemplateAdapter(this, systemTemplates, PlanTemplateAdapter.TemplateType.System);
        systemList.setAdapter(systemAdapter);

        customList = findViewById(R.id.list_custom);
        customList.setLayoutManager(new GridLayoutManager(this, 3));
        customAdapter = new PlanTemplateAdapter(this, customTemplates, PlanTemplateAdapter.TemplateType.Custom);
        customList.setAdapter(customAdapter);

        systemList.getAdapter().notifyDataSetChanged();
        customList.getAdapter().notifyDataSetChanged();
    }

    /**
     * On code 10000, the list extra replaces systemTemplates and is also passed to the adapter,
     * which holds its own reference; the adapter is then refreshed. Other codes show the system
     * template error with the code.
     */
    private void loadSystemTemplates() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(PlanSetCreateNewPlanActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000) {
                        // Unchecked cast of the list extra. A missing extra gives null, and the
                        // adapter then shows only the custom tile.
                        systemTemplates = (ArrayList)request.extras.get("list");
                        systemAdapter.setTemplates(systemTemplates);
                        systemAdapter.notifyDataSetChanged();
                    } else {
                        ErrorDialogHelper.showErrorCode(PlanSetCreateNewPlanActivity.this, R.string.get_system_template_list_error, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getGrowthPlanModel().loadSystemTemplates(request);
    }

    /**
     * Same flow as loadSystemTemplates, but it reads the finish extra and reports the custom
     * template error.
     */
    private void loadCustomTemplates() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(PlanSetCreateNewPlanActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000) {
                        // A null here leaves the custom grid with only the add-new-plan tile.
                        customTemplates = (ArrayList)request.extras.get("finish");
                        customAdapter.setTemplates(customTemplates);
                        customAdapter.notifyDataSetChanged();
                    } else {
                        ErrorDialogHelper.showErrorCode(PlanSetCreateNewPlanActivity.this, R.string.get_custom_template_list_error, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getGrowthPlanModel().loadCustomTemplates(request);
    }
}
