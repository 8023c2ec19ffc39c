/*
 * Shows a plan's task group as a list, lets the user edit its title, date range and tasks, and
 * then forwards the group to PlanSetCertificateActivity; with flag 2 the list is view-only and has
 * no forward button. The TaskGroupInfo comes from the intent, or a new empty one, and is the state
 * shared by the adapter, the forward button and onActivityResult. Each result from a child screen
 * is merged into the group, marks changed only when something differs, and ends in refreshViews,
 * which updates the button and rebinds the list. updateDates fits every task into a new plan
 * range, and deletePlan sends a delete request through the growth plan model and closes the screen
 * when it succeeds.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

public class PlanSetActivity extends BaseActivity {

    private RecyclerView taskList;

    private TaskGroupInfo taskGroup;

    /**
     * 0, 1 or 2 chooses the title and the adapter mode; 2 also hides the forward button.
     */
    private int planFlag;

    /**
     * Set only when a returned result actually differs from the group; onBackPressed uses it to
     * decide whether to prompt in flag 1.
     */
    private boolean changed;

    private TextView saveButton;

    private PlanSetAdapter adapter;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_set);

        planFlag = getIntent().getIntExtra("INTENT_KEY_PLAN_SET_FLAG", 0);
        taskGroup = (TaskGroupInfo) getIntent().getSerializableExtra("INTENT_KEY_TASK_GROUP_INFO");
        if (taskGroup == null) {
            taskGroup = new TaskGroupInfo();
        }
        initViews();
    }

    private void initViews() {
        saveButton = findViewById(R.id.tv_done);
        // The button moves on to the certificate screen instead of saving here.
        saveButton.setText(R.string.forward);
        saveButton.setVisibility(View.VISIBLE);
        // Any other flag leaves adapter null, which the null check in refreshViews tolerates.
        if (planFlag == 0) {
            setTitleRes(R.string.set_plan);
            adapter = new PlanSetAdapter(this, taskGroup, 0);
        } else if (planFlag == 1) {
            setTitleRes(R.string.set_plan_certificate);
            adapter = new PlanSetAdapter(this, taskGroup, 1);
        } else if (planFlag == 2) {
            saveButton.setVisibility(View.GONE);
            setTitleRes(R.string.plan_detail);
            adapter = new PlanSetAdapter(this, taskGroup, 2);
        }
        taskList = findViewById(R.id.rv_task_list);
        taskList.setLayoutManager(new LinearLayoutManager(this));
        taskList.setAdapter(adapter);
        taskList.addItemDecoration(new DividerItemDecoration(this, 1, false));
        refreshViews();
    }

    private void refreshViews() {
        // isSaveAble decides both the colour and whether taps get through. Once a listener has
        // been attached it stays, so setClickable(false) is what blocks taps later on. The whole
        // group and the flag are passed on in the intent.
        if (!taskGroup.isSaveAble()) {
            saveButton.setTextColor(getResources().getColor(R.color.gray_a0));
            saveButton.setClickable(false);
        } else {
            saveButton.setTextColor(getResources().getColor(R.color.common_active_text));
            saveButton.setClickable(true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlanSetActivity.this, PlanSetCertificateActivity.class);
                    intent.putExtra("INTENT_KEY_PLAN_SET_FLAG", planFlag);
                    intent.putExtra("INTENT_KEY_TASK_GROUP_INFO", taskGroup);
                    startActivity(intent);
                }
            });
        }
        if (adapter != null) {
            // The adapter is given the group again before the rebind, so the list shows the
            // group's current contents.
            adapter.setTaskGroup(taskGroup);
            adapter.notifyDataSetChanged();
        }
    }

    private void updateDates(String beginDate, String endDate) {
        if (taskGroup.getTaskInfoList() != null && taskGroup.getTaskInfoList().size() > 0) {
            for (TaskInfo taskInfo : taskGroup.getTaskInfoList()) {
                // Tasks that spanned exactly the old plan range follow the plan to the new range
                // as a whole. All date checks here compare the strings by character order. Example
                // with ordered labels: when the plan moves from A–D to B–E, an A–D task becomes
                // B–E, a C–F task is clamped to C–E, and a task lying wholly outside B–E is reset
                // to B–E.
                if (TextUtils.equals(taskInfo.getBeginDate(), taskGroup.getBeginDate())
                        && TextUtils.equals(taskInfo.getEndDate(), taskGroup.getEndDate())) {
                    taskInfo.setBeginDate(beginDate);
                    taskInfo.setEndDate(endDate);
                } else if (taskInfo.getBeginDate().compareTo(endDate) <= 0 && taskInfo.getEndDate().compareTo(beginDate) >= 0) {
                    // Overlapping task: clamp it into the new plan range
                    if (taskInfo.getBeginDate().compareTo(beginDate) < 0) {
                        taskInfo.setBeginDate(beginDate);
                    }
                    if (taskInfo.getEndDate().compareTo(endDate) > 0) {
                        taskInfo.setEndDate(endDate);
                    }
                } else {
                    // A task with no overlap is reset to the full new range.
                    taskInfo.setBeginDate(beginDate);
                    taskInfo.setEndDate(endDate);
                }
            }
        }
        // The group's dates are changed only after the loop, because the first branch compares
        // each task against the old range.
        taskGroup.setBeginDate(beginDate);
        taskGroup.setEndDate(endDate);
        refreshViews();
    }

    @Override
    public void onBackPressed() {
        // Prompts only in flag 1 with unsaved changes and a group that can be saved. "No" finishes
        // and drops the changes; "yes" goes forward to the certificate screen and leaves this
        // screen open.
        if (planFlag == 1 && changed && taskGroup.isSaveAble()) {
            new AlertDialogBuilder(this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.save_hint_content)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(PlanSetActivity.this, PlanSetCertificateActivity.class);
                            intent.putExtra("INTENT_KEY_PLAN_SET_FLAG", planFlag);
                            intent.putExtra("INTENT_KEY_TASK_GROUP_INFO", taskGroup);
                            startActivity(intent);
                        }
                    })
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 37: {
                    // An index of -1 means a new task; a flag of 1 means the task at index is
                    // removed; any other flag adds or replaces the task.
                    int index = data.getIntExtra("INTENT_KEY_TASK_SET_POSITION", -1);
                    int flag = data.getIntExtra("INTENT_KEY_TASK_SET_FLAG", 0);
                    TaskInfo taskInfo = (TaskInfo) data.getSerializableExtra("INTENT_KEY_TASK_INFO");
                    if (flag == 1) {
                        changed = true;
                        taskGroup.getTaskInfoList().remove(index);
                    } else {
                        if (index < 0) {
                            changed = true;
                            taskGroup.getTaskInfoList().add(taskInfo);
                        } else {
                            TaskInfo oldInfo = taskGroup.getTaskInfoList().get(index);
                            // This is a reference comparison, not equals, so any returned object
                            // that is not the same instance replaces the old one and marks the
                            // group changed.
                            if (oldInfo != taskInfo) {
                                changed = true;
                                taskGroup.getTaskInfoList().set(index, taskInfo);
                            }
                        }
                    }
                    // While the group has no complete range, the returned task's dates become the
                    // plan range through updateDates.
                    if (TextUtils.isEmpty(taskGroup.getBeginDate()) || TextUtils.isEmpty(taskGroup.getEndDate())) {
                        updateDates(taskInfo.getBeginDate(), taskInfo.getEndDate());
                    }
                    refreshViews();
                    break;
                }
                case 36: {
                    String title = data.getStringExtra("INTENT_KEY_TITLE");
                    // Only a title that differs marks the group changed and refreshes the screen.
                    if (!TextUtils.equals(title, taskGroup.getTitle())) {
                        changed = true;
                        taskGroup.setTitle(title);
                        refreshViews();
                    }
                    break;
                }
                case 34: {
                    String startDate = data.getStringExtra("INTENT_KEY_PLAN_START_DATE");
                    String endDate = data.getStringExtra("INTENT_KEY_PLAN_END_DATE");
                    // A change to either date triggers updateDates, which also refreshes the
                    // screen.
                    if (!TextUtils.equals(startDate, taskGroup.getBeginDate())
                            || !TextUtils.equals(endDate, taskGroup.getEndDate())) {
                        changed = true;
                        updateDates(startDate, endDate);
                    }
                    break;
                }
            }
        }
    }

    public void showDeletePlanDialog() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.hint)
                .setMessage(R.string.delete_alarm_content)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deletePlan();
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    /**
     * The step runs as the request's state changes: while the request is in progress it shows the
     * loading dialog, reusing the field; once done it dismisses the dialog, finishes on result
     * code 10000 and shows any other code in an error dialog.
     */
    private void deletePlan() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(PlanSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(PlanSetActivity.this, R.string.modify_plan_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().deletePlan(request, taskGroup.getId());
    }
}
