/*
 * Shows and changes whether tasks are confirmed by a parent (option 1) or by the system (option
 * 0), and mirrors that choice in two check boxes. onCreate first draws the default option and then
 * asks the growth plan model for the stored value. Each request carries one step that checks the
 * request state whenever it runs. While the state is Getting, the step shows the shared loading
 * dialog. Once the request is done, it hides the dialog and either applies the result or shows an
 * error with the result code. The local option only changes after a reply with code 10000.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

public class SetTaskConfirmOptionActivity extends BaseActivity {

    private CheckBox parentConfirmBox;
    private CheckBox systemConfirmBox;

    // 1: confirmed by a parent, 0: confirmed by the system
    private int confirmOption = 1;
    /**
     * Shared by the load and save requests; showLoading receives the current dialog and its return
     * value is kept, so later calls can reuse the same dialog.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_confirm_option_set);
        initViews();
        // Runs after initViews because the success callback calls refreshViews, which needs both
        // check boxes.
        loadConfirmOption();
    }

    private void initViews() {
        setTitleRes(R.string.growth_plan_task_confirm);
        parentConfirmBox = findViewById(R.id.parent_confirm_cb);
        systemConfirmBox = findViewById(R.id.system_confirm_cb);
        refreshViews();
    }

    /**
     * Any value other than 1 checks the system box, so an unexpected stored value shows as system
     * confirmation.
     */
    private void refreshViews() {
        if (confirmOption == 1) {
            parentConfirmBox.setChecked(true);
            systemConfirmBox.setChecked(false);
        } else {
            parentConfirmBox.setChecked(false);
            systemConfirmBox.setChecked(true);
        }
    }

    /**
     * Switching to parent confirmation goes through a confirm dialog. Only the positive button
     * saves option 1; cancel, back or a touch outside the dialog leave the option as it was.
     */
    public void onClickRlParentConfirm(View v) {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.growth_plan_parent_confirm_alert_title)
                .setMessage(R.string.growth_plan_parent_confirm_alert_hint)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveConfirmOption(1);
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    public void onClickRlSystemConfirm(View v) {
        // System confirmation is saved at once, with no prompt.
        saveConfirmOption(0);
    }

    private void loadConfirmOption(){
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(SetTaskConfirmOptionActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Code 10000 is treated as success; any other code is shown in an error
                    // dialog, and the boxes keep their current state.
                    if (request.resultCode == 10000) {
                        // Unboxed into the int field, so on success the model has to store an
                        // Integer under "value"; a null there would throw on unboxing.
                        confirmOption = (Integer) request.extras.get("value");
                        refreshViews();
                    } else {
                        ErrorDialogHelper.showErrorCode(SetTaskConfirmOptionActivity.this,
                                R.string.data_formater_error, request.resultCode);
                    }
                }
            }
        });
        // The model runs the request and calls back into the step added above as the state
        // changes.
        AppManager.getInstance().getGrowthPlanModel().getTaskConfirmOption(request);
    }

    /**
     * optionType is final so the anonymous step can read it when the reply arrives.
     */
    private void saveConfirmOption(final int optionType) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(SetTaskConfirmOptionActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Updated only after the server accepts the change, so a failed save
                        // leaves the boxes showing the last confirmed value.
                        confirmOption = optionType;
                        refreshViews();
                    } else {
                        ErrorDialogHelper.showErrorCode(SetTaskConfirmOptionActivity.this,
                                R.string.growth_plan_task_confirm_save_error, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().setTaskConfirmOption(request, optionType);
    }
}
